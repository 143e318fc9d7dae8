/*
 * Launches MainActivity with an NFC tag intent and checks what its startup sets up. That covers
 * the plugins on the bridge, the notification channels and the status bar colour. It also covers
 * the rewrite of NFC intents into view intents, and the foreground flag that
 * ATSAFirebaseMessagingService reads.
 */
package com.brirorix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersPluginsChannelsAndRewritesNfcIntents() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Two channels created before launch that startup is expected to delete.
        manager.createNotificationChannel(new NotificationChannel("atsa_inbox", "Inbox", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("atsa_default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
        Uri card = Uri.parse("https://cards.example/member-card/scan#abc");
        // An NDEF_DISCOVERED intent carrying a card link. The activity must hold it as ACTION_VIEW
        // once started, and again when one arrives through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, card)).setup();
        MainActivity activity = controller.get();

        assertEquals(Intent.ACTION_VIEW, activity.getIntent().getAction());
        for (String plugin : new String[] { "ATSACache", "ATSANfc", "ATSAMatchActivity", "ATSAPlayerWidgets", "ATSARefereeVolumeKeys", "ATSAOAuth", "ATSAInstallSource" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals("com.example.cardapp", activity.getBridge().call("ATSAOAuth", "capabilities", new JSObject()).getResult().optString("callbackScheme"));

        // Each message channel gets its own vibration pattern or light colour: a single 200 ms
        // buzz for messages, and three 500 ms buzzes with 200 ms gaps for match reminders.
        assertArrayEquals(new long[] { 0, 200 }, manager.getNotificationChannel("atsa_messages").getVibrationPattern());
        assertEquals(Color.parseColor("#22c55e"), manager.getNotificationChannel("atsa_match").getLightColor());
        assertArrayEquals(new long[] { 0, 500, 200, 500, 200, 500 }, manager.getNotificationChannel("atsa_match_warning").getVibrationPattern());
        assertEquals(Color.parseColor("#a855f7"), manager.getNotificationChannel("atsa_referee").getLightColor());
        assertTrue(manager.getNotificationChannel("atsa_referee").shouldVibrate());
        assertNull(manager.getNotificationChannel("atsa_inbox"));
        assertNull(manager.getNotificationChannel("atsa_default"));
        assertEquals(Color.parseColor("#09090b"), activity.getWindow().getStatusBarColor());

        // The static flag follows the lifecycle: resume sets it and pause clears it.
        assertTrue(ATSAFirebaseMessagingService.isAppInForeground);
        controller.pause();
        assertFalse(ATSAFirebaseMessagingService.isAppInForeground);
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, card));
        assertEquals(Intent.ACTION_VIEW, activity.getIntent().getAction());
        controller.resume();
        assertTrue(ATSAFirebaseMessagingService.isAppInForeground);
    }
}
