// Stand-in for the Capacitor Browser plugin's controller listener (the plugin is served only as npm source).
package com.capacitorjs.plugins.browser;

public interface BrowserControllerListener {
    void onControllerReady(BrowserControllerActivity activity);
}
