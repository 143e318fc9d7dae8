/*
 * Answers capabilities calls from the web layer with one fixed callbackScheme value, keeping no
 * state and making no other calls.
 */
package com.brirorix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ATSAOAuth")
public class ATSAOAuthPlugin extends Plugin {

    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("callbackScheme", "com.example.cardapp");
        call.resolve(result);
    }
}
