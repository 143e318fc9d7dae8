/*
 * Hosts the Capacitor bridge WebView and adds app-wide behavior around it. onCreate registers the
 * app's plugins before super.onCreate builds the bridge, then enables WebAuthn in the WebView,
 * applies light-on-dark system bars and creates the notification channels. The lifecycle callbacks
 * keep the messaging service's foreground flag in step and reapply the bar styling on resume. Key
 * events go to the volume-key plugin first. NDEF-discovered intents that carry a URI are rewritten
 * to VIEW intents, both at launch and for new intents.
 */
package com.brirorix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;

import compat.ChannelHelper;

import com.getcapacitor.BridgeActivity;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebSettingsAdapter;
import androidx.webkit.internal.WebSettingsNoOpAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public class MainActivity extends BridgeActivity {

    static final String MESSAGES_CHANNEL_ID = "atsa_messages";
    /**
     * Deleted at startup, if they still exist, after the current messages channel has been
     * created.
     */
    static final String[] LEGACY_MESSAGE_CHANNEL_IDS = {
        "atsa_inbox",
        "atsa_default"
    };

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply the dark system bars on every resume.
        applyDarkSystemBars();
        // Mark the app as foregrounded for the messaging service.
        ATSAFirebaseMessagingService.isAppInForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mark the app as backgrounded for the messaging service.
        ATSAFirebaseMessagingService.isAppInForeground = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The intent is rewritten before setIntent and super.onNewIntent, so the stored intent and
        // the bridge, which receives the intent in super, both see the VIEW action.
        normalizeNfcIntent(intent);
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Enables WebAuthn support in the bridge WebView when the WebView supports it.
     */
    private void enablePasskeyAuthentication() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION))
            return;
        WebSettings settings = getBridge().getWebView().getSettings();
        if (!WebViewFeatureInternal.WEB_AUTHENTICATION.isSupported()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        WebSettingsAdapter adapter;
        try {
            // Converts the platform WebSettings into the support-library boundary interface and
            // wraps it, which gives a place to set the WebAuthn option.
            adapter = new WebSettingsAdapter(
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebSettingsBoundaryInterface.class,
                    WebViewGlueCommunicator.getFactory().getWebkitToCompatConverter().convertSettings(settings)));
        } catch (ClassCastException e) {
            // A cast failure is tolerated only on API 30 when the settings object is the
            // platform's WebSettingsWrapper. It is logged, and a no-op adapter is used, so the
            // WebAuthn setting is silently skipped. Any other ClassCastException propagates out of
            // onCreate.
            if (Build.VERSION.SDK_INT != 30
                    || !"android.webkit.WebSettingsWrapper".equals(settings.getClass().getCanonicalName())) {
                throw e;
            }
            Log.e("WebSettingsCompat",
                "Error converting WebSettings to Chrome implementation. All AndroidX method calls on this WebSettings instance will be no-op calls. See https://crbug.com/388824130 for more info.",
                e);
            adapter = new WebSettingsNoOpAdapter();
        }
        // WEB_AUTHENTICATION_SUPPORT_FOR_APP lets web content in this WebView use WebAuthn for the
        // app.
        adapter.setWebAuthenticationSupport(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
    }

    /**
     * Rewrites NDEF-discovered intents that carry data into view intents.
     */
    private void normalizeNfcIntent(Intent intent) {
        // An intent without a URI is left alone even if it is NDEF-discovered. Only the action
        // changes, and the data and extras are kept.
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            intent.setAction(Intent.ACTION_VIEW);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the volume-key plugin declines an event, normal dispatch runs, so the system volume
        // keeps working outside an armed window.
        return ATSARefereeVolumeKeysPlugin.dispatch(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge and loads the
        // registered plugins.
        registerPlugin(ATSACachePlugin.class);
        registerPlugin(ATSANfcPlugin.class);
        registerPlugin(ATSAMatchActivityPlugin.class);
        registerPlugin(ATSAPlayerWidgetsPlugin.class);
        registerPlugin(ATSARefereeVolumeKeysPlugin.class);
        registerPlugin(ATSAOAuthPlugin.class);
        registerPlugin(ATSAInstallSourcePlugin.class);
        // Rewriting the launch intent before super.onCreate means the bridge starts with the VIEW
        // action already in place.
        normalizeNfcIntent(getIntent());
        super.onCreate(savedInstanceState);
        // getBridge().getWebView() exists only after super.onCreate, so this step has to come
        // after it.
        enablePasskeyAuthentication();
        applyDarkSystemBars();
        createNotificationChannels();
    }

    private void applyDarkSystemBars() {
        Window window = getWindow();
        // Both API branches clear the light-appearance bits (value 0 under a mask of both bits) so
        // the bar icons draw light, then set the bar colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                c.setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            window.setStatusBarColor(Color.parseColor("#09090b"));
            window.setNavigationBarColor(Color.parseColor("#09090b"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                c.setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            window.setStatusBarColor(Color.parseColor("#09090b"));
            window.setNavigationBarColor(Color.parseColor("#09090b"));
        } else {
            window.setStatusBarColor(Color.parseColor("#09090b"));
            window.setNavigationBarColor(Color.parseColor("#09090b"));
            // Clear the light status and navigation bar flags.
            View decorView = window.getDecorView();
            // AND with the complement clears only the two light flags. Example: a visibility of
            // LIGHT_STATUS_BAR|FULLSCREEN becomes FULLSCREEN.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        }
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Vibration and light settings are applied before createNotificationChannel because
        // Android ignores changes to them once a channel with that ID exists. These patterns
        // therefore only take effect when the channel is first created.
        NotificationChannel channel = ChannelHelper.createMessagesChannel();
        ChannelHelper.configureMessagesChannel(channel);
        ChannelHelper.enableVibration(channel);
        // The pattern alternates wait and vibrate times in milliseconds, starting with a wait: 0
        // ms wait, then 200 ms vibration.
        channel.setVibrationPattern(new long[]{0, 200});
        ChannelHelper.enableLights(channel);
        channel.setLightColor(Color.parseColor("#3b82f6"));
        manager.createNotificationChannel(channel);
        // Remove legacy message channels that still exist.
        for (String legacyId : LEGACY_MESSAGE_CHANNEL_IDS) {
            if (manager.getNotificationChannel(legacyId) != null) {
                manager.deleteNotificationChannel(legacyId);
            }
        }

        NotificationChannel importantChannel = ChannelHelper.createImportantChannel();
        ChannelHelper.configureImportantChannel(importantChannel);
        ChannelHelper.enableVibration(importantChannel);
        // 0 ms wait, 400 ms on, 150 ms off, 400 ms on.
        importantChannel.setVibrationPattern(new long[]{0, 400, 150, 400});
        ChannelHelper.enableLights(importantChannel);
        importantChannel.setLightColor(Color.parseColor("#22c55e"));
        manager.createNotificationChannel(importantChannel);

        NotificationChannel reminderChannel = ChannelHelper.createReminderChannel();
        ChannelHelper.configureReminderChannel(reminderChannel);
        ChannelHelper.enableVibration(reminderChannel);
        reminderChannel.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
        ChannelHelper.enableLights(reminderChannel);
        reminderChannel.setLightColor(Color.parseColor("#f97316"));
        manager.createNotificationChannel(reminderChannel);

        NotificationChannel assertiveChannel = ChannelHelper.createAssertiveChannel();
        ChannelHelper.configureAssertiveChannel(assertiveChannel);
        ChannelHelper.enableVibration(assertiveChannel);
        assertiveChannel.setVibrationPattern(new long[]{0, 300, 100, 300, 100, 300});
        ChannelHelper.enableLights(assertiveChannel);
        assertiveChannel.setLightColor(Color.parseColor("#a855f7"));
        manager.createNotificationChannel(assertiveChannel);
    }
}
