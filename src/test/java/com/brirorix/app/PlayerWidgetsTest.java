/*
 * Robolectric tests that drive the ATSAPlayerWidgets plugin through AppTest's call helper and read
 * the home-screen widgets it draws. Each test starts the app and configures owner p1 and locale
 * en. It places widgets with chosen minimum sizes through the shadow AppWidgetManager, then sends
 * snapshots with "sync" and checks the visible text, the rendered scene bitmap, the tap intent and
 * the alarm that redraws from a timeline.
 */
package com.brirorix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class PlayerWidgetsTest extends AppTest {
    private ShadowAppWidgetManager widgets;
    /**
     * Whole seconds, taken once for each test instance, because snapshot times are in seconds.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void startApp() throws Exception {
        start();
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // This must run before any sync, because a snapshot whose owner or locale differs from
        // these values is rejected; widgetName becomes the placeholder title.
        call("ATSAPlayerWidgets", "configure", "{\"owner\":\"p1\",\"locale\":\"en\",\"labels\":{\"widgetName\":\"Player\"}}");
    }

    /**
     * The minimum width and height in dp select the size bucket; the tests use 150x100 as small,
     * 260x100 as medium and 260x240 as large.
     */
    private int place(int minWidth, int minHeight) {
        int id = widgets.createWidget(ATSAPlayerWidgetProvider.class, R.layout.player_widget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        AppWidgetManager.getInstance(activity).updateAppWidgetOptions(id, options);
        return id;
    }

    /**
     * A hidden view gives null, not its stale text, so a row that is hidden can be told apart from
     * one that is empty.
     */
    private String text(int widget, int view) {
        TextView text = widgets.getViewFor(widget).findViewById(view);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * extra is inserted right after expiresAt, so it must start with a comma. The owner appears
     * both inside and outside the payload, and the profile has five rows, r0 to r4.
     */
    static String snapshot(String owner, String locale, long updatedAt, long expiresAt, String extra) {
        return "{\"payload\":{\"version\":1,\"owner\":\"" + owner + "\",\"locale\":\"" + locale + "\",\"updatedAt\":" + updatedAt + ",\"expiresAt\":" + expiresAt + extra
            + ",\"profile\":{\"id\":\"p1\",\"kind\":\"player\",\"eyebrow\":\"Ranking\",\"title\":\"Ann Lee\",\"value\":\"#12\",\"rows\":[\"r0\",\"r1\",\"r2\",\"r3\",\"r4\"]}},\"owner\":\"" + owner + "\"}";
    }

    @Test
    public void capabilitiesAndPin() throws Exception {
        assertTrue(call("ATSAPlayerWidgets", "capabilities", "{}").getResult().getBoolean("forecastTimeline"));
        widgets.setRequestPinAppWidgetSupported(true);
        assertTrue(call("ATSAPlayerWidgets", "pin", "{}").getResult().getBoolean("supported"));
        widgets.setRequestPinAppWidgetSupported(false);
        assertFalse(call("ATSAPlayerWidgets", "pin", "{}").getResult().getBoolean("supported"));
    }

    @Test
    public void syncShowsTheProfileBySizeAndClearExpiresIt() throws Exception {
        // Before any sync, each widget shows the load prompt.
        int small = place(150, 100), medium = place(260, 100), large = place(260, 240);
        assertEquals("Open ATSA to load your player card", text(small, R.id.widget_value));
        assertNull(call("ATSAPlayerWidgets", "sync", snapshot("p1", "en", now, now + 3600, "")).getErrorMessage());
        assertEquals("Ranking", text(small, R.id.widget_eyebrow));
        assertEquals("Ann Lee", text(medium, R.id.widget_title));
        assertEquals("#12", text(large, R.id.widget_value));
        // Rows grow with size: small shows none, medium shows r0 and r1 but not r2, and large
        // reaches r3.
        assertNull(text(small, R.id.widget_row_0));
        assertEquals("r1", text(medium, R.id.widget_row_1));
        assertNull(text(medium, R.id.widget_row_2));
        assertEquals("r3", text(large, R.id.widget_row_3));

        // Rejected in order: another owner, another locale, already expired, updatedAt 120 s in
        // the future, and expiresAt 86401 s after updatedAt, one second past a day.
        for (String rejected : new String[] {
                snapshot("p2", "en", now, now + 3600, ""), snapshot("p1", "de", now, now + 3600, ""), snapshot("p1", "en", now - 7200, now - 1, ""),
                snapshot("p1", "en", now + 120, now + 3600, ""), snapshot("p1", "en", now, now + 86401, "") }) {
            assertEquals("Invalid widget snapshot", call("ATSAPlayerWidgets", "sync", rejected).getErrorMessage());
        }
        // A rejected sync leaves the last good profile on screen.
        assertEquals("Ann Lee", text(small, R.id.widget_title));
        // A stored snapshot that yields no profile shows the expired label; clear drops the snapshot.
        call("ATSAPlayerWidgets", "sync", snapshot("p1", "en", now, now + 3600, ",\"timeline\":[{\"at\":0}]"));
        assertEquals("Open ATSA to refresh your player card", text(small, R.id.widget_value));
        call("ATSAPlayerWidgets", "clear", "{}");
        assertEquals("Open ATSA to load your player card", text(small, R.id.widget_value));
        assertEquals("Player", text(small, R.id.widget_title));
    }

    @Test
    public void scenesTapsAndTimelineRedraw() throws Exception {
        // 300x250 falls in the large bucket, but the scene is declared as 300x200.
        int large = place(300, 250);
        String scene = "{\"width\":300,\"height\":200,\"background\":\"#000000\",\"layers\":[{\"type\":\"text\",\"bind\":\"title\",\"x\":0,\"y\":0,\"width\":300,\"height\":40}]}";
        String presentation = ",\"presentation\":{\"version\":1,\"layouts\":{\"player\":{\"large\":" + scene + "}}}";
        call("ATSAPlayerWidgets", "sync", snapshot("p1", "en", now, now + 3600, presentation));
        ImageView image = widgets.getViewFor(large).findViewById(R.id.widget_scene);
        // The bitmap follows the placed widget's 300x250, not the scene's 300x200.
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(250, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals("ATSA. Ann Lee", image.getContentDescription());
        widgets.getViewFor(large).findViewById(R.id.widget_root).performClick();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.wellalio.twopen_app://player-widget?kind=player&id=p1&owner=p1", tap.getDataString());

        // An x of -1 puts the layer out of bounds, so the scene is refused and the text layout is
        // expected instead.
        String invalid = presentation.replace("\"x\":0", "\"x\":-1");
        // Taken fresh, three seconds ahead, so the timeline entry is still in the future when it
        // is synced.
        long at = System.currentTimeMillis() / 1000 + 3;
        String timeline = ",\"timeline\":[{\"at\":" + at + ",\"event\":{\"kind\":\"live\",\"id\":\"t9\",\"title\":\"Final at 14:00\"}}]";
        call("ATSAPlayerWidgets", "sync", snapshot("p1", "en", now, now + 3600, invalid + timeline));
        assertEquals("Ann Lee", text(large, R.id.widget_title));
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // The alarm is set for the entry's time in milliseconds.
        assertEquals(at * 1000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        while (System.currentTimeMillis() / 1000 <= at) Thread.sleep(50);
        // Robolectric never fires alarms on its own, so the test sends the PendingIntent by hand
        // after the time has passed, then idles the main looper so the broadcast is handled.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Final at 14:00", text(large, R.id.widget_title));
    }
}
