package com.solmetro.gd.icc;

/**
 * Listener to be registered with the <code>setServiceListener</code> method of the <code>GDService</code> class.
 *
 */
public interface GDServiceListener {

    /**
     * Informs the caller that a message has been sent.
     *
     * @param correlationId                          Identifier of the correlated message.
     * @param error                                  Error text, if any.
     * @param fileArray                              The file paths array. Can be <code>null</code>.
     */
    void onMessageSent(String correlationId, String error, String[] fileArray);

    /**
     * Informs the caller that a message has been received.
     *
     * @param messageId                              Identifier of the message.
     * @param sourceId                               Identifier of the peer that sent the message.
     * @param sourceMethod                           Name of the service operation that the caller requested.
     * @param payLoadType                            Type of the payload.
     * @param payload                                An object containing the payload of the message.
     * @param filePaths                              An array of paths to attachments for the message. Can be <code>null</code>.
     * @param correlationId                          The id of the message, to associate requests and responses.
     */
    void onReceiveMessage(String messageId, String sourceId, String sourceMethod,
                          String payLoadType, Object payload, String[] filePaths, String correlationId);

    /**
     * Informs the caller that attachments are being received.
     *
     * @param correlationId                              Identifier of the correlated message.
     * @param numOfAttachments                              The count of attachments to be received.
     * @param path                                          The path of the received files. Can be <code>null</code>.
     */
    void onReceivingAttachments(String correlationId, int numOfAttachments, String path);

    /**
     * Informs the caller that one attachment is being received.
     *
     * @param correlationId                                            Identifier of the correlated message.
     * @param fileName                                            The attachment's file name.
     * @param fileSize                                                The size of the file.
     * @param path                                                    The path of the received file. Can be <code>null</code>.
     */
    void onReceivingAttachmentFile(String correlationId, String fileName, long fileSize, String path);

}
