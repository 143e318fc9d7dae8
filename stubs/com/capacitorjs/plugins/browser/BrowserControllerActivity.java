// Stand-in for the Capacitor Browser plugin's controller activity (the plugin is served only as npm source):
// tells the waiting listener that it is ready to open the page.
package com.capacitorjs.plugins.browser;

import android.app.Activity;
import android.os.Bundle;

public class BrowserControllerActivity extends Activity {
    static BrowserControllerListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserControllerListener waiting = listener;
        listener = null;
        if (waiting != null) waiting.onControllerReady(this);
    }
}
