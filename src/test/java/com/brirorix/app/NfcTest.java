/*
 * Exercises the ATSANfc plugin against a simulated NTAG21x chip, with NFC present and enabled.
 * Each operation starts through the bridge and must switch the adapter into reader mode. The test
 * then presents the chip's tag, after which reader mode must be off and the call settled. Tests
 * cover writing and password-protecting a URL, verifying and scanning, cancelling, and size and
 * lock limits.
 */
package com.brirorix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.getcapacitor.PluginCall;

import ntag.Ntag21x;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Config(shadows = NfcTest.RealTagConnection.class)
public class NfcTest extends AppTest {
    /** Lets connect() and close() run the platform's own code, so the tag records its connected technology. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class RealTagConnection {}

    /**
     * The card link and the key the tests write: a four-byte password and a two-byte PACK in hex.
     */
    private static final String URL = "https://cards.example/member-card/scan#member-42";
    private static final String KEY = "\"passwordHex\":\"11223344\",\"packHex\":\"abcd\"";
    private NfcAdapter adapter;

    @Before
    public void startApp() {
        // The hardware flag and the NFC system feature are both set before start(), so the adapter
        // exists when the activity starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
    }

    /** Starts the operation, then holds the card to the phone as reader mode sees it. */
    private PluginCall present(Ntag21x chip, String method, String json) throws Exception {
        PluginCall call = call("ATSANfc", method, json);
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(chip.tag());
        assertFalse(shadowOf(adapter).isInReaderMode());
        return call;
    }

    private PluginCall write(Ntag21x chip, String url, String key) throws Exception {
        return present(chip, "write", "{\"url\":\"" + url + "\"," + key + "}");
    }

    @Test
    public void availability() throws Exception {
        assertEquals("{\"available\":true,\"enabled\":true}", call("ATSANfc", "isAvailable", "{}").getResult().toString());
        shadowOf(adapter).setEnabled(false);
        assertFalse(call("ATSANfc", "isAvailable", "{}").getResult().getBoolean("enabled"));
        assertEquals("NFC_DISABLED", call("ATSANfc", "scan", "{}").getErrorCode());
    }

    @Test
    public void writeProtectsTheCardWithTheKey() throws Exception {
        Ntag21x chip = new Ntag21x(Ntag21x.NTAG213);
        PluginCall written = write(chip, URL, KEY);
        assertTrue(written.getResult().getBoolean("verified"));
        assertEquals("ntag213", written.getResult().getString("tagType"));
        assertEquals(URL, chip.ndefMessage().getRecords()[0].toUri().toString());
        // Page 4 starts with the NDEF TLV tag 0x03. Byte 3 of the first config page is 4, the page
        // that data starts on. The password and PACK from KEY land in pages configPage + 2 and +
        // 3.
        assertEquals(0x03, chip.page(4)[0]);
        assertEquals(4, chip.page(chip.configPage())[3]);
        assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, chip.page(chip.configPage() + 2));
        assertArrayEquals(new byte[] { (byte) 0xab, (byte) 0xcd }, java.util.Arrays.copyOf(chip.page(chip.configPage() + 3), 2));
        // Rewriting with the same key works, also when an extra previous password is given. A
        // different password fails with TAG_AUTH_FAILED and leaves the earlier URL in place.
        assertTrue(write(chip, URL + "-2", KEY).getResult().getBoolean("verified"));
        assertTrue(write(chip, URL + "-2", KEY + ",\"previousPasswordHex\":\"55667788\"").getResult().getBoolean("verified"));
        assertEquals("TAG_AUTH_FAILED", write(chip, URL, "\"passwordHex\":\"55667788\",\"packHex\":\"1234\"").getErrorCode());
        assertEquals(URL + "-2", chip.ndefMessage().getRecords()[0].toUri().toString());

