/*
 * Converts between Java values and the JSON text of request, result and error messages. The build
 * methods fill fixed keys and encode one payload through putValue, which recurses through
 * encodeMap, encodeArray and encodeBinary. parseMessage goes the other way: it classifies the
 * message and decodes its payload through decodeValue, decodeMap, decodeArray and decodeBinary.
 * Maps and byte arrays travel inside a "__jsonclass__" envelope tagged "Object" or "Uint8Array",
 * lists are plain JSON arrays, and NullMarker stands for JSON null in both directions.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.buffer.CharArrayBuffer;
import com.solmetro.gt.icc.UserNumberHolder;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IccJsonCodec {

    /**
     * Gate for the build methods: only NullMarker, Boolean, Integer, Float, Double, String,
     * byte[], HashMap and ArrayList pass. A Java null or any other type, such as Long or a
     * TreeMap, returns false, and the caller then leaves the payload key out rather than writing
     * null.
     */
    private static boolean isSupportedType(Object data) {
        if (data != null) {
            if (com.solmetro.gt.common.NullMarker.isNull(data)) {
                return true;
            } else if (data instanceof Boolean) {
                return true;
            } else if (data instanceof Integer) {
                return true;
            } else if (data instanceof Float) {
                return true;
            } else if (data instanceof Double) {
                return true;
            } else if (data instanceof String) {
                return true;
            } else if (data instanceof byte[]) {
                return true;
            } else if (data instanceof HashMap) {
                return true;
            } else if (data instanceof ArrayList) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes id, service-id, version and method, then params only when isSupportedType allows it.
     * Example: an ArrayList [1, 2] yields "params":[1,2], while a null requestParams yields no
     * params key at all.
     */
    public static String buildRequest(String requestId, String serviceId, String serviceVersion, String command, Object requestParams) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", requestId);
        jsonObject.put("service-id", serviceId);
        jsonObject.put("version", serviceVersion);
        jsonObject.put("method", command);
        if (isSupportedType(requestParams)) {
            jsonObject = putValue(jsonObject, "params", requestParams);
        }
        return jsonObject.toString();
    }

    /**
     * Example: buildResult("7", the NullMarker instance) gives id "7" plus "result":null, while
     * buildResult("7", null) gives only the id because null fails isSupportedType.
     */
    public static String buildResult(String requestId, Object result) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", requestId);
        if (isSupportedType(result)) {
            jsonObject = putValue(jsonObject, "result", result);
        }
        return jsonObject.toString();
    }

    /**
     * Code and message always go into the nested error object, and data is added only for a
     * supported type; the request id sits beside error at the top level.
     */
    public static String buildError(String requestId, int errorCode, String errorMessage, Object data) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonError = new JSONObject();
        jsonError.put("code", errorCode);
        jsonError.put("message", errorMessage);
        if (isSupportedType(data)) {
            jsonError = putValue(jsonError, "data", data);
        }
        jsonObject.put("error", jsonError);
        jsonObject.put("id", requestId);
        return jsonObject.toString();
    }

    /**
     * Classifies the message by which top-level key is present, in this order: service-id makes a
     * request, else error makes an error, else id makes a result, else false is returned. Outputs
     * go into the caller's buffers and list, and string fields that are absent or not JSON strings
     * are skipped. Malformed JSON text throws JSONException.
     */
    public static boolean parseMessage(String serializedMessage,
                                       CharArrayBuffer serviceId,
                                       CharArrayBuffer requestId,
                                       CharArrayBuffer serviceVersion,
                                       CharArrayBuffer errorMessage,
                                       CharArrayBuffer command,
                                       ArrayList<Object> params,
                                       UserNumberHolder errorCode) throws JSONException {

        GTLog.log(16, "IccJsonCommandProcessor", "IccJsonCommandProcessor.parseMessageObject");

        JSONObject jsonObject = new JSONObject(serializedMessage);

        Object oServiceId = jsonObject.opt("service-id");
        Object oRequestId = jsonObject.opt("id");
        Object oServiceVersion = jsonObject.opt("version");
        Object oErrorMessage = jsonObject.opt("message");
        Object oCommand = jsonObject.opt("method");
        Object oError = jsonObject.opt("error");

        if (oServiceId != null) { // this is a request
            // process the parameter list
            Object requestParams = jsonObject.opt("params");
            // A present params value is decoded whole and added as one element, so "params":[1,2]
            // adds a single ArrayList. "params":null adds a NullMarker, while "params":[] decodes
            // to null and adds nothing, the same as a missing key.
            if (requestParams != null) {
                requestParams = decodeValue(requestParams);
            } else {
                requestParams = null;
            }
            setStringIfPresent(serviceId, oServiceId);
            setStringIfPresent(requestId, oRequestId);
            // For requests the top-level message key is copied; the error branch instead reads
            // message from inside the error object.
            setStringIfPresent(errorMessage, oErrorMessage);
            setStringIfPresent(serviceVersion, oServiceVersion);
            setStringIfPresent(command, oCommand);
            addIfNotNull(params, requestParams);

        } else if (oError != null) { // this an error
            // An error value that is not a JSON object fills no outputs, yet parseMessage still
            // returns true.
            if (oError instanceof JSONObject) {
                JSONObject errorObject = (JSONObject) oError;
                oErrorMessage = errorObject.opt("message");
                Object oCode = errorObject.opt("code");
                Object errorData = null;
                Integer code = null;
                // Only an Integer code is copied; a code such as 3.5 parses as a Double and leaves
                // errorCode unchanged.
                if (oCode instanceof Integer) {
                    code = (Integer) oCode;
                }
                errorData = errorObject.opt("data");
                if (errorData != null) {
                    errorData = decodeValue(errorData);
                }
                setStringIfPresent(requestId, oRequestId);
                setStringIfPresent(errorMessage, oErrorMessage);
                setIntIfPresent(errorCode, code);
                addIfNotNull(params, errorData);
            }

        } else if (oRequestId != null) { // result

            // Same rules as params: the decoded result becomes one element, and an absent or
            // empty-array result adds nothing.
            Object result = jsonObject.opt("result");
            if (result != null) {
                result = decodeValue(result);
            } else {
                result = null;
            }
            setStringIfPresent(requestId, oRequestId);
            addIfNotNull(params, result);

        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns bytes only for the exact shape {"__jsonclass__":["Uint8Array",["<base64>"]]}. Any
     * other tag, length or element type gives null, so callers can try the map form instead. An
     * object with no __jsonclass__ array makes getJSONArray throw JSONException.
     */
    private static byte[] decodeBinary(JSONObject codedObject) throws JSONException {

        byte[] bytes = null;
        JSONArray jsonclass = codedObject.getJSONArray("__jsonclass__");
        if (jsonclass != null && 2 == jsonclass.length()) {
            Object first = jsonclass.get(0);
            if (first instanceof String) {
                String s = (String) first;
                if ("Uint8Array".equals(s)) {
                    Object second = jsonclass.get(1);
                    if (second instanceof JSONArray) {
                        JSONArray secondArray = (JSONArray) second;
                        if (1 == secondArray.length()) {
                            Object third = secondArray.get(0);
                            if (third instanceof String) {
                                bytes = Base64.decode(((String) third).getBytes(), Base64.DEFAULT);
                            }
                        }
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * Accepts only {"__jsonclass__":["Object",[{...}]]} and returns null for any other envelope.
     * Each entry is decoded by its JSON kind: null becomes NullMarker, nested objects try the
     * binary form before the map form, and numbers, strings and booleans are stored as org.json
     * produced them. A nested object that decodes to null is left out, so its key disappears.
     */
    private static Map<String, Object> decodeMap(JSONObject codedObject) throws JSONException {
        Map<String, Object> data = null;
        JSONArray jsonclass = codedObject.getJSONArray("__jsonclass__");
        if (jsonclass != null && 2 == jsonclass.length()) {
            Object first = jsonclass.get(0);
            if (first instanceof String) {
                String firstString = (String) first;
                if ("Object".equals(firstString)) {
                    Object second = jsonclass.get(1);
                    if (second instanceof JSONArray) {
                        JSONArray array = (JSONArray) second;
                        if (1 == array.length()) {
                            Object third = array.get(0);
                            if (third instanceof JSONObject) {
                                data = new HashMap<String, Object>(4);
                                JSONObject json = (JSONObject) third;
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Object value = json.get(key);
                                    Object decodedValue = null;
                                    if (value == JSONObject.NULL) {
                                        decodedValue = com.solmetro.gt.common.NullMarker.getInstance();
                                    } else if (value instanceof JSONArray) {
                                        // arrays are stored even when they decode to null
                                        data.put(key, decodeArray((JSONArray) value));
                                        continue;
                                    } else if (value instanceof JSONObject) {
                                        decodedValue = decodeBinary((JSONObject) value);
                                        if (decodedValue == null) {
                                            decodedValue = (Map<String, Object>) decodeMap((JSONObject) value);
                                        }
                                    } else {
                                        decodedValue = value;
                                    }
                                    if (decodedValue != null) {
                                        data.put(key, decodedValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Returns null for an empty array, so callers cannot tell [] from a missing value. Element
     * order is kept, but objects that decode to null are dropped: [1,
     * {"__jsonclass__":["Other",[0]]}, 2] decodes to [1, 2], which shifts later indices.
     */
    private static ArrayList<Object> decodeArray(JSONArray codedJson) throws JSONException {

        int length = codedJson.length();
        ArrayList<Object> decodedArray = null;
        if (length > 0) {
            decodedArray = new ArrayList<Object>();
        }
        for (int i = 0; i < length; i++) {
            // JSON null is kept as a NullMarker element, so the positions of nulls survive a round
            // trip through appendValue.
            if (codedJson.isNull(i)) {
                decodedArray.add(com.solmetro.gt.common.NullMarker.getInstance());
            } else {
                Object element = codedJson.get(i);
                if (element instanceof JSONObject) {
                    Object objectValue = decodeBinary((JSONObject) element);
                    if (objectValue == null) {
                        objectValue = decodeMap((JSONObject) element);
                    }
                    if (objectValue != null) {
                        decodedArray.add(objectValue);
                    }
                } else if (element instanceof JSONArray) {
                    // A nested empty array decodes to null and is still added, leaving a Java null
                    // element.
                    decodedArray.add(decodeArray((JSONArray) element));
                } else {
                    decodedArray.add(element);
                }
            }
        }
        return decodedArray;
    }


    /**
     * Builds the envelope that decodeBinary reads back. Base64.DEFAULT inserts line breaks into
     * long output, and the DEFAULT decoding in decodeBinary accepts them. A null array gives null.
     */
    private static JSONObject encodeBinary(byte[] bytes) throws JSONException {
        JSONObject codedValue = null;
        if (bytes != null) {
            codedValue = new JSONObject();
            JSONArray classArray = new JSONArray();
            classArray.put("Uint8Array");
            byte[] encodedBytes = Base64.encode(bytes, Base64.DEFAULT);
            String encodedString = new String(encodedBytes);
            JSONArray codedArray = new JSONArray();
            codedArray.put(encodedString);
            classArray.put(codedArray);
            codedValue.put("__jsonclass__", classArray);
        }
        return codedValue;
    }


    /**
     * Encodes each entry through putValue, so nested values recurse, and wraps the result in the
     * Object envelope that decodeMap expects. A Java null entry value is written as JSON null.
     */
    private static JSONObject encodeMap(Map<String, Object> data) throws JSONException {
        JSONObject codedValue = null;
        if (data != null) {
            codedValue = new JSONObject();
            JSONArray classMapArray = new JSONArray();
            classMapArray.put("Object");

            JSONObject codedMap = new JSONObject();
            Iterator<String> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                codedMap = putValue(codedMap, key, data.get(key));
            }

            JSONArray codedArray = new JSONArray();
            codedArray.put(codedMap);
            classMapArray.put(codedArray);
            codedValue.put("__jsonclass__", classMapArray);
        }
        return codedValue;
    }


    /**
     * Appends every element in list order through appendValue.
     */
    private static JSONArray encodeArray(ArrayList<Object> data) throws JSONException {
        JSONArray codedValue = null;
        if (data != null) {
            codedValue = new JSONArray();
            int size = data.size();
            for (int i = 0; i < size; i++) {
                codedValue = appendValue(codedValue, data.get(i));
            }
        }
        return codedValue;
    }


    /**
     * Array counterpart of putValue: NullMarker becomes JSON null, and any Map implementation, not
     * only HashMap, is encoded as an Object envelope.
     */
    private static JSONArray appendValue(JSONArray jsonArray, Object value) throws JSONException {

        if (com.solmetro.gt.common.NullMarker.isNull(value)) {
            jsonArray.put(JSONObject.NULL);
        } else if (value instanceof Map) {
            jsonArray.put(encodeMap((Map<String, Object>) value));
        } else if (value instanceof ArrayList) {
            jsonArray.put(encodeArray((ArrayList<Object>) value));
        } else if (value instanceof byte[]) {
            jsonArray.put(encodeBinary((byte[]) value));
        } else {
            jsonArray.put(value);
        }
        return jsonArray;
    }


    /**
     * Writes both a Java null and NullMarker as JSON null, so decoding either yields NullMarker.
     * Maps, lists and byte arrays recurse into their encoders, and all other values go to org.json
     * as they are.
     */
    private static JSONObject putValue(JSONObject jsonObj, String key, Object value) throws JSONException {
        if (value != null) {
            if (com.solmetro.gt.common.NullMarker.isNull(value)) {
                jsonObj.put(key, JSONObject.NULL);
            } else if (value instanceof Map) {
                jsonObj.put(key, encodeMap((Map<String, Object>) value));
            } else if (value instanceof ArrayList) {
                jsonObj.put(key, encodeArray((ArrayList<Object>) value));
            } else if (value instanceof byte[]) {
                jsonObj.put(key, encodeBinary((byte[]) value));
            } else {
                jsonObj.put(key, value);
            }
        } else {
            jsonObj.put(key, JSONObject.NULL);
        }

        return jsonObj;
    }


    /**
     * A JSON object is tried as an Object envelope first and as a Uint8Array envelope second; each
     * decoder returns null for the other's tag, so at most one succeeds. Arrays go to decodeArray,
     * JSON null becomes NullMarker, and strings, numbers and booleans pass through unchanged.
     */
    private static Object decodeValue(Object result) throws JSONException {
        if (result instanceof JSONObject) {
            Object objectValue = decodeMap((JSONObject) result);
            if (objectValue == null) {
                objectValue = decodeBinary((JSONObject) result);
            }
            result = objectValue;
        } else if (result instanceof JSONArray) {
            result = decodeArray((JSONArray) result);
        } else if (result == JSONObject.NULL) {
            result = com.solmetro.gt.common.NullMarker.getInstance();
        }
        return result;
    }


    /**
     * Copies the value only if it is a String; other JSON types, such as a numeric id, are
     * ignored.
     */
    private static void setStringIfPresent(CharArrayBuffer obj, Object result) {
        if (result != null) {
            if (result instanceof String) {
                obj.appendObject(result);
            }
        }
    }


    private static void addIfNotNull(ArrayList<Object> arrayList, Object result) {
        if (result != null) {
            arrayList.add(result);
        }
    }


    private static void setIntIfPresent(UserNumberHolder obj, Object result) {
        if (result != null) {
            if (result instanceof Integer) {
                obj.setValue(((Integer) result).intValue());
            }
        }
    }

}
