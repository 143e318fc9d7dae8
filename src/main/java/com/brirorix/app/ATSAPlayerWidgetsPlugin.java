/*
 * Lets the web layer manage the stored state behind a home-screen player widget: it reports
 * capabilities, asks the launcher to pin the widget, stores a snapshot, sets the owner and locale,
 * or clears the owner. The state is one JSON object read and written through
 * ATSAPlayerWidgetProvider. Each mutating method holds ATSAPlayerWidgetProvider.LOCK across read,
 * change and write, then ends in save. configure has to set a non-empty owner and a locale before
 * sync can succeed, because sync compares the snapshot's owner and locale with the stored ones.
 * Storage exceptions reject the call with a fixed message.
 */
package com.brirorix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import compat.ChannelHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "ATSAPlayerWidgets")
public class ATSAPlayerWidgetsPlugin extends Plugin {
    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject result = new JSObject();
        // The flag is a constant and does not depend on the device.
        result.put("forecastTimeline", true);
        call.resolve(result);
    }

    @PluginMethod
    public void pin(PluginCall call) {
        boolean supported = false;
        // Pin requests exist only from API 26. On older devices, or when the launcher refuses pin
        // requests, the call still resolves, with supported false, instead of rejecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
            ComponentName provider = new ComponentName(getContext(), ATSAPlayerWidgetProvider.class);
            if (manager.isRequestPinAppWidgetSupported()) supported = ChannelHelper.requestPin(manager, provider);
        }
        JSObject result = new JSObject();
        result.put("supported", supported);
        call.resolve(result);
    }

    @PluginMethod
    public void sync(PluginCall call) {
        // Holding the provider's lock from read to write keeps concurrent sync, configure and
        // clear calls, and the provider's own users of the lock, from interleaving and overwriting
        // each other's changes.
        synchronized (ATSAPlayerWidgetProvider.LOCK) {
            try {
                JSONObject snapshot = call.getObject("payload");
                JSONObject state = ATSAPlayerWidgetProvider.read(getContext());
                // Epoch seconds, the same unit as the updatedAt and expiresAt fields compared
                // below.
                long now = System.currentTimeMillis() / 1000L;
                // The snapshot must have version 1 and serialize to under 131072 characters. Its
                // owner must be non-empty and equal the call's owner, the stored owner and
                // profile.id. Its locale must equal the stored locale. updatedAt may be at most 60
                // s in the future, expiresAt must be after now, and the span between them may be
                // at most 86400 s. Example: with now=1000, updatedAt=1050 and expiresAt=50000 the
                // snapshot passes, but expiresAt=90000 fails because 90000-1050 > 86400. optLong
                // yields 0 for a missing key, so a missing expiresAt fails.
                boolean valid = snapshot != null && snapshot.optInt("version") == 1
                    && snapshot.toString().length() < 131072
                    && snapshot.optString("owner").length() > 0
                    && snapshot.optString("owner").equals(call.getString("owner"))
                    && snapshot.optString("owner").equals(state.optString("owner"))
                    && snapshot.optString("locale").equals(state.optString("locale"))
                    && snapshot.optJSONObject("profile") != null
                    && snapshot.optString("owner").equals(snapshot.optJSONObject("profile").optString("id"))
                    && snapshot.optLong("updatedAt") <= now + 60
                    && snapshot.optLong("expiresAt") > now
                    && snapshot.optLong("expiresAt") - snapshot.optLong("updatedAt") <= 86400;
                if (!valid) { call.reject("Invalid widget snapshot"); return; }
                // Replaces any earlier payload, while owner, locale and labels in the state stay
                // as they were.
                state.put("payload", snapshot);
                save(state, call);
            } catch (Exception error) {
                call.reject("Widget storage unavailable");
            }
        }
    }

    @PluginMethod
    public void configure(PluginCall call) {
        synchronized (ATSAPlayerWidgetProvider.LOCK) {
            try {
                String owner = call.getString("owner", "");
                String locale = call.getString("locale", "en");
                JSONObject state = ATSAPlayerWidgetProvider.read(getContext());
                // A different owner, a different locale or an empty owner throws away the whole
                // stored state, payload included, so a snapshot never carries over to another user
                // or language. The same owner and locale keep the existing payload.
                if (!owner.equals(state.optString("owner")) || !locale.equals(state.optString("locale")) || owner.isEmpty()) state = new JSONObject();
                // labels becomes an empty object when the call omits it.
                state.put("owner", owner).put("locale", locale).put("labels", call.getObject("labels", new JSObject()));
                save(state, call);
            } catch (Exception error) { call.reject("Widget storage unavailable"); }
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        synchronized (ATSAPlayerWidgetProvider.LOCK) {
            try {
                JSONObject state = ATSAPlayerWidgetProvider.read(getContext());
                // With the owner empty, every later sync fails the owner checks until configure
                // sets an owner again. Locale and labels are kept.
                state.put("owner", "").remove("payload");
                save(state, call);
            } catch (Exception error) { call.reject("Widget storage unavailable"); }
        }
    }

    /**
     * Runs inside the caller's lock, so the write and the widget refresh both finish before the
     * lock is released. An exception from either one reaches the caller's catch and rejects the
     * call, so resolve runs only after both succeed.
     */
    private void save(JSONObject state, PluginCall call) throws Exception {
        ATSAPlayerWidgetProvider.write(getContext(), state);
        ATSAPlayerWidgetProvider.refreshAll(getContext());
        call.resolve();
    }
}
