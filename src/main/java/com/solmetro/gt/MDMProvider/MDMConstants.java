/*
 * Status strings and Bundle keys exchanged over the binder, plus the integer map keys for
 * generated public key, private key and certificate.
 */
package com.solmetro.gt.MDMProvider;

public class MDMConstants
{
	public final static String MDM_STATUS_ON = "MDM-ON";
	public final static String MDM_STATUS_OFF = "MDM-OFF";
	public final static String MDM_STATUS = "status";
	public final static String MDM_NONCE = "nonce";
	public final static String MDM_SIGNATURE = "signature";

	public final static int PUBLIC_KEY = 0;
	public final static int PRIVATE_KEY = 1;
	public final static int CERT_B64 = 2;
}
