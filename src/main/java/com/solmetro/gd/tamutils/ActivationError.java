package com.solmetro.gd.tamutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activation error class.
 *
 * <b>NOTE:</b> The NOC protocol makes an unfortunate conflation of "activation error" and "manifest".
 * When you request a TA manifest but the application is not activated, the NOC returns an
 * activation error instead of the manifest.
 */

public class ActivationError {

    /** Public Constants **/

    public static final int NO_ERROR = 0;

    /**
     * These codes travel in the "code" field of an error response. errString only names the listed
     * constants, so a new code needs its own case there.
     */
    public static final int NOC_PROTOCOL_ERROR = 1001;

    public static final int NOC_TEE_NOT_ENABLED = 1002;

    public static final int NOC_ACCOUNTING_LIMIT = 1003;

    public static final int NOC_TAM_UNSUPPORTED = 1010;


    /** Static Methods **/

    /**
     * Tests whether a received JSON object represents an error response.
     */
    public static boolean isError(JSONObject json) {
        // Only the presence of "error" is checked here. Its shape is checked later by the JSON
        // constructor, which throws JSONException if "code" or "text" is missing.
        return json.has("error");
    }

    /**
     * Converts a well-known error *code* to an error string
     */

    public static String errString(int code){
        String msg;

        // Any other value, negative ones included, falls to the generic message rather than
        // throwing.
        switch (code){
            case NO_ERROR:
                msg =  "No error";
                break;
            case NOC_PROTOCOL_ERROR:
                msg =  ("NOC protocol error");
                break;
            case NOC_TEE_NOT_ENABLED:
                msg =  ("TEE not enabled by NOC");
                break;
            case NOC_ACCOUNTING_LIMIT:
                msg =  ("TEE accounting limit reached");
                break;
            case NOC_TAM_UNSUPPORTED:
                msg =  ("TAM not supported by NOC");
                break;
            default:
                msg =  ("Unknown TEE activation error");
        }

        return msg;
    }

    /** Constructors **/

    /**
     * Constructor from a known numeric error code; the text is derived from the code.
     * @param errorCode - Code
     */
    public ActivationError(int errorCode){
        this.code = errorCode;
        this.text = errString(errorCode);
    }

    /**
     * If you don't already know the error data, you can create
     * the error by parsing a received JSON error response:
     *
     * @throws JSONException
     */
    public ActivationError(JSONObject json) throws JSONException {
        // Expects the wrapped form {"error": {"code": n, "text": s}} that asJSON writes, so a
        // round trip keeps both fields. The text is taken as received and need not match
        // errString(code).
        JSONObject jerr = json.getJSONObject("error");
        code = jerr.getInt("code");
        text = jerr.getString("text");
    }

    /**
     * Public access to activation error code.
     * @return error code
     */
    public int getCode(){
        return code;
    }

    /**
     * Public access to activation error text.
     * @return error text
     */
    public String getText(){
        return text;
    }

    @Override
    public String toString(){
        return String.format("ActivationError(%d): %s", code, text);
    }

    /**
     * Export current error as JSON object
     * @throws JSONException
     */
    public JSONObject asJSON() throws JSONException {
        JSONObject jerr = new JSONObject();

        jerr.put("code", code);
        jerr.put("text", text);

        // Wrapping under "error" lets isError recognise the object when a saved manifest is read
        // back.
        JSONObject jret = new JSONObject();
        jret.put("error", jerr);

        return jret;
    }

    /** Instance attributes **/

    private int code;

    private String text;
}
