// Stand-in for Capacitor's Bridge (the Capacitor runtime, which runs the web layer in a WebView, is not served here):
// holds the WebView and the plugins, and takes a web-layer call by plugin name and method name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.brirorix.app.DelegatedCallRunnable;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.getcapacitor.plugin.SystemBars;

import ee.forgr.plugin.capacitor_wechat.CapacitorWechatPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> initialPlugins) {
        this.activity = activity;
        this.webView = webView;
        // Capacitor's own SystemBars and the installed npm plugins load first, then the app's.
        List<Class<? extends Plugin>> types = new ArrayList<>(List.of(SystemBars.class, BrowserPlugin.class, CapacitorWechatPlugin.class));
        types.addAll(initialPlugins);
        for (Class<? extends Plugin> type : types) {
            try {
                PluginHandle handle = new PluginHandle(this, type);
                plugins.put(handle.getId(), handle);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to load plugin " + type.getName(), e);
            }
        }
    }

    public WebView getWebView() { return webView; }

    public Activity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public PluginHandle getPlugin(String pluginId) { return plugins.get(pluginId); }

    /** A call from the web layer: runs the plugin's method and returns the call, whose outcome the caller reads. */
    public PluginCall call(String pluginId, String methodName, JSObject data) {
        PluginCall call = new PluginCall(methodName, data);
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return call;
        }
        new DelegatedCallRunnable(this, handle, methodName, call, 1).run();
        return call;
    }

    public static void runPluginMethod(Bridge bridge, PluginHandle handle, String methodName, PluginCall call) {
        try {
            handle.invoke(methodName, call);
        } catch (java.lang.reflect.InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), null, e);
        } catch (Exception e) {
            call.reject(e.toString(), null, e);
        }
    }

    void onNewIntent(Intent intent) { for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnNewIntent(intent); }

    void onResume() { for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnResume(); }

    void onPause() { for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnPause(); }

    void onDestroy() { for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnDestroy(); }
}
