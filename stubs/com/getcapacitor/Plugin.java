// Stand-in for Capacitor's Plugin base class (the Capacitor runtime is not served here): its bridge, context and
// activity, the lifecycle hooks the bridge forwards, and the events the web layer listens to.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    public Bridge getBridge() { return bridge; }

    public Context getContext() { return bridge.getContext(); }

    public Activity getActivity() { return bridge.getActivity(); }

    public void load() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}

    /** The web layer's addListener(eventName): the call is kept and resolves once for each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        synchronized (listeners) {
            listeners.computeIfAbsent(call.getString("eventName", ""), key -> new ArrayList<>()).add(call);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) call.resolve(data);
    }
}
