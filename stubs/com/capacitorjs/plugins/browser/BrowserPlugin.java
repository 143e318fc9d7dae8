// Stand-in for the Capacitor Browser plugin (served only as npm source): open(url) starts the controller
// activity, which opens the page in a browser view once it is ready.
package com.capacitorjs.plugins.browser;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.brirorix.app.MatchBrowserCallback;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Browser")
public class BrowserPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        if (url.isEmpty()) { call.reject("Must provide a URL to open"); return; }
        String color = call.getString("toolbarColor", "");
        BrowserControllerActivity.listener = new MatchBrowserCallback(this, Uri.parse(url), color.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(color) : null, call);
        getContext().startActivity(new Intent(getContext(), BrowserControllerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openPage(BrowserPlugin plugin, Uri url, Integer toolbarColor, PluginCall call, BrowserControllerActivity activity) {
        Intent view = new Intent(Intent.ACTION_VIEW, url);
        if (toolbarColor != null) view.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor.intValue());
        activity.startActivity(view);
        call.resolve();
    }
}
