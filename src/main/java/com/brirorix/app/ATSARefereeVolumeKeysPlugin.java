/*
 * Lets the web layer briefly take over the hardware volume keys. setEnabled arms interception for
 * a scope and for the chosen directions for 3 seconds. MainActivity.dispatchKeyEvent passes every
 * key event to the static dispatch, which consumes matching volume presses and emits one
 * "volumeKey" event per press. The last loaded instance is kept in a static field so that dispatch
 * can reach it, and pausing or destroying the plugin disarms it. The web side must call setEnabled
 * again before the window runs out to keep interception going.
 */
package com.brirorix.app;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ATSARefereeVolumeKeys")
public class ATSARefereeVolumeKeysPlugin extends Plugin {
  /**
   * On destroy this is cleared only if it still points at the destroyed instance, so the teardown
   * of an older instance cannot unset a newer one.
   */
  private static ATSARefereeVolumeKeysPlugin current;

  private volatile String scope = "";
  private volatile boolean upEnabled;
  private volatile boolean downEnabled;
  /**
   * Deadline on the elapsedRealtime clock in milliseconds. Zero or any past value means
   * interception is off.
   */
  private volatile long enabledUntil;
  /**
   * Key code of the press already reported and consumed, or 0 if none. It lets dispatch swallow
   * that key's repeats and release without emitting again.
   */
  private int pressedKey;

  @Override
  public void load() { current = this; }

  @Override
  public void handleOnDestroy() { enabledUntil = 0; if (current == this) current = null; }

  @Override
  public void handleOnPause() {
    // Stop intercepting and forget any held key when the app pauses.
    enabledUntil = 0;
    pressedKey = 0;
  }

  public static boolean dispatch(KeyEvent event) {
    ATSARefereeVolumeKeysPlugin instance = current;
    if (instance == null) return false;
    int key = event.getKeyCode();
    if (key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
    // The release of a reported key is consumed even if the window has expired since, so the
    // system never receives an up without its matching down.
    if (event.getAction() == KeyEvent.ACTION_UP && instance.pressedKey == key) {
      instance.pressedKey = 0;
      return true;
    }
    boolean specificKeyEnabled = key == KeyEvent.KEYCODE_VOLUME_UP ? instance.upEnabled : instance.downEnabled;
    if (instance.enabledUntil <= SystemClock.elapsedRealtime() || !specificKeyEnabled) return false;
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    // Only the first down of a new press emits an event. Example: holding volume up gives a down
    // with repeat 0 (emits "up"), then downs with repeat 1..n (consumed silently), and the up
    // clears pressedKey.
    if (instance.pressedKey != key && event.getRepeatCount() == 0) {
      instance.pressedKey = key;
      JSObject data = new JSObject();
      data.put("direction", key == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down");
      data.put("scope", instance.scope);
      instance.notifyListeners("volumeKey", data);
    }
    return true;
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    String requestedScope = call.getString("scope", "");
    if (!call.getBoolean("enabled", false)) {
      // A disable only works for the scope that is currently armed, so a late disable from another
      // scope leaves an active one running. The up and down flags stay as they were.
      if (scope.equals(requestedScope)) enabledUntil = 0;
    } else if (!requestedScope.isEmpty() && requestedScope.length() <= 200) {
      scope = requestedScope;
      upEnabled = call.getBoolean("up", false);
      downEnabled = call.getBoolean("down", false);
      // Opens a 3000 ms window that starts now.
      enabledUntil = SystemClock.elapsedRealtime() + 3000;
    }
    call.resolve();
  }
}
