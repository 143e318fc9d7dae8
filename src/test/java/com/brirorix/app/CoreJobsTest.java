/*
 * Drives three plugins through the bridge. ATSACache sizes the app's cache and files folders and
 * deletes what it marks as removable. ATSAInstallSource reports who installed the app.
 * ATSARefereeVolumeKeys turns volume presses into events for the web layer. Each test builds real
 * files, package data or key events and checks the JSON result, or whether the activity consumed
 * the key.
 */
package com.brirorix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class CoreJobsTest extends AppTest {
    /**
     * Creates the folder if needed and fills a new file with the given count of zero bytes, so
     * sizes in the report can be checked exactly.
     */
    private static File file(File dir, String name, int bytes) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[bytes]); }
        return file;
    }

    /**
     * Finds a report entry by its key field; a missing key fails the test with the key as the
     * message.
     */
    private static JSONObject byKey(JSONArray items, String key) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("key").equals(key)) return items.optJSONObject(i);
        throw new AssertionError(key);
    }

    @Test
    public void cacheDiagnoseReportsCandidatesAndClearDeletesOnlyThem() throws Exception {
        start();
        File cache = activity.getCacheDir(), files = activity.getFilesDir();
        // The cache gets seven entries totalling 1120 bytes. Five are expected marked, 660 bytes
        // in all: a UUID-named folder (100), an eight-digit folder (200), bundle.ZIP (300), the
        // two-minute-old old.tmp (50) and http-cache (10). The seven-digit folder (400) and the
        // just-written fresh.tmp (60) must stay.
        file(new File(cache, UUID.randomUUID().toString()), "a", 100);
        file(new File(cache, "12345678"), "a", 200);
        file(cache, "bundle.ZIP", 300);
        file(cache, "old.tmp", 50).setLastModified(System.currentTimeMillis() - 120_000);
        file(new File(cache, "http-cache"), "a", 10);
        file(new File(cache, "1234567"), "a", 400);
        file(cache, "fresh.tmp", 60);
        // Thirteen files sized 1 to 13 bytes, one more than the largestFiles list holds, plus a
        // live-update bundle that must be neither marked nor deleted.
        for (int i = 0; i < 13; i++) file(files, "f" + i, i + 1);
        file(new File(files, "_capacitor_live_update_bundles/" + UUID.randomUUID()), "a", 5);

        JSObject report = call("ATSACache", "diagnose", "{}").getResult();
        JSONArray categories = report.getJSONArray("categories");
        long sum = 0;
        for (int i = 0; i < categories.length(); i++) sum += categories.getJSONObject(i).getLong("bytes");
        assertEquals(sum, report.getLong("totalBytes"));
        assertEquals(1120, byKey(categories, "cache").getLong("bytes"));
        JSONArray details = report.getJSONArray("details");
        assertEquals(660, byKey(details, "otaCandidates").getLong("bytes"));
        JSONArray largestCache = byKey(details, "largestCache").getJSONArray("children");
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < largestCache.length(); i++) {
            JSONObject item = largestCache.getJSONObject(i);
            // Entries run from largest to smallest, so the 400-byte seven-digit folder comes
            // first.
            if (i > 0) assertTrue(largestCache.getJSONObject(i - 1).getLong("bytes") >= item.getLong("bytes"));
            if (item.has("note")) marked.add(item.getString("label"));
        }
        assertEquals("1234567", largestCache.getJSONObject(0).getString("label"));
        assertEquals(5, marked.size());
        assertFalse(marked.contains("1234567") || marked.contains("fresh.tmp"));
        assertEquals(12, byKey(details, "largestFiles").getJSONArray("children").length());
        assertFalse(byKey(details, "liveUpdateBundles").getJSONArray("children").getJSONObject(0).has("note"));

        // Clear reports 6 removed items for the marked entries and leaves only the two unmarked
        // cache entries, while the live-update bundle folder survives.
        assertEquals(6, call("ATSACache", "clear", "{}").getResult().getInt("removedItems"));
        String[] left = cache.list();
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] { "1234567", "fresh.tmp" }, left);
        assertTrue(new File(files, "_capacitor_live_update_bundles").exists());
    }

    @Test
    public void installSourceReportsInstallerChannelAndVersion() throws Exception {
        start();
        // Sets both installing and initiating package to the Play Store; the expected channel is
        // still direct, and the version and build are the test package's own.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        JSObject info = call("ATSAInstallSource", "getInfo", "{}").getResult();
        assertEquals("com.android.vending", info.getString("installer"));
        assertEquals("direct", info.getString("channel"));
        assertEquals("1.0", info.getString("version"));
        assertEquals("1", info.getString("build"));
        // Empty installer names must come back as a JSON null, not an empty string.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "", "");
        assertTrue(call("ATSAInstallSource", "getInfo", "{}").getResult().isNull("installer"));
    }

    /**
     * Builds a key event with zero down and event times and returns whether the activity consumed
     * it.
     */
    private boolean key(int code, int action, int repeat) {
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test
    public void refereeVolumeKeysReachTheWebLayerWhileEnabled() throws Exception {
        start();
        PluginCall listener = call("ATSARefereeVolumeKeys", "addListener", "{\"eventName\":\"volumeKey\"}");
        call("ATSARefereeVolumeKeys", "setEnabled", "{\"scope\":\"match-1\",\"enabled\":true,\"up\":true}");
        // With only up enabled, the first press, its auto-repeat and its release are all consumed,
        // yet only the first press emits an event; volume down goes to the system.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 1));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP, 0));
        assertEquals(1, listener.getResults().size());
        assertEquals("up", listener.getResult().getString("direction"));
        assertEquals("match-1", listener.getResult().getString("scope"));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN, 0));

        // A disable for another scope, or an over-long scope, changes nothing; the current scope's disable does.
        call("ATSARefereeVolumeKeys", "setEnabled", "{\"scope\":\"other\",\"enabled\":false}");
        // A 201-character scope is refused, so down stays off.
        call("ATSARefereeVolumeKeys", "setEnabled", "{\"scope\":\"" + "x".repeat(201) + "\",\"enabled\":true,\"down\":true}");
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN, 0));
        assertEquals("match-1", listener.getResult().getString("scope"));
        call("ATSARefereeVolumeKeys", "setEnabled", "{\"scope\":\"match-1\",\"enabled\":false}");
        // The release of a press consumed before the disable is still eaten; the next press passes.
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP, 0));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));

        call("ATSARefereeVolumeKeys", "setEnabled", "{\"scope\":\"match-1\",\"enabled\":true,\"up\":true}");
        // An enable lapses once 3001 ms pass without renewal, and pausing the activity turns it
        // off at once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));
        call("ATSARefereeVolumeKeys", "setEnabled", "{\"scope\":\"match-1\",\"enabled\":true,\"up\":true}");
        controller.pause();
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 0));
    }
}
