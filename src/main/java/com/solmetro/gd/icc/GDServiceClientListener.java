package com.solmetro.gd.icc;

/**
 * An interface implemented by the application and associated with a GDServiceClient object to receive messages.
 * 
 */
public interface GDServiceClientListener {

	/**
	 * Informs the caller that a message has been sent.
	 * 
	 * @param correlationId				Identifier of the correlated message.
	 * @param payload				Additional text reported for the sent message.
	 * @param attachmentFilePaths		An array of paths to attachments sent with the message. Can be <code>null</code>.
	 */
    void onMessageSent(String correlationId, String payload, String[] attachmentFilePaths);


	/**
	 * Informs the caller that a message has been received.
	 *
	 * @param sourceId								Identifier of the sender of the message.
	 * @param payload								An object containing the payload of the message.
	 * @param attachmentFilePaths					An array of paths to attachments received with the message. Can be <code>null</code>.
	 * @param correlationId							Identifier of the correlated message.
	 */
    void onReceiveMessage(String sourceId, Object payload, String[] attachmentFilePaths, String correlationId);

	/**
	 * Informs the caller that attachments are being received.
	 *
	 * @param correlationId								Identifier of the correlated message.
	 * @param numOfAttachments								The count of attachments to be received.
	 * @param path											The path of the received files. Can be <code>null</code>.
	 */
    void onReceivingAttachments(String correlationId, int numOfAttachments, String path);

	/**
	 * Informs the caller that one attachment is being received.
	 *
	 * @param correlationId												Identifier of the correlated message.
	 * @param fileName												The attachment's file name.
	 * @param fileSize													The size of the file.
	 * @param path														The path of the received file. Can be <code>null</code>.
	 */
    void onReceivingAttachmentFile(String correlationId, String fileName, long fileSize, String path);

}
