/*
 * Reports how much disk space the app's data directories use, and deletes files that match its
 * cleanup rules, through two JavaScript-callable methods, diagnose and clear. Both are posted to
 * the UI thread through a runnable that carries an action code, and the static runDiagnose and
 * runClear hooks reach the private implementations. Diagnosis sums recursive sizes for each
 * directory, counts the bytes held by cleanup candidates, and lists up to twelve of the largest
 * children of several roots. Clearing resets the WebView cache and deletes top-level candidates in
 * the cache, files and no-backup directories, using the same roots and the same isCleanupCandidate
 * test as the candidate count.
 */
package com.brirorix.app;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(name = "ATSACache")
public class ATSACachePlugin extends Plugin {

    @PluginMethod
    public void diagnose(PluginCall call) {
        // The call is not resolved in this method; it stays pending here until the runnable posted
        // with code 0 runs on the UI thread.
        getActivity().runOnUiThread(new CacheActionRunnable(this, call, 0));
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Same dispatch as diagnose but with code 1; the WebView calls made while clearing must
        // run on the UI thread.
        getActivity().runOnUiThread(new CacheActionRunnable(this, call, 1));
    }

    static void runDiagnose(ATSACachePlugin plugin, PluginCall call) { plugin.performDiagnose(call); }

    static void runClear(ATSACachePlugin plugin, PluginCall call) { plugin.performClear(call); }

    private void performDiagnose(PluginCall call) {
        File dataDir = getContext().getDataDir();

        JSArray categories = new JSArray();
        long total = 0L;
        // totalBytes is the sum of these seven category sizes only; the candidate bytes and the
        // detail lists below are not added to it.
        total += addCategory(categories, "files", "Files", getContext().getFilesDir());
        total += addCategory(categories, "cache", "Cache", getContext().getCacheDir());
        total += addCategory(categories, "codeCache", "Code Cache", getContext().getCodeCacheDir());
        // A missing directory contributes 0 bytes, because sizeOf returns 0 for paths that do not
        // exist.
        total += addCategory(categories, "webView", "WebView", new File(dataDir, "app_webview"));
        total += addCategory(categories, "databases", "Databases", new File(dataDir, "databases"));
        total += addCategory(categories, "sharedPrefs", "Shared Prefs", new File(dataDir, "shared_prefs"));
        total += addCategory(categories, "noBackup", "No Backup", getContext().getNoBackupFilesDir());

        JSObject otaCandidate = new JSObject();
        otaCandidate.put("key", "otaCandidates");
        otaCandidate.put("label", "Cleanup candidates");
        otaCandidate.put("kind", "ota");
        // Only direct children of these three roots are tested, and each matching child counts
        // with its whole recursive size; clearCacheDir uses the same roots and test, so this
        // figure approximates what clear would delete.
        otaCandidate.put("bytes",
                cleanupCandidateBytes(
                        new File[] {
                            getContext().getCacheDir(),
                            getContext().getFilesDir(),
                            getContext().getNoBackupFilesDir(),
                        }));
        otaCandidate.put("note", "Old zip, cache, or stale download temp files");

        File updatesDir = new File(getContext().getFilesDir(), "_capacitor_live_update_bundles");

        JSObject payload = new JSObject();
        payload.put("platform", "android");
        payload.put("totalBytes", total);
        payload.put("categories", categories);

        JSONArray detailArray = new JSArray();
        detailArray.put(otaCandidate);
        // The bundle directory sits one level below filesDir, so clear, which tests only direct
        // children of filesDir, never reaches it; the bundle kind also suppresses the cleanup note
        // in topChildren.
        detailArray.put(detail("liveUpdateBundles", "Live Update bundles", updatesDir, "bundle", "Current and next bundles must be kept"));
        detailArray.put(detail("largestCache", "Largest Cache items", getContext().getCacheDir(), "cache", null));
        detailArray.put(detail("largestFiles", "Largest Files items", getContext().getFilesDir(), "file", null));
        detailArray.put(detail("largestWebView", "Largest WebView items", new File(dataDir, "app_webview"), "webview", null));
        detailArray.put(detail("largestNoBackup", "Largest No Backup items", getContext().getNoBackupFilesDir(), "file", null));
        payload.put("details", detailArray);

        call.resolve(payload);
    }

