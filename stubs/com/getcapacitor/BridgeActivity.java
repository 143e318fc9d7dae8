// Stand-in for Capacitor's BridgeActivity (the Capacitor runtime is not served here): builds the Bridge with its
// WebView in onCreate and forwards the activity's lifecycle to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) bridge.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bridge != null) bridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bridge != null) bridge.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        super.onDestroy();
    }
}
