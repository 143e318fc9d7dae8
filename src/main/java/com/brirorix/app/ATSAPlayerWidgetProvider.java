/*
 * Draws a home-screen widget from a JSON snapshot kept in one cached file, and schedules when it
 * should next be redrawn. write stores the snapshot and read loads it, both under LOCK. render
 * checks that the payload is still fresh for the stored owner and locale and picks the latest
 * timeline event that is already due. It then draws either a bitmap scene from
 * ATSAPlayerWidgetScene or the text layouts. refreshAll redraws every placed widget and re-arms a
 * single alarm whose broadcast returns through onReceive, so timeline steps and expiry redraw the
 * widget, while setTap points each widget at MainActivity with a URI built by destination.
 */
package com.brirorix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATSAPlayerWidgetProvider extends AppWidgetProvider {
  /**
   * The alarm broadcast carries this action, and onReceive refreshes only when it sees it.
   */
  private static final String TIMELINE_ACTION = "com.brirorix.app.PLAYER_WIDGET_TIMELINE";
  /**
   * Guards the snapshot file so that a read and a write in this process never overlap.
   */
  static final Object LOCK = new Object();

  /**
   * When the event is null or the account fails the pattern, the bare scheme and authority URI is
   * returned. Query parameters are added only for a matching id and one of three kinds: kind
   * "live", id "m_12", account "u1" gives kind=live&id=m_12&owner=u1, while kind "team" gives the
   * bare URI.
   */
  public static Uri destination(JSONObject event, String account) {
    Uri.Builder builder = new Uri.Builder().scheme("com.wellalio.twopen_app").authority("player-widget");
    if ( event == null || !account.matches("[a-zA-Z0-9_-]{1,100}") ) return builder.build();
    String kind = event.optString("kind"), id = event.optString("id");
    if ( id.matches("[a-zA-Z0-9_-]{1,100}") && (kind.equals("player") || kind.equals("live") || kind.equals("tournament")) ) {
      builder.appendQueryParameter("kind", kind).appendQueryParameter("id", id).appendQueryParameter("owner", account);
    }
    return builder.build();
  }

  /**
   * Each call builds a new AtomicFile, but all of them point at the same cache path.
   */
  public static AtomicFile file(Context context) { return new AtomicFile(new File(context.getCacheDir(), "atsa-player-widget.json")); }

  /**
   * A label from the snapshot's labels object wins; otherwise a string resource named from the
   * lower-cased key is used, so "widgetName" looks up player_widget_widgetname, and "ATSA" is
   * returned when no such resource exists.
   */
  public static String label(Context context, JSONObject widget, String key) {
    String value = widget.optJSONObject("labels") == null ? "" : widget.optJSONObject("labels").optString(key);
    if ( !value.isEmpty() ) return value;
    int id = context.getResources().getIdentifier("player_widget_" + key.toLowerCase(Locale.ROOT), "string", context.getPackageName());
    return id == 0 ? "ATSA" : context.getString(id);
  }

  public static JSONObject read(Context context) {
    try {
      // A missing file, an unreadable file, invalid JSON or 131072 bytes or more all yield an
      // empty object, which callers treat as no data.
      synchronized (LOCK) { byte[] bytes = file(context).readFully(); return bytes.length < 131072 ? new JSONObject(new String(bytes, StandardCharsets.UTF_8)) : new JSONObject(); }
    } catch (Exception error) { return new JSONObject(); }
  }

  public static void refreshAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, ATSAPlayerWidgetProvider.class));
    for ( int id : ids ) render(context, manager, id);
    // The alarm is kept only while at least one widget is placed.
    scheduleTimeline(context, ids.length > 0);
  }

  public static void render(Context context, AppWidgetManager manager, int id) {
    JSONObject widget = read(context), payload = widget.optJSONObject("payload");
    String account = widget.optString("owner"), locale = widget.optString("locale", Locale.getDefault().toLanguageTag());
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(Locale.forLanguageTag(locale));
    // Resource labels follow the snapshot's locale through this context rather than the device
    // locale.
    Context localized = context.createConfigurationContext(configuration);
    long now = System.currentTimeMillis() / 1000L;
    // Times are in seconds. A payload counts as fresh when it is version 1, its owner is non-empty
    // and matches, its locale matches, updatedAt is at most 60 s ahead of now, and expiresAt is
    // still in the future.
    boolean fresh = payload != null && payload.optInt("version") == 1 && !account.isEmpty() && account.equals(payload.optString("owner"))
      && locale.equals(payload.optString("locale")) && payload.optLong("updatedAt") <= now + 60 && payload.optLong("expiresAt") > now;
    JSONObject profile = fresh ? payload.optJSONObject("profile") : null;
    JSONArray timeline = fresh ? payload.optJSONArray("timeline") : null;
    // Each due item overrides the one before it, so the last due item in array order wins rather
    // than the largest "at": with items at 100 then 50 and now 120, the second item is shown. If
    // no item is due, the payload's own profile stays.
    if ( timeline != null ) for ( int index = 0; index < timeline.length(); index++ ) {
      JSONObject item = timeline.optJSONObject(index);
      if ( item != null && item.optLong("at") <= now ) profile = item.optJSONObject("event");
    }
    Bundle options = manager.getAppWidgetOptions(id);
    // A minimum width of 250 or more makes the widget medium and a minimum height of 230 or more
    // makes it large; large wins when both hold.
    boolean medium = options.getInt("appWidgetMinWidth", 150) >= 250, large = options.getInt("appWidgetMinHeight", 100) >= 230;
    // When the payload is stale, profile is null, scene returns null, and the text layout below is
    // used.
    JSONObject scene = ATSAPlayerWidgetScene.scene(payload == null ? null : payload.optJSONObject("presentation"), profile, large ? "large" : (medium ? "medium" : "small"));
    if ( scene != null ) {
      float scale = Math.min(2, localized.getResources().getDisplayMetrics().density);
      // Width is clamped to 130–600 and height to 150–600, then multiplied by density capped at 2;
      // for example, width 300 at density 3 gives 600 px.
      int width = Math.round(Math.max(130, Math.min(600, options.getInt("appWidgetMinWidth", 150))) * scale), height = Math.round(Math.max(150, Math.min(600, options.getInt("appWidgetMinHeight", 170))) * scale);
      RemoteViews views = new RemoteViews(localized.getPackageName(), R.layout.player_widget_scene);
      views.setImageViewBitmap(R.id.widget_scene, ATSAPlayerWidgetScene.render(scene, profile, payload.optJSONObject("presentation").optJSONObject("images"), width, height));
      views.setContentDescription(R.id.widget_scene, ATSAPlayerWidgetScene.description(scene, profile));
      setTap(context, views, id, profile, account);
      manager.updateAppWidget(id, views);
      return;
    }
    // Only medium-but-not-large widgets use the medium layout; small and large widgets share
    // player_widget.
    RemoteViews views = new RemoteViews(localized.getPackageName(), medium && !large ? R.layout.player_widget_medium : R.layout.player_widget);
    views.setInt(R.id.widget_title, "setMaxLines", large || medium ? 2 : 1);
    views.setInt(R.id.widget_note, "setMaxLines", large || medium ? 2 : 1);
    views.setTextViewTextSize(R.id.widget_value, TypedValue.COMPLEX_UNIT_SP, large ? 25 : (medium ? 20 : 18));
    int accent = Color.parseColor(profile != null && profile.optString("color").equals("rose") ? "#f43f5e" : "#fbbf24");
    views.setTextColor(R.id.widget_value, accent);
    views.setTextColor(R.id.widget_eyebrow, accent);
    views.setTextViewText(R.id.widget_eyebrow, profile == null ? label(localized, widget, "widgetName") : profile.optString("eyebrow"));
    views.setTextViewText(R.id.widget_title, profile == null ? label(localized, widget, "widgetName") : profile.optString("title"));
    // With no profile, the value shows the "empty" label when there is no payload at all and the
    // "expired" label otherwise.
    views.setTextViewText(R.id.widget_value, profile == null ? label(localized, widget, payload == null ? "empty" : "expired") : profile.optString("value"));
    views.setTextViewText(R.id.widget_secondary, profile == null ? "" : profile.optString("secondary"));
    views.setTextViewText(R.id.widget_note, profile == null ? "" : profile.optString("note"));
    views.setTextViewText(R.id.widget_caption, profile == null ? "" : profile.optString("caption"));
    views.setViewVisibility(R.id.widget_caption, large || medium ? android.view.View.VISIBLE : android.view.View.GONE);
    JSONArray telemetry = profile == null ? null : profile.optJSONArray("rows");
    int[] rows = { R.id.widget_row_0, R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3 };
    // Large shows four rows, medium two and small none; any row past the end of the telemetry
    // array is hidden and blanked.
    int visibleRows = large ? 4 : (medium ? 2 : 0);
    for ( int index = 0; index < 4; index++ ) {
      boolean visible = telemetry != null && index < telemetry.length() && index < visibleRows;
      views.setViewVisibility(rows[index], visible ? android.view.View.VISIBLE : android.view.View.GONE);
      views.setTextViewText(rows[index], visible ? telemetry.optString(index) : "");
    }
    setTap(context, views, id, profile, account);
    manager.updateAppWidget(id, views);
  }

  private static void scheduleTimeline(Context context, boolean enabled) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if ( alarms == null ) return;
    PendingIntent sender = timelineIntent(context);
    // Cancelling first leaves at most one pending alarm, and disabling the widget clears it.
    alarms.cancel(sender);
    if ( !enabled ) return;
    JSONObject widget = read(context), payload = widget.optJSONObject("payload");
    // next starts at expiresAt, so the widget is redrawn at expiry at the latest.
    long now = System.currentTimeMillis() / 1000L, next = payload == null ? 0 : payload.optLong("expiresAt");
    // This repeats render's freshness test; a stale payload arms no alarm.
    if ( payload != null && payload.optInt("version") == 1 && !widget.optString("owner").isEmpty()
      && widget.optString("owner").equals(payload.optString("owner")) && widget.optString("locale").equals(payload.optString("locale"))
      && payload.optLong("updatedAt") <= now + 60 && payload.optLong("expiresAt") > now ) {
      JSONArray timeline = payload.optJSONArray("timeline");
      for ( int i = 0; timeline != null && i < timeline.length(); i++ ) {
        long at = timeline.optJSONObject(i) == null ? 0 : timeline.optJSONObject(i).optLong("at");
        // The earliest future timeline time before expiry wins: with expiresAt 1000, items at 400
        // and 700, and now 300, the alarm fires at 400.
        if ( at > now && at < next ) next = at;
      }
      // The alarm uses the non-wakeup wall clock, and seconds are converted to milliseconds here.
      alarms.setAndAllowWhileIdle(AlarmManager.RTC, next * 1000L, sender);
    }
  }

  public static void setTap(Context context, RemoteViews views, int id, JSONObject event, String account) {
    Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(destination(event, account));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Using the widget id as the request code keeps each widget's tap intent separate.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
  }

  private static PendingIntent timelineIntent(Context context) {
    // A fixed request code makes the cancel in scheduleTimeline match the same PendingIntent each
    // time.
    return PendingIntent.getBroadcast(context, 7302, new Intent(context, ATSAPlayerWidgetProvider.class).setAction(TIMELINE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) { refreshAll(context); }
  @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) { render(context, manager, id); }
  @Override public void onDisabled(Context context) { scheduleTimeline(context, false); }
  /**
   * super runs first so that the standard widget callbacks still dispatch.
   */
  @Override public void onReceive(Context context, Intent intent) { super.onReceive(context, intent); if ( TIMELINE_ACTION.equals(intent.getAction()) ) refreshAll(context); }

  /**
   * The size limit matches the one read enforces. On a failed write, failWrite leaves the previous
   * file in place and the error is rethrown.
   */
  public static void write(Context context, JSONObject payload) throws Exception {
    synchronized (LOCK) {
      byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
      if ( bytes.length >= 131072 ) throw new IllegalArgumentException("Widget snapshot too large");
      AtomicFile atomic = file(context); FileOutputStream stream = atomic.startWrite();
      try { stream.write(bytes); atomic.finishWrite(stream); } catch (Exception error) { atomic.failWrite(stream); throw error; }
    }
  }
}
