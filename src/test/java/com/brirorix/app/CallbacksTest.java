/*
 * Covers two entry points outside the plugins: WXEntryActivity hands a WeChat response to the
 * sign-in call still waiting on the bridge, and DirectProxySelector sends every URI without a
 * proxy.
 */
package com.brirorix.app;

import static org.junit.Assert.*;

import android.content.Intent;

import com.getcapacitor.PluginCall;
import com.wellalio.twopen_app.wxapi.WXEntryActivity;

import java.net.Proxy;
import java.net.URI;
import java.util.List;

import net.calvadex.DirectProxySelector;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallbacksTest extends AppTest {
    @Test
    public void weChatResponseSettlesTheWaitingCall() throws Exception {
        start();
        PluginCall signIn = call("CapacitorWechat", "auth", "{}");
        // The cancel code -2 and its text arrive as intent extras, and the waiting call must show
        // the code as the string "-2".
        Intent response = new Intent(activity, WXEntryActivity.class).putExtra("_wxapi_baseresp_errcode", -2).putExtra("_wxapi_baseresp_errstr", "User cancelled");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, response).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("User cancelled", signIn.getErrorMessage());
        assertEquals("-2", signIn.getErrorCode());
    }

    @Test
    public void everyUriGoesDirect() {
        assertEquals(List.of(Proxy.NO_PROXY), DirectProxySelector.INSTANCE.select(URI.create("https://api.example/x")));
        // A null URI is rejected rather than answered with an empty list.
        assertThrows(IllegalArgumentException.class, () -> DirectProxySelector.INSTANCE.select(null));
    }
}
