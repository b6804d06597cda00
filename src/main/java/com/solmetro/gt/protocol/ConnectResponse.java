/*
 * Turns a decoded key/value map into a connect response, copying each recognised key into a public
 * field when its value has the expected type; error details, key material, port and sequence data
 * all come from the same single pass.
 */
package com.solmetro.gt.protocol;

import java.util.Map;

public final class ConnectResponse {

	public byte[] clientPublic = null;
	public String clientPublicHash = null;

	public byte[] serverCert = null;
	public byte[] securePackage = null;
	
	public Integer port = null;
	public Boolean enterpriseUserMatch = null;
	public Boolean authEnterpriseUserMatch = null;
	
	/**
	 * Null means no Integer arrived under the key code; errorMessage is likewise read from
	 * message, not from a key named after the field.
	 */
	public Integer errorCode = null;
	public String errorMessage = null;
	/**
	 * Primitive, so an absent key and an explicit false both read as false, unlike the Boolean
	 * match flags, which stay null.
	 */
	public boolean authError = false;
	public String requestId = null;
	public boolean authResponse = false;
	public boolean connectionResponse = false;

	public String subcontainerPolicy = null;
	
	
	public String sendingNode = null;
	public String sequenceNumberHash = null;
	public int sequenceNumber = -1;
	
	private ConnectResponse(final Map<String, Object> map) {
		for (final Map.Entry<String, Object> it : map.entrySet()) {
			final String key = it.getKey();
			final Object value = it.getValue();
			// Unknown keys and wrong-typed values are skipped, so a partial map still yields an
			// object with defaults in the missing fields.
			if ("code".equals(key)) {
				if(value instanceof Integer) {
					this.errorCode = (Integer) value;
				}
			} else if ("authError".equals(key)) {
				if(value instanceof Boolean) {
					// The instanceof check guarantees a non-null Boolean, so unboxing into the
					// primitive field cannot throw.
					this.authError = (Boolean) value;
				}
			} else if ("requestId".equals(key)) {
				if(value instanceof String) {
					this.requestId = (String) value;
				}
			} else if ("message".equals(key)) {
				if(value instanceof String) {
					this.errorMessage = (String) value;
				}
			} else if ("clientPublic".equals(key)) {
				if(value instanceof byte[]) {
					this.clientPublic = (byte[]) value;
				}
			} else if ("clientPublicHash".equals(key)) {
				if(value instanceof String) {
					this.clientPublicHash = (String) value;
				}
			} else if ("securePackage".equals(key)) {
				if(value instanceof byte[]) {
					this.securePackage = (byte[]) value;
				}
			} else if ("serverCert".equals(key)) {
				if(value instanceof byte[]) {
					this.serverCert = (byte[]) value;
				}
			} else if ("port".equals(key)) {
				if(value instanceof Integer) {
					this.port = (Integer) value;
				}
			} else if ("enterpriseUserMatch".equals(key)) {
				if(value instanceof Boolean) {
					this.enterpriseUserMatch = (Boolean) value;
				}
			} else if ("authEnterpriseUserMatch".equals(key)) {
				if(value instanceof Boolean) {
					this.authEnterpriseUserMatch = (Boolean) value;
				}
			} else if( "interd_subcontainer_policy".equals(key) ) {
				if(value instanceof String) {
					this.subcontainerPolicy = (String) value;
				}
			} else if( "interd_sending_node".equals(key) ) {
				if(value instanceof String) {
					this.sendingNode = (String) value;
				}
			} else if( "sequenceNumberKey".equals(key) ){
				if(value instanceof Integer) {
					this.sequenceNumber = (Integer) value;
				}
			} else if( "sequenceNumberHashKey".equals(key) ) {
				if(value instanceof String) {
					this.sequenceNumberHash = (String) value;
				}
			} 
		}
	}

	public static ConnectResponse fromMap(final Map<String, Object> map) {
		return new ConnectResponse(map);
	}
}
