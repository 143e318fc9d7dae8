/*
 * Unit tests for the static rules that decide which widget scene is drawn, how text and colors are
 * read from event JSON, and which deep link a tap opens. Each assertion passes hand-built JSON to
 * ATSAPlayerWidgetScene or ATSAPlayerWidgetProvider and checks the expected value, or null or
 * empty output for input that should be refused.
 */
package com.brirorix.app;

import static org.junit.Assert.*;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working android.graphics.Color, because the plain JVM Android jar only
 * has stubs that throw.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetRulesTest {
    /**
     * The scene text is spliced in raw and kind and size are not escaped, so callers must pass
     * valid JSON; for example, ("player","small","{}") gives
     * {"version":1,"layouts":{"player":{"small":{}}}}.
     */
    private static JSONObject presentation(String kind, String size, String scene) throws Exception {
        return new JSONObject("{\"version\":1,\"layouts\":{\"" + kind + "\":{\"" + size + "\":" + scene + "}}}");
    }

    @Test
    public void scenesMustFitTheirBounds() throws Exception {
        // The layer ends at x=10+90=100 and y=100, exactly on the 100x100 edge, so a width of 99
        // or an x of 11 pushes it out of bounds.
        String layer = "{\"type\":\"rect\",\"x\":10,\"y\":10,\"width\":90,\"height\":90}";
        JSONObject player = new JSONObject("{\"kind\":\"player\"}"), live = new JSONObject("{\"kind\":\"live\"}");
        String ok = "{\"width\":100,\"height\":100,\"layers\":[" + layer + "]}";
        assertNotNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", ok), player, "small"));
        // A live item is expected to use the layout stored under "event", not one stored under its
        // own kind.
        assertNotNull(ATSAPlayerWidgetScene.scene(presentation("event", "small", ok), live, "small"));
        assertNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", ok), live, "small"));
        // There is no fallback to another size: a missing "large" layout gives null even though
        // "small" exists.
        assertNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", ok), player, "large"));
        assertNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", ok.replace("\"width\":100", "\"width\":99")), player, "small"));
        assertNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", ok.replace("\"x\":10", "\"x\":11")), player, "small"));
        assertNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", ok.replace("rect", "video")), player, "small"));
        // This builds 33 copies of a fitting layer, which must be refused, so the layer count has
        // an upper limit below 33.
        assertNull(ATSAPlayerWidgetScene.scene(presentation("player", "small", "{\"width\":100,\"height\":100,\"layers\":[" + (layer + ",").repeat(32) + layer + "]}"), player, "small"));
    }

    @Test
    public void textBindsOnlyStringLeavesOfShortPaths() throws Exception {
        JSONObject event = new JSONObject("{\"title\":\"Ann\",\"rows\":[\"r0\",\"r1\"],\"stats\":{\"rank\":{\"value\":\"#3\"}},\"points\":5,\"long\":\"" + "y".repeat(200) + "\"}");
        assertEquals("Ann", ATSAPlayerWidgetScene.text(event, "title"));
        // A numeric path segment indexes into an array.
        assertEquals("r1", ATSAPlayerWidgetScene.text(event, "rows.1"));
        assertEquals("#3", ATSAPlayerWidgetScene.text(event, "stats.rank.value"));
        // Only string leaves bind: the number 5 gives "" rather than "5".
        assertEquals("", ATSAPlayerWidgetScene.text(event, "points"));
        assertEquals("", ATSAPlayerWidgetScene.text(event, "rows.12"));
        assertEquals("", ATSAPlayerWidgetScene.text(event, "1rows"));
        // A 200-character string is cut to 180 characters.
        assertEquals(180, ATSAPlayerWidgetScene.text(event, "long").length());
        assertEquals(Color.parseColor("#10b981"), ATSAPlayerWidgetScene.color("#10b981"));
        // Color.parseColor would accept the 8-digit #AARRGGBB form and the name "red", but both
        // are expected to fall back to white.
        assertEquals(Color.WHITE, ATSAPlayerWidgetScene.color("#8010b981"));
        assertEquals(Color.WHITE, ATSAPlayerWidgetScene.color("red"));
    }

    @Test
    public void destinationsCarryOnlyCompleteSafeTargets() throws Exception {
        // Underscores and hyphens survive in id and owner, and the query carries kind, id and
        // owner.
        assertEquals("com.wellalio.twopen_app://player-widget?kind=tournament&id=t_1&owner=p-1",
            ATSAPlayerWidgetProvider.destination(new JSONObject("{\"kind\":\"tournament\",\"id\":\"t_1\"}"), "p-1").toString());
        // An unsupported kind, an id with a slash, an owner with a space and a null event each
        // drop the whole query and leave only the bare link.
        assertEquals("com.wellalio.twopen_app://player-widget", ATSAPlayerWidgetProvider.destination(new JSONObject("{\"kind\":\"club\",\"id\":\"c1\"}"), "p1").toString());
        assertEquals("com.wellalio.twopen_app://player-widget", ATSAPlayerWidgetProvider.destination(new JSONObject("{\"kind\":\"player\",\"id\":\"a/b\"}"), "p1").toString());
        assertEquals("com.wellalio.twopen_app://player-widget", ATSAPlayerWidgetProvider.destination(new JSONObject("{\"kind\":\"player\",\"id\":\"a\"}"), "p 1").toString());
        assertEquals("com.wellalio.twopen_app://player-widget", ATSAPlayerWidgetProvider.destination(null, "p1").toString());
    }
}