    private void performClear(PluginCall call) {
        // removed counts the WebView reset as one item plus each deleted top-level entry; if the
        // WebView step throws, the count is unchanged and clearing continues.
        int removed = 0;

        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // Passing true also removes disk-cached files, not only the in-memory cache.
                webView.clearCache(true);
                webView.clearFormData();
                removed += 1;
            }
        } catch (Exception ignored) {}

        try {
            // flush only writes pending cookies to storage; it does not delete any.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}

        removed += clearCacheDir();

        JSObject payload = new JSObject();
        payload.put("removedItems", removed);
        call.resolve(payload);
    }

    /**
     * Appends the category entry and returns its size so that the caller can accumulate
     * totalBytes.
     */
    private long addCategory(JSArray categories, String key, String label, File file) {
        long bytes = sizeOf(file);
        categories.put(category(key, label, bytes));
        return bytes;
    }

    private JSObject category(String key, String label, long bytes) {
        JSObject json = new JSObject();
        json.put("key", key);
        json.put("label", label);
        json.put("bytes", bytes);
        return json;
    }

    /**
     * A null root yields 0 bytes, no path and an empty children list.
     */
    private JSObject detail(String key, String label, File root, String kind, String note) {
        JSObject json = category(key, label, sizeOf(root));
        json.put("kind", kind);
        if (root != null) json.put("path", root.getAbsolutePath());
        if (note != null) json.put("note", note);
        json.put("children", topChildren(root, key, kind, 12));
        return json;
    }

    /** The largest direct children of root, biggest first, at most limit entries. */
    private JSArray topChildren(File root, String parentKey, String pathKind, int limit) {
        JSArray items = new JSArray();
        // listFiles returns null for a missing path, a plain file or an unreadable directory, and
        // any of these gives an empty result.
        File[] children = root != null ? root.listFiles() : null;
        if (children == null) return items;

        ArrayList<DiagnosticItem> entries = new ArrayList<>();
        for (File child : children) {
            DiagnosticItem item = new DiagnosticItem();
            item.key = parentKey + "/" + child.getName();
            item.label = child.getName();
            item.bytes = sizeOf(child);
            item.kind = pathKind;
            item.path = child.getAbsolutePath();
            // Example: a UUID-named directory under filesDir gets the note "cleanup candidate",
            // but a child of the bundle root never gets it, whatever its name.
            if (!pathKind.equals("bundle") && isCleanupCandidate(child)) {
                item.note = "cleanup candidate";
            }
            entries.add(item);
        }

        Collections.sort(entries, Comparator.comparingLong(new DiagnosticSizeFunction()).reversed());
        // Math.min caps the loop: with a limit of 12 and 30 entries, 12 are emitted; with 5
        // entries, all 5 are emitted.
        for (int i = 0, count = Math.min(limit, entries.size()); i < count; i++) {
            items.put(entries.get(i).toJson());
        }
        return items;
    }

    /**
     * Gives a file's length, or the recursive sum over a directory's subtree; missing paths and
     * unlistable directories count as 0.
     */
    private long sizeOf(File file) {
        if (file == null || !file.exists()) return 0L;
        if (file.isFile()) return file.length();
        long total = 0L;
        File[] children = file.listFiles();
        if (children == null) return 0L;
        for (File child : children) total += sizeOf(child);
        return total;
    }

    /**
     * Unlike sizeOf, this tests only the top level of each root, so a .zip nested deeper is not
     * counted.
     */
    private long cleanupCandidateBytes(File[] roots) {
        long total = 0L;
        for (File root : roots) {
            File[] children = root != null ? root.listFiles() : null;
            if (children == null) continue;
            for (File child : children) {
                if (isCleanupCandidate(child)) total += sizeOf(child);
            }
        }
        return total;
    }

    /**
     * A child counts as removed only if its own delete succeeds, and for a directory that requires
     * every descendant to be gone first, so a partly deleted directory is not counted.
     */
    private int clearCacheDir() {
        int removed = 0;
        File[] roots = new File[] {
            getContext().getCacheDir(),
            getContext().getFilesDir(),
            getContext().getNoBackupFilesDir(),
        };

        for (File root : roots) {
            File[] children = root != null ? root.listFiles() : null;
            if (children == null) continue;
            for (File child : children) {
                if (isCleanupCandidate(child) && deleteRecursively(child)) removed += 1;
            }
        }

        return removed;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; their results
     * are ignored, and only the final delete of this file decides the return value.
     */
    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    private boolean isCleanupCandidate(File file) {
        return isOtaCandidate(file) || isHttpCache(file) || isStaleDownloadTemp(file);
    }

    private boolean isHttpCache(File file) {
        String name = file.getName();
        // Matches the exact name, whether the entry is a file or a directory.
        return name.equals("http-cache") || name.equals("okhttp");
    }

    private boolean isOtaCandidate(File file) {
        String name = file.getName();
        // Example: a directory named 12345678 or named with a UUID string matches, but a file with
        // either name does not; any file ending in .zip or .ZIP matches.
        if (file.isDirectory() && (isUuid(name) || isNumericBundleDirectory(name))) return true;
        return file.isFile() && name.toLowerCase().endsWith(".zip");
    }

    /** A .tmp file last modified more than a minute ago. */
    private boolean isStaleDownloadTemp(File file) {
        if (file == null || !file.isFile()) return false;
        if (!file.getName().toLowerCase().endsWith(".tmp")) return false;
        long modified = file.lastModified();
        // A time of 0 means the modification time is unknown, so such files are kept; a .tmp file
        // modified 90 seconds ago is stale, one modified 30 seconds ago is not.
        return modified > 0L && System.currentTimeMillis() - modified > 60_000L;
    }

    private boolean isUuid(String value) {
        try {
            // The parse is used only to validate; UUID.fromString also accepts some forms that are
            // not canonical 36-character strings.
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean isNumericBundleDirectory(String value) {
        // The name needs at least 8 characters, all digits; Character.isDigit also accepts
        // non-ASCII digits.
        if (value.length() < 8) return false;
        for (int index = 0; index < value.length(); index++) {
            if (!Character.isDigit(value.charAt(index))) return false;
        }
        return true;
    }

    static long itemBytes(DiagnosticItem item) {
        return item.bytes;
    }

    /**
     * Mutable holder for one child entry; topChildren sets its fields directly, and the private
     * constructor limits creation to the enclosing class.
     */
    public static class DiagnosticItem {
        String key;
        String label;
        long bytes;
        String kind;
        String path;
        String note;

        private DiagnosticItem() {}

        public JSObject toJson() {
            JSObject json = new JSObject();
            json.put("key", key);
            json.put("label", label);
            json.put("bytes", bytes);
            json.put("kind", kind);
            // path is always written, but note is written only when it was set, so entries that
            // are not cleanup candidates omit it.
            json.put("path", path);
            if (note != null) json.put("note", note);
            return json;
        }
    }
}
