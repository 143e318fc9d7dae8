/*
 * Keeps an ongoing notification in step with a match, challenge or tournament that the JavaScript
 * side reports. State lives in SharedPreferences: one slot with an empty event id shared by
 * matches and challenges, one per tournament event id, an index of those event ids, and a snooze
 * store. sync writes content and a session id into the slot and calls show, then may register the
 * session with the server through an FCM token and the single network thread. receive applies push
 * messages only when their session and timestamp fit the stored state. end, clearActivity and
 * DismissReceiver tear down, and DismissReceiver reaches the live plugin through the weak
 * reference that load sets.
 */
package com.brirorix.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.IconCompat;

import compat.ChannelHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ATSAMatchActivity")
public class ATSAMatchActivityPlugin extends Plugin {
    /**
     * CHANNEL is both the notification channel id and the base name of every slot's preferences
     * file. EVENT_INDEX holds one boolean key per tournament event that has a slot. SNOOZE_STORE
     * maps snoozeKey values to a wall-clock time in milliseconds.
     */
    static final String CHANNEL = "atsa_match_activity", EVENT_INDEX = "atsa_event_activity_index", SNOOZE_STORE = "atsa_tournament_snooze_v1";
    /**
     * Used as the notification id (with the event id as tag for tournaments) and as the request
     * code of every PendingIntent; the intents differ in their data URIs so they still resolve to
     * separate PendingIntents.
     */
    static final int ID = 187431;
    /**
     * Weak so the static receiver can reach the plugin without keeping it alive; it holds null
     * until load runs.
     */
    private static WeakReference<ATSAMatchActivityPlugin> current = new WeakReference<>(null);
    // A push is taken when it is newer, or when it ends the activity at the same timestamp.
    public static boolean acceptActivityPush(long timestamp, long lastTimestamp, boolean ended) { return timestamp > lastTimestamp || ended && timestamp == lastTimestamp; }
    /**
     * Uses the device's default time zone, so the snooze ends at local midnight.
     */
    public static long tomorrowMillis() { return tomorrowMillis(Calendar.getInstance()); }
    /**
     * Works on a clone so the caller's calendar is untouched; adding one DATE rolls month and year
     * as needed, so 23:10 on the last day of a month gives 00:00:00.000 on the first of the next.
     */
    public static long tomorrowMillis(Calendar now) { Calendar next = (Calendar) now.clone(); next.add(Calendar.DATE, 1); next.set(Calendar.HOUR_OF_DAY, 0); next.set(Calendar.MINUTE, 0); next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0); return next.getTimeInMillis(); }
    // In light mode the color is darkened step by step until it reads on a white background.
    public static int semanticColor(Context context, JSONObject style, String role) { boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; int color = styleColor(style, role, switch (role) { case "win" -> Color.rgb(74, 222, 128); case "loss" -> Color.rgb(248, 113, 113); case "gold" -> Color.rgb(250, 204, 21); case "silver" -> Color.rgb(203, 213, 225); case "bronze" -> Color.rgb(217, 154, 102); default -> Color.rgb(148, 163, 184); }); if (dark) return color; int contrast = color; for (int index = 0; index < 12 && ColorUtils.calculateContrast(contrast, Color.WHITE) < 4.5; index++) contrast = ColorUtils.blendARGB(contrast, Color.BLACK, 0.12F); return contrast; }
    /**
     * An empty value appends nothing and sets no span, so no zero-length span is left in the text.
     */
    public static void coloredText(SpannableStringBuilder text, String value, int color) { int start = text.length(); text.append(value); if (text.length() > start) text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
    /**
     * Draws on a 24-unit grid scaled to 16 dp, so at density 2.625 the bitmap is 42 px and the
     * scale is 1.75. Medal 1 draws a cup with handles and any other value draws crossed ribbons
     * over a disc. The first appended space is replaced by the image span, and the second keeps it
     * apart from the following text.
     */
    public static void appendMedal(Context context, SpannableStringBuilder text, int medal, int color) { int size = Math.round(16 * context.getResources().getDisplayMetrics().density); Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); canvas.scale(size / 24F, size / 24F); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(color); if (medal == 1) { Path trophy = new Path(); trophy.moveTo(6, 3); trophy.lineTo(18, 3); trophy.lineTo(17, 11); trophy.quadTo(16, 15, 12, 15); trophy.quadTo(8, 15, 7, 11); trophy.close(); canvas.drawPath(trophy, paint); canvas.drawRect(11, 14, 13, 20, paint); canvas.drawRoundRect(new RectF(7, 20, 17, 22), 1, 1, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawOval(new RectF(3, 5, 10, 12), paint); canvas.drawOval(new RectF(14, 5, 21, 12), paint); } else { Path bars = new Path(); bars.moveTo(5, 2); bars.lineTo(10, 2); bars.lineTo(14, 10); bars.lineTo(10, 12); bars.close(); bars.moveTo(14, 2); bars.lineTo(19, 2); bars.lineTo(14, 12); bars.lineTo(10, 10); bars.close(); canvas.drawPath(bars, paint); canvas.drawCircle(12, 16, 6, paint); } Drawable drawable = new BitmapDrawable(context.getResources(), bitmap); drawable.setBounds(0, 0, size, size); int start = text.length(); text.append(" "); text.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); text.append(" "); }
    /**
     * Wins and losses are always written, draws only when non-empty; "draw" has no own case in
     * semanticColor, so it takes the grey default unless the style sets it.
     */
    public static void appendRecord(Context context, SpannableStringBuilder text, JSONObject record, JSONObject style) { coloredText(text, record.optString("wins"), semanticColor(context, style, "win")); text.append(" · "); coloredText(text, record.optString("losses"), semanticColor(context, style, "loss")); if (!record.optString("draws").isEmpty()) { text.append(" · "); coloredText(text, record.optString("draws"), semanticColor(context, style, "draw")); } }
    /**
     * With a forecast, expiresAt is compared in seconds: expired shows only expiredText, otherwise
     * title, timing, at most two opponent lines and any non-empty reason or updated line. Without
     * a forecast and without result rows, the plain prizeFallback string is returned with no
     * spans. Otherwise at most two rows are listed. A row with a phase gets a medal colour, and
     * medal 2 gives the silver colour plus the ribbon icon, while a medal outside 1 to 3 gets no
     * icon and the draw colour. The total record always comes last.
     */
    public static CharSequence tournamentBody(Context context, JSONObject content, String fallback, String prizeFallback) { JSONObject forecast = content.optJSONObject("forecast"); if (forecast != null) { SpannableStringBuilder body = new SpannableStringBuilder(fallback); if (forecast.optLong("expiresAt") <= System.currentTimeMillis() / 1000) body.append("\n").append(forecast.optString("expiredText")); else { body.append("\n").append(forecast.optString("title")).append("\n").append(forecast.optString("timing")); JSONArray opponents = forecast.optJSONArray("opponentLines"); if (opponents != null) for (int index = 0; index < Math.min(2, opponents.length()); index++) body.append("\n").append(opponents.optString(index)); for (String key : new String[] { "reason", "updated" }) if (!forecast.optString(key).isEmpty()) body.append("\n").append(forecast.optString(key)); } JSONObject total = content.optJSONObject("totalRecord"); if (total != null) { body.append("\n"); appendRecord(context, body, total, cardStyle(content)); } return body; } JSONArray rows = content.optJSONArray("resultRows"); if (rows == null || rows.length() == 0) return prizeFallback; JSONObject style = cardStyle(content); SpannableStringBuilder body = new SpannableStringBuilder(fallback); for (int index = 0; index < Math.min(2, rows.length()); index++) { JSONObject row = rows.optJSONObject(index); if (row == null) continue; body.append("\n").append(row.optString("name")).append("  "); JSONObject record = row.optJSONObject("record"); if (record != null) appendRecord(context, body, record, style); if (!row.optString("phase").isEmpty()) { body.append("\n"); int medal = row.optInt("medal"); int color = semanticColor(context, style, medal == 1 ? "gold" : medal == 2 ? "silver" : medal == 3 ? "bronze" : "draw"); if (medal >= 1 && medal <= 3) appendMedal(context, body, medal, color); coloredText(body, row.optString("phase"), color); } } if (!content.optString("moreResults").isEmpty()) body.append("\n").append(content.optString("moreResults")); JSONObject total = content.optJSONObject("totalRecord"); if (total != null) { body.append("\n"); appendRecord(context, body, total, style); } return body; }
    /**
     * Keys combine owner and event, so each owner on the device has separate snoozes for the same
     * tournament.
     */
    public static String snoozeKey(String owner, String event) { return owner + ":" + event; }
    /**
     * The base URL comes from a system property when set. Connect and read each time out after 8
     * s. Only HTTP 200 returns true, and I/O errors propagate to the caller. The connection is
     * released in finally on every path.
     */
    public static boolean post(String token, JSONObject body) throws Exception { HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("atsa.live.api", "https://api.example") + "/api/atsa/live/match-activity").openConnection(); try { connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } return connection.getResponseCode() == 200; } finally { connection.disconnect(); } }
    /**
     * The kind is inferred from the id: an empty matchId is sent as "match", anything else as
     * "tournament". Failures are swallowed because ending is best effort.
     */
    private static void endSession(String token, String fcmToken, String sessionId, String matchId) { try { post(token, new JSONObject().put("action", "end").put("fcmToken", fcmToken).put("sessionId", sessionId).put("kind", matchId.isEmpty() ? "match" : "tournament").put("matchId", matchId)); } catch (Exception ignored) {} }
    /**
     * A style string longer than 768 characters, unparsable, or whose version is not the number 1
     * yields an empty object, so every style lookup falls back to its default; {"version":"1"} is
     * rejected because the version is a string.
     */
    public static JSONObject cardStyle(JSONObject content) { String value = content.optString("cardStyle", ""); if (value.length() > 768) return new JSONObject(); try { JSONObject style = new JSONObject(value); Object version = style.opt("version"); return version instanceof Number number && number.doubleValue() == 1 ? style : new JSONObject(); } catch (Exception ignored) { return new JSONObject(); } }

    /**
     * The empty event id selects the shared match and challenge slot.
     */
    public static SharedPreferences prefs(Context context) { return prefs(context, ""); }
    /**
     * An event id of "e7" maps to the file "atsa_match_activity:event:e7", one file per
     * tournament.
     */
    public static SharedPreferences prefs(Context context, String eventId) { return context.getSharedPreferences(CHANNEL + (eventId.isEmpty() ? "" : ":event:" + eventId), Context.MODE_PRIVATE); }
    public static SharedPreferences events(Context context) { return context.getSharedPreferences(EVENT_INDEX, Context.MODE_PRIVATE); }
    public static SharedPreferences snoozes(Context context) { return context.getSharedPreferences(SNOOZE_STORE, Context.MODE_PRIVATE); }
    /**
     * Event id to the time in milliseconds of the last registration the server answered with 200;
     * it is written from the network thread, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, Long> registrations = new ConcurrentHashMap<>();
    /**
     * One thread, so registration and unregistration posts run one at a time in the order queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Bearer token from the last sync that showed an activity; clearActivity and DismissReceiver
     * use it to unregister.
     */
    private String auth = "";

    @Override
    public void load() {
        // Lets DismissReceiver find this instance later.
        current = new WeakReference<>(this);
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        // Fixed flags telling the JavaScript side which activity kinds this platform supports.
        JSObject result = new JSObject();
        result.put("challenge", true);
        result.put("tournaments", true);
        result.put("opponentAvatars", true);
        call.resolve(result);
    }

    @PluginMethod
    public void end(PluginCall call) {
        // Without tournamentIds, the match slot is cleared and, unless preserveTournaments is
        // true, every indexed event, the registrations and all snoozes too.
        Context context = getContext();
        JSONArray liveEvents = call.getArray("tournamentIds");
        // auth is reset only after the loop, because each clearActivity call still needs it to
        // unregister its session.
        if (liveEvents == null) { clearActivity(context, ""); if (!Boolean.TRUE.equals(call.getBoolean("preserveTournaments", false))) { for (String eventId : events(context).getAll().keySet()) clearActivity(context, eventId); auth = ""; registrations.clear(); snoozes(context).edit().clear().apply(); } call.resolve(); return; }
        HashSet<String> liveIds = new HashSet<>(); for (int index = 0; index < liveEvents.length(); index++) liveIds.add(liveEvents.optString(index));
        String owner = call.getString("owner", "");
        // With tournamentIds, an event survives only if it is listed and its stored owner equals
        // the caller's; for owner "a" and ids ["e1"], an indexed "e2" owned by "a" is cleared, and
        // so is "e1" if it belongs to "b".
        for (String eventId : events(context).getAll().keySet()) if (!(owner.equals(prefs(context, eventId).getString("owner", "")) && liveIds.contains(eventId))) clearActivity(context, eventId);
        // The match slot is kept only for the same owner.
        if (!owner.equals(prefs(context).getString("owner", ""))) clearActivity(context, "");
        call.resolve();
    }

    /**
     * The session is read before the store is cleared, since unregister needs it. The dismissed
     * flag written by dismiss is wiped again by clear, but receive defaults dismissed to true, so
     * pushes for the cleared slot are still ignored.
     */
    private void clearActivity(Context context, String eventId) { SharedPreferences store = prefs(context, eventId); unregister(store.getString("session", ""), auth, eventId); dismiss(context, eventId); store.edit().clear().apply(); registrations.remove(eventId); if (!eventId.isEmpty()) events(context).edit().remove(eventId).apply(); }

    @PluginMethod
    public void sync(PluginCall call) {
        // Below API 26 the call succeeds but nothing is shown or stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { call.resolve(); return; }
        JSONObject content = call.getObject("content");
        // Content is the only input whose absence rejects the call.
        if (content == null) { call.reject("Invalid match activity"); return; }
        Context context = getContext();
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // count as granted.
        boolean permission = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        // Disabled or denied notifications resolve quietly rather than reject.
        if (!compat.areNotificationsEnabled() || !permission) { call.resolve(); return; }
        // Only tournaments get their own slot; a new match or challenge replaces whatever the
        // shared slot held.
        String eventId = content.optString("kind").equals("tournament") ? content.optString("matchId") : "";
        SharedPreferences store = prefs(context, eventId);
        String owner = call.getString("owner", "");
        // Snoozes apply to tournaments only; 0 means none.
        long snoozedUntil = eventId.isEmpty() ? 0 : snoozes(context).getLong(snoozeKey(owner, eventId), 0);
        // While snoozed nothing is stored, shown or registered.
        if (snoozedUntil > System.currentTimeMillis()) { call.resolve(); return; }
        String matchId = content.optString("matchId"), kind = content.optString("kind", "match");
        // sameMatch needs the stored owner, match id and kind to match. staleChallenge marks a
        // non-challenge session whose stored lifetime is not 3600, including a missing one read as
        // 0, so a new session is created. activeMatch also requires the slot not dismissed and its
        // expiry, in seconds, still ahead.
        boolean start = Boolean.TRUE.equals(call.getBoolean("start", false)), sameMatch = owner.equals(store.getString("owner", "")) && matchId.equals(store.getString("match", "")) && kind.equals(store.getString("kind", "match")), staleChallenge = sameMatch && !kind.equals("challenge") && store.getLong("lifetime", 0) != 3600, activeMatch = sameMatch && !staleChallenge && !store.getBoolean("dismissed", false) && store.getLong("expires", 0) > System.currentTimeMillis() / 1000;
        // Without start, an inactive activity is never revived; if it is the same match, its
        // session is unregistered with the call's token and the notification removed.
        if (!start && !activeMatch) { if (sameMatch) { unregister(store.getString("session", ""), call.getString("token", ""), eventId); dismiss(context, eventId); } call.resolve(); return; }
        // A new session: challenges live for 28740 seconds, everything else for an hour.
        if (!activeMatch) { store.edit().clear().putString("session", UUID.randomUUID().toString()).putLong("lifetime", kind.equals("challenge") ? 28740L : 3600L).putLong("expires", System.currentTimeMillis() / 1000 + (kind.equals("challenge") ? 28740 : 3600)).apply(); registrations.remove(eventId); }
        // Every sync that reaches this point replaces the stored bearer token.
        auth = call.getString("token", "");
        // updatedAt becomes the baseline timestamp that receive compares pushes against.
        store.edit().putString("owner", owner).putString("match", matchId).putString("kind", kind).putBoolean("dismissed", false).putString("content", content.toString()).putLong("timestamp", content.optLong("updatedAt")).apply();
        // Indexed so end can find this event later.
        if (!eventId.isEmpty()) events(context).edit().putBoolean(eventId, true).apply();
        // Avatars are stored before show so opponentIcon can read them in the same pass.
        storeAvatars(store, content, call.getArray("avatarImages")); show(context, content);
        // Reaching here with a positive value means the snooze has run out, so its entry is
        // dropped.
        if (snoozedUntil > 0) snoozes(context).edit().remove(snoozeKey(owner, eventId)).apply();
        long now = System.currentTimeMillis();
        // The server registration is refreshed at most every two minutes.
        if (now - registrations.getOrDefault(eventId, 0L) > 120000L) {
            // Values are captured now because the token callback runs later on the main thread; an
            // event never registered reads as 0 and always passes the two-minute check.
            String bearer = auth, session = store.getString("session", ""); JSObject labels = call.getObject("labels", new JSObject()); long expires = store.getLong("expires", 0);
            // The FCM token is fetched asynchronously and handed with these values to
            // MatchActivityStringCallback.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(TaskExecutors.MAIN_THREAD, new MatchActivityStringCallback(this, session, matchId, kind, labels, expires, bearer, eventId));
        }
        // Resolves without waiting for the token or the registration post.
        call.resolve();
    }
    /**
     * The time is recorded only when post returns true, so a failed registration is tried again on
     * the next sync instead of waiting two minutes; exceptions are dropped.
     */
    private void queueSync(String sessionId, String matchId, String kind, JSObject labels, long expiresAt, String token, String eventId, String fcm) { network.execute(() -> { try { if (post(token, new JSONObject().put("platform", "android").put("fcmToken", fcm).put("sessionId", sessionId).put("matchId", matchId).put("kind", kind).put("labels", labels).put("expiresAt", expiresAt))) registrations.put(eventId, System.currentTimeMillis()); } catch (Exception ignored) {} }); }
    /**
     * Nothing happens without both a session id and a bearer token.
     */
    private void unregister(String sessionId, String token, String eventId) { if (sessionId.isEmpty() || token.isEmpty()) return; FirebaseMessaging.getInstance().getToken().addOnSuccessListener(TaskExecutors.MAIN_THREAD, new MatchBrowserCallback(this, token, eventId, sessionId)); }
    /**
     * Runs on the same single thread as the registration posts, so it follows any that are already
     * queued.
     */
    private void queueUnregister(String token, String eventId, String fcm, String sessionId) { network.execute(new DelegatedCallRunnable(token, fcm, sessionId, eventId)); }
    /**
     * Static entry point that forwards to queueSync with its arguments reordered.
     */
    static void syncAsync(long expiresAt, ATSAMatchActivityPlugin plugin, JSObject labels, String sessionId, String matchId, String kind, String token, String eventId, String fcm) { plugin.queueSync(sessionId, matchId, kind, labels, expiresAt, token, eventId, fcm); }
    static void unregisterAsync(ATSAMatchActivityPlugin plugin, String token, String eventId, String sessionId, String fcm) { plugin.queueUnregister(token, eventId, fcm, sessionId); }
    /**
     * Static access to the private endSession.
     */
    static void postEndSession(String token, String fcmToken, String sessionId, String matchId) { endSession(token, fcmToken, sessionId, matchId); }

    /**
     * Ignored unless the session id matches the stored one and the slot is not dismissed; a
     * missing dismissed flag counts as dismissed. With a stored timestamp of 100, a push at 100 is
     * taken only if ended. The accepted timestamp is saved before the ended or expiry check, so a
     * later push at the same time cannot reopen the activity. Content for another match id or kind
     * is dropped, and any parse error ends handling silently.
     */
    public static void receive(Context context, String raw) { try { JSONObject message = new JSONObject(raw); String eventId = message.optString("eventId"); SharedPreferences store = prefs(context, eventId); if (!message.optString("sessionId").equals(store.getString("session", "")) || store.getBoolean("dismissed", true)) return; long timestamp = message.optLong("timestamp"); if (!acceptActivityPush(timestamp, store.getLong("timestamp", 0), message.optBoolean("ended"))) return; store.edit().putLong("timestamp", timestamp).apply(); if (message.optBoolean("ended") || store.getLong("expires", 0) <= System.currentTimeMillis() / 1000) { dismiss(context, eventId); return; } JSONObject content = message.getJSONObject("content"); if (!content.optString("matchId").equals(store.getString("match", "")) || !content.optString("kind", "match").equals(store.getString("kind", "match"))) return; store.edit().putString("content", content.toString()).apply(); show(context, content); } catch (Exception ignored) {} }

    public static void show(Context context, JSONObject content) {
        // Without a NotificationManager nothing is shown.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The channel is built through ChannelHelper and registered on every show;
        // createNotificationChannel on an existing id keeps the user's channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { NotificationChannel channel = ChannelHelper.createChannel(); ChannelHelper.configure(channel); ChannelHelper.register(channel); manager.createNotificationChannel(channel); }
        boolean challenge = content.optString("kind").equals("challenge");
        boolean tournament = content.optString("kind").equals("tournament");
        // Same slot rule as sync: tournaments by their id, everything else the shared slot.
        String eventId = tournament ? content.optString("matchId") : "";
        // Checked here as well because receive also calls show; a snoozed tournament is removed
        // instead of shown.
        if (tournament && snoozes(context).getLong(snoozeKey(prefs(context, eventId).getString("owner", ""), eventId), 0) > System.currentTimeMillis()) { dismiss(context, eventId); return; }
        // The host picks the screen by kind, and the id is URI-encoded so it survives as a query
        // value.
        Uri data = Uri.parse("com.example.twopen_app://" + (tournament ? "tournament-activity?event=" : challenge ? "challenge-activity?room=" : "match-activity?match=") + Uri.encode(content.optString("matchId")));
        // SINGLE_TOP with CLEAR_TOP routes the link to an existing MainActivity rather than
        // stacking a new one.
        PendingIntent open = PendingIntent.getActivity(context, ID, new Intent(Intent.ACTION_VIEW, data, context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Both broadcasts share ID as request code, so their different data URIs keep them and
        // each event's intents apart. hide carries the session id so the receiver can ignore a tap
        // from an older session.
        PendingIntent delete = PendingIntent.getBroadcast(context, ID, new Intent(context, DismissReceiver.class).setData(Uri.parse("atsa-stop://activity/" + eventId)).putExtra("eventId", eventId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), hide = PendingIntent.getBroadcast(context, ID, new Intent(context, DismissReceiver.class).setData(Uri.parse("atsa-hide-today://activity/" + eventId)).putExtra("eventId", eventId).putExtra("hideToday", true).putExtra("sessionId", prefs(context, eventId).getString("session", "")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification times out at the earliest of stale content, session expiry and forecast expiry.
        long nowSeconds = System.currentTimeMillis() / 1000, timeout = Math.min(content.optLong("updatedAt") + 300 - nowSeconds, prefs(context, eventId).getLong("expires", 0) - nowSeconds) * 1000;
        // Only tournaments read a forecast.
        JSONObject forecast = tournament ? content.optJSONObject("forecast") : null;
        // Only a forecast still in the future shortens the timeout. With updatedAt 100 s ago,
        // expiry in 3000 s and a forecast ending in 60 s, the timeout drops from 200000 ms to
        // 60000 ms.
        if (forecast != null && forecast.optLong("expiresAt") > nowSeconds) timeout = Math.min(timeout, (forecast.optLong("expiresAt") - nowSeconds) * 1000);
        // Stale or expired content is removed rather than posted, since a non-positive timeout
        // would not hide it.
        if (timeout <= 0) { dismiss(context, eventId); return; }
        String table = content.optString("table"), opponent = content.optString("opponent"), discipline = content.optString("discipline"), round = content.optString("round"), italic = content.optString("opponentLabel");
        // Tournaments title with the opponent field; matches and challenges with table and status.
        String title = tournament ? opponent : table + " · " + content.optString("statusLabel");
        String status = content.optString("statusLabel");
        // Discipline alone, or discipline and round joined by " · " when a round is given.
        String base = discipline; if (!round.isEmpty()) base += " · " + round;
        String collapsed = opponent;
        String body = base + "\n" + opponent;
        // Tournaments list the results label, at most two result lines and moreResults, then the
        // status; this text is used only when tournamentBody finds no forecast and no result rows.
        // Plain matches with opponent names show base, the optional label and at most two names.
        // Otherwise the body stays base plus opponent.
        if (tournament) { JSONArray lines = content.optJSONArray("resultLines"); body = base; if (lines != null && lines.length() > 0) { body += "\n" + content.optString("resultsLabel"); for (int index = 0; index < Math.min(2, lines.length()); index++) body += "\n" + lines.optString(index); if (!content.optString("moreResults").isEmpty()) body += "\n" + content.optString("moreResults"); } body += "\n" + status; } else if (!challenge && content.optJSONArray("opponentNames") != null && content.optJSONArray("opponentNames").length() > 0) { body = base; if (!italic.isEmpty()) body += "\n" + italic; for (int index = 0; index < Math.min(2, content.optJSONArray("opponentNames").length()); index++) body += "\n" + content.optJSONArray("opponentNames").optString(index); }
        // The small icon uses the alpha variant, which is white with the details cut out; the
        // large icon uses the coloured badge unless opponent avatars exist.
        SharedPreferences icons = prefs(context, eventId); Bitmap avatarIcon = opponentIcon(icons, content); Bitmap avatar = challenge ? challengeBadge(true) : configuredTableBadge(content, true);
        // A tournament with a forecast shows timing while the forecast is live and expiredText
        // after; one without shows the status.
        String contentText = tournament ? (forecast != null ? forecast.optString(forecast.optLong("expiresAt") > nowSeconds ? "timing" : "expiredText") : status) : collapsed;
        // Ongoing and alert-once, so updates replace the notification silently and it cannot be
        // swiped by default.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(IconCompat.createWithBitmap(avatar)).setLargeIcon(challenge ? challengeBadge(false) : (avatarIcon != null ? avatarIcon : configuredTableBadge(content, false))).setColor(challenge ? Color.rgb(167, 139, 250) : activityColor(content)).setContentTitle(title).setContentText(contentText).setStyle(new NotificationCompat.BigTextStyle().bigText(tournament ? tournamentBody(context, content, base, body) : body)).setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).setAutoCancel(false).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setContentIntent(open).setDeleteIntent(delete);
        builder.setTimeoutAfter(timeout);
        String actionLabel = content.optString("actionLabel");
        // The first action opens the same deep link as tapping the notification.
        builder.addAction(0, actionLabel, open);
        String hideToday = content.optString("hideTodayLabel"), releaseLabel = content.optString("unpinLabel");
        // Tournaments with a hide-today label get the snooze action; everyone else gets the
        // release action, which fires the delete broadcast.
        builder.addAction(0, tournament && !hideToday.isEmpty() ? hideToday : releaseLabel, tournament && !hideToday.isEmpty() ? hide : delete);
        // Extra key read by the platform when promoting ongoing notifications.
        builder.getExtras().putBoolean("android.requestPromotedOngoing", true);
        String compact = content.optString("compact");
        // Only plain matches get a short critical text, "T" plus the compact value, so compact "7"
        // shows "T7". Below API 36 the same value is also put into the extras directly.
        if (!challenge && !tournament && !compact.isEmpty() && !compact.equals("ATSA")) { String critical = "T" + compact; builder.setShortCriticalText(critical); if (Build.VERSION.SDK_INT < 36) builder.getExtras().putString("android.shortCriticalText", critical); }
        // Tournaments post under their event id as tag so several can coexist with the shared
        // slot; a SecurityException drops the update.
        try { if (eventId.isEmpty()) manager.notify(ID, builder.build()); else manager.notify(eventId, ID, builder.build()); } catch (SecurityException ignored) {}
    }
    /**
     * The dismissed flag makes receive ignore further pushes and makes sync treat the slot as
     * inactive.
     */
    public static void dismiss(Context context, String eventId) { prefs(context, eventId).edit().putBoolean("dismissed", true).apply(); NotificationManager manager = context.getSystemService(NotificationManager.class); if (manager != null) { if (eventId.isEmpty()) manager.cancel(ID); else manager.cancel(eventId, ID); } }
    public static String getAuth(ATSAMatchActivityPlugin plugin) {
        // Read by DismissReceiver, which has no instance of its own.
        return plugin.auth;
    }

    public static void unregisterFor(ATSAMatchActivityPlugin plugin, String sessionId, String auth, String eventId) {
        // Static bridge to the private unregister for DismissReceiver.
        plugin.unregister(sessionId, auth, eventId);
    }

    public static WeakReference<ATSAMatchActivityPlugin> getCurrent() {
        // May hold null if no plugin has loaded or it was collected.
        return current;
    }

    public static class DismissReceiver extends BroadcastReceiver {
        /**
         * Hide-today applies only to a tournament whose stored session matches the one in the
         * intent and which has a non-empty owner; any mismatch returns before dismissing. The
         * snooze runs until the next local midnight and is written with commit so it is on disk
         * before the receiver returns. dismiss leaves the session in place, so it can still be
         * read to unregister when the plugin is alive.
         */
        @Override public void onReceive(Context context, Intent intent) { String eventId = intent.getStringExtra("eventId"); if (eventId == null) eventId = ""; if (intent.getBooleanExtra("hideToday", false)) { SharedPreferences store = prefs(context, eventId); if (eventId.isEmpty() || !store.getString("session", "").equals(intent.getStringExtra("sessionId"))) return; String owner = store.getString("owner", ""); if (owner.isEmpty()) return; snoozes(context).edit().putLong(snoozeKey(owner, eventId), tomorrowMillis()).commit(); } dismiss(context, eventId); ATSAMatchActivityPlugin plugin = getCurrent().get(); if (plugin != null) unregisterFor(plugin, prefs(context, eventId).getString("session", ""), getAuth(plugin), eventId); }
    }

    /**
     * At most two avatars, each only as a JPEG data URL of at most 65536 characters. The stored
     * ref is the photo name, and the value is the Base64 part after the prefix. Entries that fail
     * the check leave any previous values untouched.
     */
    public static void storeAvatars(SharedPreferences store, JSONObject content, JSONArray images) { JSONArray names = content.optJSONArray("opponentPhotos"); if (images == null || names == null) return; SharedPreferences.Editor editor = store.edit(); for (int index = 0; index < Math.min(2, names.length()); index++) { String image = images.optString(index, ""); if (image.startsWith("data:image/jpeg;base64,") && image.length() <= 65536) editor.putString("avatarRef" + index, names.optString(index)).putString("avatar" + index, image.substring("data:image/jpeg;base64,".length())); } editor.apply(); }
    /**
     * The stored ref must equal the current photo name, so an image from another opponent is never
     * reused. Bounds are decoded first, and an image that is undecodable or wider or taller than
     * 320 px yields null before the full decode.
     */
    public static Bitmap avatar(SharedPreferences store, JSONObject content, int index) { JSONArray names = content.optJSONArray("opponentPhotos"); if (names == null || index >= names.length() || !names.optString(index).equals(store.getString("avatarRef" + index, null))) return null; try { byte[] bytes = Base64.decode(store.getString("avatar" + index, ""), Base64.DEFAULT); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); return bounds.outWidth <= 0 || bounds.outWidth > 320 || bounds.outHeight <= 0 || bounds.outHeight > 320 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length); } catch (Exception ignored) { return null; } }
    /**
     * Only plain matches get avatar icons. One avatar fills the 128 px square. Two are 88 px each,
     * the first at the top left and the second at the bottom right, drawn in reverse so the first
     * lies on top with a dark ring. Each source is centre-cropped to a square, and team backdrops
     * use rounded squares with a radius of 0.26 of the size instead of circles.
     */
    public static Bitmap opponentIcon(SharedPreferences store, JSONObject content) { if (content.optString("kind").equals("tournament") || content.optString("kind").equals("challenge")) return null; ArrayList<Bitmap> avatars = new ArrayList<>(); for (int index = 0; index < 2; index++) { Bitmap avatar = avatar(store, content, index); if (avatar != null) avatars.add(avatar); } if (avatars.isEmpty()) return null; boolean team = content.optString("backdrop").equals("team"); int size = avatars.size() > 1 ? 88 : 128; Bitmap icon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(icon); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); for (int index = avatars.size() - 1; index >= 0; index--) { float left = avatars.size() > 1 ? (index == 0 ? 0 : 128 - size) : 0, top = avatars.size() > 1 ? (index == 0 ? 0 : 128 - size) : 0; RectF rect = new RectF(left, top, left + size, top + size); Path clip = new Path(); if (team) clip.addRoundRect(rect, size * 0.26f, size * 0.26f, Path.Direction.CW); else clip.addOval(rect, Path.Direction.CW); canvas.save(); canvas.clipPath(clip); Bitmap source = avatars.get(index); int crop = Math.min(source.getWidth(), source.getHeight()); canvas.drawBitmap(source, new Rect((source.getWidth() - crop) / 2, (source.getHeight() - crop) / 2, (source.getWidth() + crop) / 2, (source.getHeight() + crop) / 2), rect, paint); canvas.restore(); if (avatars.size() > 1) { Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(5); ring.setColor(Color.rgb(43, 42, 47)); canvas.drawPath(clip, ring); } } return icon; }
    /**
     * Same size, parse and version rules as cardStyle, read from the iconStyle field.
     */
    public static JSONObject iconStyle(JSONObject content) { String value = content.optString("iconStyle", ""); if (value.length() > 768) return new JSONObject(); try { JSONObject style = new JSONObject(value); Object version = style.opt("version"); return version instanceof Number number && number.doubleValue() == 1 ? style : new JSONObject(); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * Only an exact "#RRGGBB" string is used; any other form or type returns the fallback.
     */
    public static int styleColor(JSONObject style, String key, int fallback) { Object value = style.opt(key); return value instanceof String string && string.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(string) : fallback; }
    /**
     * Non-numbers, NaN and infinities return the fallback, and numbers are clamped, so a stroke of
     * 12 with a maximum of 10 gives 10.
     */
    public static float styleNumber(JSONObject style, String key, float fallback, float min, float max) { Object value = style.opt(key); return value instanceof Number number && Double.isFinite(number.doubleValue()) ? (float) Math.min(max, Math.max(min, number.doubleValue())) : fallback; }
    public static boolean styleFlag(JSONObject style, String key, boolean fallback) { Object value = style.opt(key); return value instanceof Boolean bool ? bool : fallback; }
    /**
     * Without an icon style colour, tournaments are red and everything else yellow.
     */
    public static int activityColor(JSONObject content) { JSONObject style = iconStyle(content); return styleColor(style, "color", content.optString("kind").equals("tournament") ? Color.rgb(239, 68, 68) : Color.rgb(250, 204, 21)); }
    /**
     * The body is filled when fill is "solid" or, when fill is not "outline", for non-tournaments.
     * Rods sit at y 24, 56 and 88 with clamped insets. On a filled body the details use the ink
     * colour, and in the alpha variant CLEAR cuts them out so the small icon shows holes. The
     * marker starts at 67 px and shrinks to fit 70 px, so text measuring 100 px is redrawn at
     * about 46.9 px, centred vertically on y 56.
     */
    public static Bitmap configuredTableBadge(JSONObject content, boolean alpha) { boolean tournament = content.optString("kind").equals("tournament"); JSONObject style = iconStyle(content); String fill = style.optString("fill"); boolean fillShape = fill.equals("solid") || (!fill.equals("outline") && !tournament); Bitmap icon = Bitmap.createBitmap(128, 112, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(icon); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); int accent = alpha ? Color.WHITE : activityColor(content), ink = styleColor(style, "ink", Color.rgb(9, 9, 11)); paint.setColor(accent); paint.setStrokeWidth(styleNumber(style, "stroke", 6, 4, 10)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(fillShape ? Paint.Style.FILL : Paint.Style.STROKE); float corner = styleNumber(style, "corner", 10, 0, 16); canvas.drawRoundRect(new RectF(24, 4, 104, 108), corner, corner, paint); paint.setStyle(Paint.Style.STROKE); for (int row = 0; row < 3; row++) { float inset = row == 1 ? styleNumber(style, "middleInset", tournament ? 14 : 0, 0, 20) : styleNumber(style, "rodInset", tournament ? 4 : 0, 0, 12); canvas.drawLine(inset, row * 32 + 24, 24, row * 32 + 24, paint); canvas.drawLine(104, row * 32 + 24, 128 - inset, row * 32 + 24, paint); } if (fillShape) { paint.setColor(ink); if (alpha) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); } if (styleFlag(style, "centerLine", tournament)) canvas.drawLine(24, 56, 104, 56, paint); if (styleFlag(style, "centerCircle", tournament)) canvas.drawCircle(64, 56, 12, paint); if (styleFlag(style, "goals", tournament)) for (int y : new int[] { 4, 108 }) { int goal = y == 4 ? 24 : 88; Path mouth = new Path(); mouth.moveTo(48, y); mouth.lineTo(48, goal); mouth.lineTo(80, goal); mouth.lineTo(80, y); canvas.drawPath(mouth, paint); } if (!tournament) { String marker = content.optString("compact"); if (marker.isEmpty() || marker.equals("ATSA")) marker = "–"; paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); paint.setTextSize(67); if (paint.measureText(marker) > 70) paint.setTextSize(67 * 70 / paint.measureText(marker)); paint.setTextAlign(Paint.Align.CENTER); Paint.FontMetrics metrics = paint.getFontMetrics(); canvas.drawText(marker, 64, 56 - (metrics.ascent + metrics.descent) / 2, paint); } return icon; }
    /**
     * The same rod layout as the table badge, drawn in fixed sizes. The crossed shapes are drawn
     * on a grid stretched 3 times horizontally and 100/30 vertically from (28, 16), and the second
     * pass mirrors the first about x 12 by translating 24 and flipping.
     */
    public static Bitmap challengeBadge(boolean alpha) { Bitmap icon = Bitmap.createBitmap(128, 112, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(icon); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(alpha ? Color.WHITE : Color.rgb(167, 139, 250)); canvas.drawRoundRect(new RectF(24, 4, 104, 108), 10, 10, paint); for (int row = 0; row < 3; row++) { float inset = row == 1 ? 12 : 0; canvas.drawRoundRect(new RectF(inset, row * 32 + 20, 128 - inset, row * 32 + 28), 4, 4, paint); } paint.setColor(Color.rgb(9, 9, 11)); if (alpha) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); canvas.translate(28, 16); canvas.scale(3, 100F / 30); for (int mirrored : new int[] { 0, 1 }) { canvas.save(); if (mirrored == 1) { canvas.translate(24, 0); canvas.scale(-1, 1); } Path path = new Path(); path.moveTo(17, 3); path.lineTo(21, 3); path.lineTo(21, 7); path.lineTo(10, 18); path.lineTo(6, 14); path.close(); path.moveTo(4, 12); path.lineTo(12, 20); path.lineTo(10, 22); path.lineTo(7, 19); path.lineTo(4, 22); path.lineTo(2, 20); path.lineTo(5, 17); path.lineTo(2, 14); path.close(); canvas.drawPath(path, paint); canvas.restore(); } return icon; }

}
