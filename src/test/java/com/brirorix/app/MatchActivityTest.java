/*
 * Runs ATSAMatchActivity end to end against a local LiveApiServer. Sync calls post the ongoing
 * match or tournament notification and register a session. End calls and notification buttons
 * remove activities and send end requests, and live pushes update or end what is shown. The match
 * notification has no tag, while each tournament is tagged with its event id. Each step is
 * followed by settle() so the plugin's requests can be read back from the server in order.
 */
package com.brirorix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import liveapi.LiveApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MatchActivityTest extends AppTest {
    private LiveApiServer server;
    private NotificationManager manager;
    /**
     * Seconds, the unit of updatedAt, expiresAt and push timestamps.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the server take any free port. The system property is set before start() and
        // is the address the plugin sends to.
        server = new LiveApiServer(0);
        System.setProperty("atsa.live.api", server.address());
        // Granted before the app starts, so the notifications can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        manager = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void stopServer() { server.close(); }

    static String match(String id, String status, long updatedAt) {
        return "{\"kind\":\"match\",\"matchId\":\"" + id + "\",\"table\":\"Table 4\",\"statusLabel\":\"" + status + "\",\"opponent\":\"Ann vs Bob\","
            + "\"discipline\":\"Singles\",\"actionLabel\":\"Open\",\"unpinLabel\":\"Stop\",\"compact\":\"4\",\"updatedAt\":" + updatedAt + "}";
    }

    static String tournament(String id, long updatedAt) {
        return "{\"kind\":\"tournament\",\"matchId\":\"" + id + "\",\"opponent\":\"Spring Open\",\"statusLabel\":\"Round 2\",\"discipline\":\"Singles\","
            + "\"hideTodayLabel\":\"Hide today\",\"unpinLabel\":\"Stop\",\"updatedAt\":" + updatedAt + ","
            + "\"resultRows\":[{\"name\":\"Ann Lee\",\"record\":{\"wins\":\"3\",\"losses\":\"1\"},\"phase\":\"Final\",\"medal\":1}]}";
    }

    /**
     * Every sync carries the same bearer token and labels. start true asks for a new activity,
     * while false only updates one already shown.
     */
    private PluginCall sync(String owner, String content, boolean start) throws Exception {
        return call("ATSAMatchActivity", "sync", "{\"owner\":\"" + owner + "\",\"token\":\"bearer-1\",\"start\":" + start
            + ",\"labels\":{\"live\":\"Live\"},\"content\":" + content + "}");
    }

    /** Runs the token listeners, then waits until the plugin's network thread has sent everything queued. */
    private List<JSONObject> settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The private network executor is reached by reflection, and a no-op submitted behind the
        // pending sends is awaited for up to 10 seconds.
        Field network = ATSAMatchActivityPlugin.class.getDeclaredField("network");
        network.setAccessible(true);
        ((ExecutorService) network.get(activity.getBridge().getPlugin("ATSAMatchActivity").getInstance())).submit(() -> {}).get(10, TimeUnit.SECONDS);
        List<JSONObject> bodies = new ArrayList<>();
        // The server's list is cumulative since it started, so indexes keep counting across
        // settle() calls; each request must carry the sync token.
        for (LiveApiServer.Received received : server.received()) {
            assertEquals("bearer-1", received.token);
            bodies.add(new JSONObject(received.body));
        }
        return bodies;
    }

    private String title(String tag) {
        // Tag null is the match notification; tournaments are looked up by event id.
        Notification shown = shadowOf(manager).getNotification(tag, ATSAMatchActivityPlugin.ID);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void capabilities() throws Exception {
        assertEquals("{\"challenge\":true,\"tournaments\":true,\"opponentAvatars\":true}", call("ATSAMatchActivity", "capabilities", "{}").getResult().toString());
    }

    @Test
    public void syncShowsTheActivityAndRegistersItOnce() throws Exception {
        // The first start sync posts on the atsa_match_activity channel with Open and Stop buttons
        // and a deep link naming the match. It sends one registration with a future expiry, an FCM
        // token and a session id.
        sync("u1", match("m-7", "Playing", now), true);
        List<JSONObject> bodies = settle();
        Notification shown = shadowOf(manager).getNotification(ATSAMatchActivityPlugin.ID);
        assertEquals("atsa_match_activity", shown.getChannelId());
        assertEquals("Table 4 · Playing", title(null));
        assertEquals("Open", shown.actions[0].title.toString());
        assertEquals("Stop", shown.actions[1].title.toString());
        assertEquals(Uri.parse("com.example.twopen_app://match-activity?match=m-7"), shadowOf(shown.contentIntent).getSavedIntent().getData());
        assertEquals(1, bodies.size());
        JSONObject registration = bodies.get(0);
        assertEquals("m-7", registration.getString("matchId"));
        assertEquals("match", registration.getString("kind"));
        assertEquals("Live", registration.getJSONObject("labels").getString("live"));
        assertTrue(registration.getLong("expiresAt") > now);
        assertTrue(registration.getString("fcmToken").startsWith("fcm-"));
        assertFalse(registration.getString("sessionId").isEmpty());

        // An update with start false changes the title but sends no second registration.
        sync("u1", match("m-7", "Break", now), false);
        assertEquals(1, settle().size());
        assertEquals("Table 4 · Break", title(null));

        sync("u1", tournament("ev-9", now), true);
        bodies = settle();
        assertEquals("tournament", bodies.get(1).getString("kind"));
        assertEquals("Spring Open", title("ev-9"));
        String body = shadowOf(manager).getNotification("ev-9", ATSAMatchActivityPlugin.ID).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(body, body.contains("Ann Lee") && body.contains("Final"));

        // Without start, an unknown tournament is not shown.
        sync("u1", tournament("ev-10", now), false);
        assertNull(title("ev-10"));
    }

    @Test
    public void endClearsActivitiesAndUnregistersThem() throws Exception {
        sync("u1", match("m-7", "Playing", now), true);
        sync("u1", tournament("ev-1", now), true);
        sync("u1", tournament("ev-2", now), true);
        List<JSONObject> registrations = settle();

        // tournamentIds lists the tournaments to keep. ev-2, the third registration, is ended and
        // gets the fourth request, while ev-1 and the match stay.
        call("ATSAMatchActivity", "end", "{\"owner\":\"u1\",\"tournamentIds\":[\"ev-1\"]}");
        List<JSONObject> bodies = settle();
        assertEquals(4, bodies.size());
        assertEquals("end", bodies.get(3).getString("action"));
        assertEquals(registrations.get(2).getString("sessionId"), bodies.get(3).getString("sessionId"));
        assertNull(title("ev-2"));
        assertEquals("Spring Open", title("ev-1"));
        assertEquals("Table 4 · Playing", title(null));

        // With no owner or ids everything ends: two more end requests follow, first for the match
        // and then for ev-1, and no notification is left.
        call("ATSAMatchActivity", "end", "{}");
        bodies = settle();
        assertEquals(6, bodies.size());
        assertEquals("match", bodies.get(4).getString("kind"));
        assertEquals(registrations.get(1).getString("sessionId"), bodies.get(5).getString("sessionId"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationButtonsStopOrHideToday() throws Exception {
        sync("u1", match("m-7", "Playing", now), true);
        sync("u1", tournament("ev-1", now), true);
        settle();
        // Sending the match notification's delete intent removes it and posts its end request as
        // the third body.
        shadowOf(manager).getNotification(ATSAMatchActivityPlugin.ID).deleteIntent.send();
        List<JSONObject> bodies = settle();
        assertNull(title(null));
        assertEquals("end", bodies.get(2).getString("action"));

        // A dismiss carrying a session id that is not the current one is ignored.
        activity.sendBroadcast(new Intent(activity, ATSAMatchActivityPlugin.DismissReceiver.class).putExtra("eventId", "ev-1").putExtra("hideToday", true).putExtra("sessionId", "stale"));
        settle();
        assertEquals("Spring Open", title("ev-1"));
        Notification tournament = shadowOf(manager).getNotification("ev-1", ATSAMatchActivityPlugin.ID);
        assertEquals("Hide today", tournament.actions[1].title.toString());
        // Hide today removes ev-1 and snoozes it until the next midnight for this owner, so a new
        // start sync for it stays hidden.
        tournament.actions[1].actionIntent.send();
        settle();
        assertNull(title("ev-1"));
        assertEquals(ATSAMatchActivityPlugin.tomorrowMillis(), ATSAMatchActivityPlugin.snoozes(activity).getLong(ATSAMatchActivityPlugin.snoozeKey("u1", "ev-1"), 0));
        sync("u1", tournament("ev-1", now), true);
        assertNull(title("ev-1"));
    }

    @Test
    public void livePushesUpdateOrEndTheActivity() throws Exception {
        sync("u1", match("m-7", "Playing", now), true);
        String session = settle().get(0).getString("sessionId");
        String push = "{\"sessionId\":\"%s\",\"timestamp\":%d,\"ended\":%b,\"content\":%s}";
        // Pushes apply only for the current session and a newer timestamp. now + 5 after now + 10
        // and another session are dropped, ended true clears the notification, and a later push
        // does not bring it back.
        PushTest.deliver("atsa_match_activity", String.format(push, session, now + 10, false, match("m-7", "Break", now + 10)));
        assertEquals("Table 4 · Break", title(null));
        PushTest.deliver("atsa_match_activity", String.format(push, session, now + 5, false, match("m-7", "Old", now + 5)));
        PushTest.deliver("atsa_match_activity", String.format(push, "other", now + 20, false, match("m-7", "Other", now + 20)));
        assertEquals("Table 4 · Break", title(null));
        PushTest.deliver("atsa_match_activity", String.format(push, session, now + 20, true, match("m-7", "Done", now + 20)));
        assertNull(title(null));
        PushTest.deliver("atsa_match_activity", String.format(push, session, now + 30, false, match("m-7", "Again", now + 30)));
        assertNull(title(null));
    }
}
