/*
 * Acts as two unrelated callbacks through untyped fields whose meaning depends on which interface
 * method runs. As a Task success listener it casts the fields and the result to
 * ATSAMatchActivityPlugin and strings and calls unregisterAsync. As a browser controller listener
 * it casts them to BrowserPlugin, Uri, Integer and PluginCall and opens the page in the ready
 * activity. A callback built for one role throws ClassCastException if it is used in the other.
 */
package com.brirorix.app;

import android.net.Uri;

import com.capacitorjs.plugins.browser.BrowserControllerActivity;
import com.capacitorjs.plugins.browser.BrowserControllerListener;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Shared callback for match activity results and browser controller readiness.
 */
public final class MatchBrowserCallback implements OnSuccessListener<Object>, BrowserControllerListener {
    public final Plugin plugin;
    /**
     * Declared as Comparable because it must hold a String in one role and a Uri in the other, and
     * both types implement it.
     */
    public final Comparable url;
    public final Object requestId;
    public final Object call;

    public MatchBrowserCallback(Plugin plugin, Comparable url, Object requestId, Object call) {
        this.plugin = plugin;
        this.url = url;
        this.requestId = requestId;
        this.call = call;
    }

    @Override
    public void onSuccess(Object result) {
        ATSAMatchActivityPlugin.unregisterAsync((ATSAMatchActivityPlugin)this.plugin, (String)this.url, (String)this.requestId, (String)this.call, (String)result);
    }

    @Override
    public void onControllerReady(BrowserControllerActivity activity) {
        BrowserPlugin.openPage((BrowserPlugin)this.plugin, (Uri)this.url, (Integer)this.requestId, (PluginCall)this.call, activity);
    }
}
