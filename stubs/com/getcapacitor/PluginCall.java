// Stand-in for Capacitor's PluginCall (the Capacitor runtime is not served here): one call from the web layer,
// its arguments, and what it resolved or rejected with, which the caller reads back.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private final List<JSObject> results = new ArrayList<>();
    private String errorMessage;
    private String errorCode;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public String getMethodName() { return methodName; }

    public JSObject getData() { return data; }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray value = data.optJSONArray(key);
        try { return value == null ? null : new JSArray(value.toString()); } catch (Exception e) { return null; }
    }

    public JSObject getObject(String key) { return getObject(key, null); }

    public JSObject getObject(String key, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(key);
        try { return value == null ? defaultValue : new JSObject(value.toString()); } catch (Exception e) { return defaultValue; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { results.add(result == null ? new JSObject() : result); }

    public void reject(String message) { reject(message, null, null); }

    public void reject(String message, String code) { reject(message, code, null); }

    public void reject(String message, String code, Exception error) {
        errorMessage = message;
        errorCode = code;
    }

    /** The last value the call resolved with, or null. */
    public JSObject getResult() { return results.isEmpty() ? null : results.get(results.size() - 1); }

    /** Every value a kept call (a listener) resolved with, in order. */
    public List<JSObject> getResults() { return results; }

    public String getErrorMessage() { return errorMessage; }

    public String getErrorCode() { return errorCode; }
}