        // A URL on another host and a two-byte password are refused up front, without entering
        // reader mode.
        for (String bad : new String[] { "{\"url\":\"https://evil.example/#x\"," + KEY + "}", "{\"url\":\"" + URL + "\",\"passwordHex\":\"1122\",\"packHex\":\"abcd\"}" }) {
            assertEquals("INVALID_NFC_WRITE_REQUEST", call("ATSANfc", "write", bad).getErrorCode());
            assertFalse(shadowOf(adapter).isInReaderMode());
        }
    }

    @Test
    public void verifyAndScanReadTheProtectedCard() throws Exception {
        Ntag21x chip = new Ntag21x(Ntag21x.NTAG213);
        // Verify on a card never written with a key reports NFC_NOT_PROTECTED. Once protected, a
        // wrong password fails authentication and a different URL fails the content check.
        assertEquals("NFC_NOT_PROTECTED", present(chip, "verify", "{\"url\":\"" + URL + "\"," + KEY + "}").getErrorCode());
        write(chip, URL, KEY);
        assertTrue(present(chip, "verify", "{\"url\":\"" + URL + "\"," + KEY + "}").getResult().getBoolean("verified"));
        assertEquals("TAG_AUTH_FAILED", present(chip, "verify", "{\"url\":\"" + URL + "\",\"passwordHex\":\"00000000\",\"packHex\":\"abcd\"}").getErrorCode());
        assertEquals("NFC_VERIFY_FAILED", present(chip, "verify", "{\"url\":\"" + URL + "-other\"," + KEY + "}").getErrorCode());

        PluginCall scan = present(chip, "scan", "{}");
        assertEquals(URL, scan.getResult().getString("value"));
        assertEquals("ntag213", scan.getResult().getString("tagType"));
        assertTrue(scan.getResult().getBoolean("writeProtected"));
        assertFalse(scan.getResult().getBoolean("permanentlyLocked"));
        // A chip built with a type the plugin does not accept is rejected as not NTAG21x.
        assertEquals("NTAG21X_REQUIRED", present(new Ntag21x(0x0b), "scan", "{}").getErrorCode());
    }

    @Test
    public void cancelEndsTheWaitingOperation() throws Exception {
        // Starting a second operation cancels the first. cancel then ends the second, so a tag
        // presented afterwards gives it no result.
        PluginCall first = call("ATSANfc", "scan", "{}");
        PluginCall second = call("ATSANfc", "verify", "{\"url\":\"" + URL + "\"," + KEY + "}");
        assertEquals("NFC_CANCELLED", first.getErrorCode());
        assertNotNull(call("ATSANfc", "cancel", "{}").getResult());
        assertFalse(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(new Ntag21x(Ntag21x.NTAG213).tag());
        assertNull(second.getResult());
        assertEquals("NFC_CANCELLED", second.getErrorCode());
    }

    @Test
    public void capacityLockAndLongTlvRules() throws Exception {
        String longUrl = URL + "-" + "x".repeat(300);
        // A URL of 349 characters does not fit an NTAG213 but fits an NTAG215. There the NDEF
        // message exceeds 255 bytes, so it uses the three-byte TLV length form: 0xFF, then a
        // two-byte length starting 0x01.
        assertEquals("NFC_PAYLOAD_TOO_LARGE", write(new Ntag21x(Ntag21x.NTAG213), longUrl, KEY).getErrorCode());
        Ntag21x large = new Ntag21x(Ntag21x.NTAG215);
        assertTrue(write(large, longUrl, KEY).getResult().getBoolean("verified"));
        assertArrayEquals(new byte[] { 0x03, (byte) 0xff, 0x01 }, java.util.Arrays.copyOf(large.page(4), 3));
        assertEquals(longUrl, large.ndefMessage().getRecords()[0].toUri().toString());

        Ntag21x locked = new Ntag21x(Ntag21x.NTAG216);
        // Putting 0x40 in byte 0 of the page after the first config page makes the plugin treat
        // the chip as permanently locked: write refuses it and scan reports it.
        locked.memory[(locked.configPage() + 1) * 4] = 0x40;
        assertEquals("TAG_PERMANENTLY_LOCKED", write(locked, URL, KEY).getErrorCode());
        assertTrue(present(locked, "scan", "{}").getResult().getBoolean("permanentlyLocked"));
    }
}
