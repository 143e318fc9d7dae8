/*
 * Base for the Robolectric tests that need a running app. start() takes MainActivity through its
 * full launch and keeps the controller and activity. call() then sends JSON to a plugin through
 * that activity's bridge, so start() must run before any call().
 */
package com.brirorix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and calls its plugins as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    PluginCall call(String plugin, String method, String json) throws JSONException {
        return activity.getBridge().call(plugin, method, new JSObject(json));
    }
}
