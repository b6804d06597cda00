/*
 * Turns a decoded key/value map into an activation message, copying each known key into its public
 * field only when the value has the expected type; everything is read once, in the constructor.
 */
package com.solmetro.gt.protocol;

import java.util.Map;

public class ActivationMessage {
	private static final String TAG = ActivationMessage.class.getSimpleName();

	public String serverPublic = null;
	public int activationMessageId = 0;
	public String sendingNode = null;
	public String sendingNodeName = null;
	public String commitment = null;
	public String nonce = null;
	public String dhCommitment = null;
	public String gdAppId = null;
	public String gdAppVersion = null;
	/**
	 * Stays -1 unless the map holds an Integer under interd_error; activationMessageId likewise
	 * stays 0 without an Integer under its key.
	 */
	public int error = -1;

	private ActivationMessage(final Map<String, Object> map) {
		// Unknown keys are skipped, and a known key whose value is null or of another type leaves
		// the field at its default; only serverPublic is read without the interd_ prefix.
		for (final Map.Entry<String, Object> it : map.entrySet()) {
			final String key = it.getKey();
			final Object value = it.getValue();

			if ("serverPublic".equals(key)) {
				if (value instanceof String) {
					this.serverPublic = (String) value;
				}
			} else if ("interd_activation_messID".equals(key)) {
				if (value instanceof Integer) {
					this.activationMessageId = (Integer) value;
				}
			} else if ("interd_sending_node".equals(key)) {
				if (value instanceof String) {
					this.sendingNode = (String) value;
				}
			} else if ("interd_sending_node_name".equals(key)) {
				if (value instanceof String) {
					this.sendingNodeName = (String) value;
				}
			} else if ("interd_commitment".equals(key)) {
				if (value instanceof String) {
					this.commitment = (String) value;
				}
			} else if ("interd_nonce".equals(key)) {
				if (value instanceof String) {
					this.nonce = (String) value;
				}
			} else if ("interd_dh_commitment".equals(key)) {
				if (value instanceof String) {
					this.dhCommitment = (String) value;
				}
			} else if ("interd_gdappid".equals(key)) {
				if (value instanceof String) {
					this.gdAppId = (String) value;
				}
			} else if ("interd_gdappversion".equals(key)) {
				if (value instanceof String) {
					this.gdAppVersion = (String) value;
				}
			} else if ("interd_error".equals(key)) {
				if (value instanceof Integer) {
					this.error = (Integer) value;
				}
			}
		}
	}

	/**
	 * The map must be non-null, since the constructor iterates it directly.
	 */
	public static ActivationMessage fromMap(final Map<String, Object> map) {
		return new ActivationMessage(map);
	}
}
