/*
 * Calls static rule helpers of ATSAMatchActivityPlugin directly, without the bridge. They cover
 * parsing and reading card and icon styles, the next midnight and push ordering, cached opponent
 * avatars, and the text of a tournament notification.
 */
package com.brirorix.app;

import static com.brirorix.app.ATSAMatchActivityPlugin.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchActivityRulesTest {
    @Test
    public void stylesTakeOnlyVersionOneWithinTheSizeLimit() throws Exception {
        String style = "{\"version\":1,\"color\":\"#112233\",\"stroke\":99,\"centerLine\":true}";
        // A style is a JSON string with version 1. Any other version, text that isn't JSON, or a
        // string as long as the padded one (782 characters) yields an empty object.
        assertEquals(1, cardStyle(new JSONObject().put("cardStyle", style)).getInt("version"));
        assertEquals(1, iconStyle(new JSONObject().put("iconStyle", style)).getInt("version"));
        assertEquals(0, iconStyle(new JSONObject().put("iconStyle", "{\"version\":2}")).length());
        assertEquals(0, cardStyle(new JSONObject().put("cardStyle", "not json")).length());
        String padded = "{\"version\":1,\"pad\":\"" + "x".repeat(760) + "\"}";
        assertEquals(0, cardStyle(new JSONObject().put("cardStyle", padded)).length());

        JSONObject values = new JSONObject(style).put("name", "red").put("flag", "true");
        // Only the hex form is read as a colour, so the name red falls back to the default. Stroke
        // 99 is clamped to the maximum 10, a non-number gives the default 6, and the string true
        // is not taken as a flag.
        assertEquals(Color.rgb(0x11, 0x22, 0x33), styleColor(values, "color", Color.WHITE));
        assertEquals(Color.WHITE, styleColor(values, "name", Color.WHITE));
        assertEquals(10f, styleNumber(values, "stroke", 6, 4, 10), 0);
        assertEquals(6f, styleNumber(values, "name", 6, 4, 10), 0);
        assertTrue(styleFlag(values, "centerLine", false));
        assertFalse(styleFlag(values, "flag", false));
        // The icon style's colour wins; without one, a tournament takes rgb(239, 68, 68).
        assertEquals(Color.rgb(0x11, 0x22, 0x33), activityColor(new JSONObject().put("iconStyle", style)));
        assertEquals(Color.rgb(239, 68, 68), activityColor(new JSONObject().put("kind", "tournament")));
    }

    @Test
    public void nextMidnightRollsOverTheMonthAndPushOrderHolds() {
        Calendar late = Calendar.getInstance();
        late.set(2026, Calendar.JANUARY, 31, 23, 30, 0);
        Calendar next = Calendar.getInstance();
        // From 23:30 on 31 January the next midnight is 00:00:00.000 on 1 February. The time
        // fields sum to zero only at exact midnight.
        next.setTimeInMillis(tomorrowMillis(late));
        assertEquals(Calendar.FEBRUARY, next.get(Calendar.MONTH));
        assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE) + next.get(Calendar.SECOND) + next.get(Calendar.MILLISECOND));

        // A push passes when its timestamp is newer than the last one. With the flag set, an equal
        // timestamp also passes, while an older one fails either way.
        assertTrue(acceptActivityPush(11, 10, false));
        assertFalse(acceptActivityPush(10, 10, false));
        assertTrue(acceptActivityPush(10, 10, true));
        assertFalse(acceptActivityPush(9, 10, true));
    }

    /**
     * Encodes a blank square bitmap as a JPEG data URL, the form storeAvatars takes.
     */
    private static String jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void avatarsAreKeptPerPhotoAndLimitedTo320Pixels() throws Exception {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("avatars", 0);
        JSONObject content = new JSONObject().put("opponentPhotos", new JSONArray().put("ann.jpg").put("bob.jpg"));
        // Images pair with photo names by index. The 64-pixel image is kept for ann.jpg, the
        // 400-pixel one for bob.jpg is over 320 and not returned, and an unknown photo has none.
        storeAvatars(store, content, new JSONArray().put(jpeg(64)).put(jpeg(400)));
        assertEquals(64, avatar(store, content, 0).getWidth());
        assertNull(avatar(store, content, 1));
        assertNull(avatar(store, new JSONObject().put("opponentPhotos", new JSONArray().put("cat.jpg")), 0));
        // The opponent icon is 128 pixels wide, and tournaments get no icon.
        assertEquals(128, opponentIcon(store, content).getWidth());
        assertNull(opponentIcon(store, new JSONObject(content.toString()).put("kind", "tournament")));
    }

    @Test
    public void tournamentBodyPrefersTheForecastUntilItExpires() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject forecast = new JSONObject().put("title", "Next: QF").put("timing", "in 20 min").put("expiredText", "Forecast expired")
            .put("opponentLines", new JSONArray().put("Ann").put("Bob").put("Cid")).put("expiresAt", now + 600);
        JSONObject content = new JSONObject().put("forecast", forecast).put("resultRows", new JSONArray().put(new JSONObject().put("name", "Row")));
        // While the forecast is unexpired, the body is the discipline, the forecast title, its
        // timing and the first two opponent lines, ahead of the result rows. At expiresAt equal to
        // now it shows the expired text, and with empty content only the fallback text remains.
        String body = tournamentBody(RuntimeEnvironment.getApplication(), content, "Singles", "Prize").toString();
        assertEquals("Singles\nNext: QF\nin 20 min\nAnn\nBob", body);
        forecast.put("expiresAt", now);
        assertEquals("Singles\nForecast expired", tournamentBody(RuntimeEnvironment.getApplication(), content, "Singles", "Prize").toString());
        assertEquals("Prize", tournamentBody(RuntimeEnvironment.getApplication(), new JSONObject(), "Singles", "Prize").toString());
    }
}
