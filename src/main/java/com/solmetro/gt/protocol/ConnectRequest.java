/*
 * Turns a decoded key/value map into a connect request, filling each public field whose key is
 * present with a value of the expected type and leaving the rest at their defaults.
 */
package com.solmetro.gt.protocol;

import java.util.Map;

public final class ConnectRequest {

	// Requests
	public byte[] serverPublic = null;
	public String serverPublicHash = null;

	public byte[] clientCert = null;
	/**
	 * Boolean and Integer wrappers stay null when the key is missing or mistyped, which is
	 * distinct from an explicit false or zero.
	 */
	public Boolean authorize = null;
	public Boolean connect = null;
	public Integer enterpriseUserNumber = null;
	public String requestId = null;
	public String gdAppId = null;
	public String gdAppVersion = null;
	public String sendingNode = null;
	public String sequenceNumberHashKey = null;
	/**
	 * Stays -1 unless an Integer arrives under sequenceNumberKey.
	 */
	public int sequenceNumberKey = -1;

	public String clientLibraryKey = null;
	public String clientLibraryHashKey = null;

	private ConnectRequest(final Map<String, Object> map) {
		for (final Map.Entry<String, Object> it : map.entrySet()) {
			final String key = it.getKey();
			final Object value = it.getValue();

			if("serverPublic".equals(key)) {
				// The byte array is stored by reference, so a later change to the array held in
				// the map shows through this field; clientCert is handled the same way.
				if(value instanceof byte []) {
					this.serverPublic = (byte []) value;
				}
			} else if("serverPublicHash".equals(key) ) {
				if(value instanceof String) {
					this.serverPublicHash = (String) value;
				}
			} else if("clientCert".equals(key) ) {
				if(value instanceof byte []) {
					this.clientCert = (byte []) value;
				}
			} else if("authorize".equals(key) ) {
				if(value instanceof Boolean) {
					this.authorize = (Boolean) value;
				}
			} else if("connect".equals(key) ) {
				if(value instanceof Boolean) {
					this.connect = (Boolean) value;
				}
			} else if("enterpriseUserNumber".equals(key) ) {
				if(value instanceof Integer) {
					this.enterpriseUserNumber = (Integer) value;
				}
			} else if("requestId".equals(key) ) {
				if(value instanceof String) {
					this.requestId = (String) value;
				}
			} else if("interd_gdappid".equals(key) ) {
				if(value instanceof String) {
					this.gdAppId = (String) value;
				}
			} else if("interd_gdappversion".equals(key) ) {
				if(value instanceof String) {
					this.gdAppVersion = (String) value;
				}
			} else if("interd_sending_node".equals(key) ) {
				if(value instanceof String) {
					this.sendingNode = (String) value;
				}
			} else if("sequenceNumberKey".equals(key) ) {
				if(value instanceof Integer) {
					this.sequenceNumberKey = (Integer) value;
				}
			} else if("sequenceNumberHashKey".equals(key) ) {
				if(value instanceof String) {
					this.sequenceNumberHashKey = (String) value;
				}
			} else if("clientLibraryKey".equals(key) ) {
				if(value instanceof String) {
					this.clientLibraryKey = (String) value;
				}
			} else if("clientLibraryHashKey".equals(key) ) {
				if(value instanceof String) {
					this.clientLibraryHashKey = (String) value;
				}
			}
			
			
		}
	}

	/**
	 * Needs a non-null map; unknown keys are ignored rather than rejected.
	 */
	public static ConnectRequest fromMap(final Map<String, Object> map) {
		return new ConnectRequest(map);
	}
}
