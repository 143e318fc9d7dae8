/*
 * Gives the Capacitor web layer three NFC operations. Scan reads an NDEF URI or text and reports
 * NTAG21x protection. Write stores a URI on an NTAG213/215/216 and protects it with a password.
 * Verify checks an existing password and URI. Each request is checked and then handed to begin,
 * which stores it as the one pending call and turns on reader mode; onTagDiscovered takes that
 * call, runs the matching tag routine and settles it. pendingCall and mode are shared by begin's
 * UI-thread task, cancel and the reader callback, and are swapped under the instance lock.
 */
package com.brirorix.app;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@CapacitorPlugin(name = "ATSANfc")
public class ATSANfcPlugin extends Plugin implements NfcAdapter.ReaderCallback {
    /**
     * NTAG21x command bytes sent raw through transceive: READ returns four pages, WRITE stores one
     * page, GET_VERSION returns the version block, and PWD_AUTH sends a four-byte password and
     * gets back a two-byte PACK.
     */
    private static final byte PAGE_READ = 0x30;
    private static final byte PAGE_WRITE = (byte) 0xa2;
    private static final byte GET_VERSION = 0x60;
    private static final byte PWD_AUTH = 0x1b;
    /**
     * First page of user memory: the NDEF TLV starts here, and writeTag sets AUTH0 to it so
     * protection covers user memory from this page on.
     */
    private static final int USER_START_PAGE = 4;
    /**
     * Storage-size values from the GET_VERSION reply that detectSupportedNtag compares against.
     */
    private static final int NTAG213_STORAGE_SIZE = 0x0f;
    private static final int NTAG215_STORAGE_SIZE = 0x11;
    private static final int NTAG216_STORAGE_SIZE = 0x13;

    /**
     * NONE means nothing is waiting; onTagDiscovered ignores tags in that mode.
     */
    public enum Mode { NONE, SCAN, VERIFY, WRITE }

    /**
     * Carries a code that onTagDiscovered passes to reject along with the message.
     */
    public static final class NfcOperationException extends Exception {
        final String code;
        public NfcOperationException(String message, String code) { super(message); this.code = code; }
    }

    /**
     * Layout for one chip type: the page numbers of CFG0, CFG1, PWD and PACK, and how many user
     * bytes the NDEF TLV may use.
     */
    public static final class NtagProfile {
        final String tagType;
        final int cfg0Page;
        final int cfg1Page;
        final int pwdPage;
        final int packPage;
        final int userBytes;

        public NtagProfile(String tagType, int cfg0Page, int cfg1Page, int pwdPage, int packPage, int userBytes) {
            this.tagType = tagType;
            this.cfg0Page = cfg0Page;
            this.cfg1Page = cfg1Page;
            this.pwdPage = pwdPage;
            this.packPage = packPage;
            this.userBytes = userBytes;
        }
    }

    /**
     * Null when the device has no NFC hardware; set once in load.
     */
    private NfcAdapter adapter;
    /**
     * The one call waiting for a tag, guarded by the instance lock together with mode; null when
     * idle or once a tag has taken it.
     */
    private PluginCall pendingCall;
    private Mode mode = Mode.NONE;

    @Override
    public void load() {
        adapter = NfcAdapter.getDefaultAdapter(getContext());
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Both flags are false without an adapter; enabled reports whether NFC is switched on.
        result.put("available", adapter != null);
        result.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        begin(call, Mode.SCAN);
    }

    @PluginMethod
    public void write(PluginCall call) {
        String url = call.getString("url", "").trim();
        String password = call.getString("passwordHex", "").trim();
        String pack = call.getString("packHex", "").trim();
        // Only a URL with the fixed card prefix, an eight-digit hex password (four bytes) and a
        // four-digit hex PACK (two bytes) pass; writeTag reads these keys again when a tag arrives
        // and relies on this check.
        if (!url.startsWith("https://cards.example/member-card/scan#") || !isHex(password, 8) || !isHex(pack, 4)) {
            call.reject("Invalid NFC write request", "INVALID_NFC_WRITE_REQUEST");
            return;
        }
        begin(call, Mode.WRITE);
    }

    @PluginMethod
    public void verify(PluginCall call) {
        String url = call.getString("url", "").trim();
        String password = call.getString("passwordHex", "").trim();
        String pack = call.getString("packHex", "").trim();
        // The same checks as write, so verifyTag can decode the password and PACK without checking
        // them again.
        if (!url.startsWith("https://cards.example/member-card/scan#") || !isHex(password, 8) || !isHex(pack, 4)) {
            call.reject("Invalid NFC verification request", "INVALID_NFC_WRITE_REQUEST");
            return;
        }
        begin(call, Mode.VERIFY);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // The waiting call is taken and rejected; a call whose tag is already being handled settles there.
        PluginCall previousCall;
        synchronized (this) { previousCall = pendingCall; pendingCall = null; }
        if (previousCall != null) previousCall.reject("NFC operation cancelled", "NFC_CANCELLED");
        finishReader();
        call.resolve();
    }

    private void begin(PluginCall call, Mode nextMode) {
        // Availability is checked on the calling thread, so these failures reject at once and
        // leave any pending call in place.
        if (adapter == null) {
            call.reject("NFC is unavailable on this device", "NFC_UNAVAILABLE");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("NFC is disabled", "NFC_DISABLED");
            return;
        }
        // The swap and enableReaderMode run on the UI thread; an earlier waiting call is rejected
        // as replaced, so at most one call waits at a time.
        getActivity().runOnUiThread(() -> {
            PluginCall previousCall;
            synchronized (this) { previousCall = pendingCall; pendingCall = call; mode = nextMode; }
            if (previousCall != null) previousCall.reject("NFC operation replaced", "NFC_CANCELLED");
            // Only NFC-A is polled, and the system sound is turned off.
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
            adapter.enableReaderMode(getActivity(), this, flags, null);
        });
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // pendingCall and mode are taken together and the call is cleared, so a concurrent begin or
        // cancel neither pairs one call with another call's mode nor settles this call again. Every
        // path below resolves or rejects exactly once and then tears down reader mode, unless a
        // newer call has started it again.
        PluginCall call;
        Mode activeMode;
        synchronized (this) { call = pendingCall; activeMode = mode; pendingCall = null; }
        // A tag that arrives after cancel, or after another tag took the call, is ignored and
        // reader mode is left as it is.
        if (call == null || activeMode == Mode.NONE) return;
        try {
            JSObject result = activeMode == Mode.WRITE ? writeTag(tag, call)
                : activeMode == Mode.VERIFY ? verifyTag(tag, call)
                : scanTag(tag);
            call.resolve(result);
            finishReader();
        } catch (NfcOperationException error) {
            call.reject(error.getMessage(), error.code);
            finishReader();
        } catch (Exception error) {
            call.reject("NFC operation failed", "NFC_OPERATION_FAILED", error);
            finishReader();
        }
    }

    /**
     * Reader mode is turned off on the UI thread; without an activity there is nothing to turn it
     * off on, so the shared state is just cleared.
     */
    private void finishReader() { Activity activity = getActivity(); if (activity != null) activity.runOnUiThread(() -> releaseReader(activity)); else { pendingCall = null; mode = Mode.NONE; } }
    /**
     * Runs under the lock; if begin has stored a newer call in the meantime, reader mode and mode
     * are left for that call.
     */
    private synchronized void releaseReader(Activity activity) { if (pendingCall != null) return; if (adapter != null) adapter.disableReaderMode(activity); mode = Mode.NONE; }

    private JSObject scanTag(Tag tag) throws Exception {
        // NDEF is read and closed before MifareUltralight connects, because only one technology of
        // a tag can be connected at a time.
        String value = readNdefValue(tag);
        JSObject result = new JSObject();
        result.put("value", value);
        result.put("tagType", "ndef");
        result.put("writeProtected", false);

        MifareUltralight ultralight = MifareUltralight.get(tag);
        // Tags without this technology are reported as plain ndef and carry no permanentlyLocked
        // field.
        if (ultralight == null) return result;
        try {
            ultralight.connect();
            NtagProfile profile = detectSupportedNtag(ultralight);
            // A read at CFG0 returns CFG0, CFG1, PWD and PACK, so byte 3 is AUTH0 and byte 4 is
            // the ACCESS byte.
            byte[] configPage = readPages(ultralight, profile.cfg0Page);
            int authPage = configPage[3] & 0xff;
            boolean writeLocked = (configPage[4] & 0x40) != 0;
            result.put("tagType", profile.tagType);
            // AUTH0 at or below the PACK page means some pages need the password; for example,
            // AUTH0 4 on an NTAG213 (PACK page 0x2c) counts as protected.
            result.put("writeProtected", authPage <= profile.packPage);
            result.put("permanentlyLocked", writeLocked);
        } finally {
            closeQuietly(ultralight);
        }
        return result;
    }

    private JSObject writeTag(Tag tag, PluginCall call) throws Exception {
        String url = call.getString("url", "").trim();
        byte[] newPassword = decodeHex(call.getString("passwordHex", ""));
        byte[] pack = decodeHex(call.getString("packHex", ""));
        String previousPasswordHex = call.getString("previousPasswordHex", "").trim();
        // The previous key is optional and is ignored unless it is exactly eight hex digits.
        byte[] previousPassword = isHex(previousPasswordHex, 8) ? decodeHex(previousPasswordHex) : null;

        MifareUltralight ultralight = MifareUltralight.get(tag);
        // A tag without this technology cannot be NTAG21x, so it gets the same rejection as an
        // unknown version.
        if (ultralight == null) throw unsupportedNtag();
        try {
            ultralight.connect();
            NtagProfile profile = detectSupportedNtag(ultralight);
            byte[] configPage = readPages(ultralight, profile.cfg0Page);
            int initialAuthPage = configPage[3] & 0xff;
            if ((configPage[4] & 0x40) != 0) {
                throw new NfcOperationException("This tag has an irreversible configuration lock", "TAG_PERMANENTLY_LOCKED");
            }
            // AUTH0 at or below the PACK page means part of memory is already password protected.
            // The previous key is tried without a PACK check, then the requested key with one, so
            // rerunning a write on a card that already holds the target key succeeds. A failed
            // PWD_AUTH leaves the tag idle, so it is reconnected before the second attempt.
            if (initialAuthPage <= profile.packPage) {
                boolean authenticated = previousPassword != null && authenticate(ultralight, previousPassword, null);
                if (!authenticated && previousPassword != null) { closeQuietly(ultralight); ultralight.connect(); }
                if (!authenticated && !authenticate(ultralight, newPassword, pack)) {
                    throw new NfcOperationException("This card is protected by a different ATSA write key", "TAG_AUTH_FAILED");
                }
            }

            // The URI record is encoded before anything on the tag changes, and encodeType2Tlv
            // throws if it does not fit in userBytes.
            byte[] payload = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(url) }).toByteArray();
            byte[] tlv = encodeType2Tlv(payload, profile.userBytes);
            writeNdefBytes(ultralight, tlv);
            // The TLV is read back byte for byte before any protection is written, so a failed
            // content write leaves the old configuration in place.
            if (!Arrays.equals(tlv, readUserBytes(ultralight, tlv.length))) {
                throw new NfcOperationException("NFC content verification failed", "NFC_VERIFY_FAILED");
            }

            // The PACK page keeps its last two bytes and takes the requested PACK in its first
            // two.
            byte[] packConfig = Arrays.copyOfRange(configPage, 12, 16);
            packConfig[0] = pack[0];
            packConfig[1] = pack[1];
            byte[] access = Arrays.copyOfRange(configPage, 4, 8);
            // ACCESS keeps only the bits in 0x38, which clears every bit that the 0xc7 check below
            // requires to be zero, including the 0x40 lock bit tested above.
            access[0] = (byte) (access[0] & 0x38);
            byte[] auth0 = Arrays.copyOfRange(configPage, 0, 4);
            // AUTH0 becomes USER_START_PAGE, and the other three bytes of CFG0 are written back
            // unchanged.
            auth0[3] = USER_START_PAGE;

            // AUTH0 is written last so protection only takes effect once password and PACK are in place.
            writePage(ultralight, profile.pwdPage, newPassword);
            writePage(ultralight, profile.packPage, packConfig);
            writePage(ultralight, profile.cfg1Page, access);
            writePage(ultralight, profile.cfg0Page, auth0);

            byte[] verifyConfig = readPages(ultralight, profile.cfg0Page);
            int authPage = verifyConfig[3] & 0xff;
            int access0 = verifyConfig[4] & 0xff;
            // Protection counts as set only if the read-back shows AUTH0 at 4 with the 0xc7 bits
            // clear and the new password returns the new PACK.
            boolean requiredProtectionSet = authPage == USER_START_PAGE && (access0 & 0xc7) == 0;
            if (!requiredProtectionSet || !authenticate(ultralight, newPassword, pack)) {
                throw new NfcOperationException("NFC write protection verification failed", "NFC_PROTECTION_FAILED");
            }

            JSObject result = new JSObject();
            result.put("value", url);
            result.put("tagType", profile.tagType);
            result.put("writeProtected", true);
            result.put("verified", true);
            return result;
        } finally {
            closeQuietly(ultralight);
        }
    }

    /**
     * Any failure throws before the NDEF read, and the stored value must then equal the trimmed
     * URL exactly.
     */
    private JSObject verifyTag(Tag tag, PluginCall call) throws Exception {
        String url = call.getString("url", "").trim();
        byte[] expectedPassword = decodeHex(call.getString("passwordHex", ""));
        byte[] expectedPack = decodeHex(call.getString("packHex", ""));
        MifareUltralight ultralight = MifareUltralight.get(tag);
        if (ultralight == null) throw unsupportedNtag();
        NtagProfile profile;
        try {
            ultralight.connect();
            profile = detectSupportedNtag(ultralight);
            byte[] configPage = readPages(ultralight, profile.cfg0Page);
            int authPage = configPage[3] & 0xff;
            boolean writeLocked = (configPage[4] & 0x40) != 0;
            if (writeLocked) throw new NfcOperationException("This tag has an irreversible configuration lock", "TAG_PERMANENTLY_LOCKED");
            // AUTH0 past the PACK page means no page is password protected.
            if (authPage > profile.packPage) throw new NfcOperationException("This card is not protected by an ATSA write key", "NFC_NOT_PROTECTED");
            if (!authenticate(ultralight, expectedPassword, expectedPack)) throw new NfcOperationException("This card is protected by a different ATSA write key", "TAG_AUTH_FAILED");
        } finally {
            // The tag is closed before readNdefValue connects Ndef; profile is always assigned by
            // now, because any failure in the try block throws.
            closeQuietly(ultralight);
        }

        String value = readNdefValue(tag);
        if (!url.equals(value)) throw new NfcOperationException("NFC content verification failed", "NFC_VERIFY_FAILED");
        JSObject result = new JSObject();
        result.put("value", value);
        result.put("tagType", profile.tagType);
        result.put("writeProtected", true);
        result.put("verified", true);
        return result;
    }

    /**
     * Returns the first URI record's value, or else the first readable text record. It returns
     * empty when the tag has no NDEF, the message is empty, or no such record exists.
     */
    private String readNdefValue(Tag tag) throws Exception {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) return "";
        try {
            ndef.connect();
            NdefMessage message = ndef.getNdefMessage();
            if (message == null) return "";
            for (NdefRecord record : message.getRecords()) {
                Uri uri = record.toUri();
                if (uri != null) return uri.toString();
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    byte[] payload = record.getPayload();
                    if (payload.length == 0) continue;
                    // The text record's status byte holds the language code length in its low six
                    // bits, and the text starts after it; status 0x02 with "en" gives offset 3.
                    int textOffset = (payload[0] & 0x3f) + 1;
                    if (textOffset < payload.length) return new String(payload, textOffset, payload.length - textOffset, StandardCharsets.UTF_8).trim();
                }
            }
            return "";
        } finally {
            closeQuietly(ndef);
        }
    }

    /**
     * Byte 6 of the GET_VERSION reply is compared with the three storage sizes; a reply shorter
     * than eight bytes, or any other size, throws NTAG21X_REQUIRED.
     */
    private NtagProfile detectSupportedNtag(MifareUltralight ultralight) throws Exception {
        byte[] version = ultralight.transceive(new byte[] { GET_VERSION });
        if (version == null || version.length < 8) throw unsupportedNtag();
        int storageSize = version[6] & 0xff;
        if (storageSize == NTAG213_STORAGE_SIZE) {
            // The arguments are the type, the CFG0, CFG1, PWD and PACK page numbers, and then the
            // user bytes.
            return new NtagProfile("ntag213", 0x29, 0x2a, 0x2b, 0x2c, 144);
        }
        if (storageSize == NTAG215_STORAGE_SIZE) {
            return new NtagProfile("ntag215", 0x83, 0x84, 0x85, 0x86, 504);
        }
        if (storageSize == NTAG216_STORAGE_SIZE) {
            return new NtagProfile("ntag216", 0xe3, 0xe4, 0xe5, 0xe6, 888);
        }
        throw unsupportedNtag();
    }

    private NfcOperationException unsupportedNtag() {
        return new NfcOperationException("Only NTAG213, NTAG215, and NTAG216 cards are supported", "NTAG21X_REQUIRED");
    }

    private byte[] readPages(MifareUltralight ultralight, int startPage) throws Exception {
        // READ returns 16 bytes covering four pages from startPage; any extra bytes are dropped
        // and shorter replies throw.
        byte[] response = ultralight.transceive(new byte[] { PAGE_READ, (byte) startPage });
        if (response == null || response.length < 16) throw new NfcOperationException("Unable to read supported NTAG21x memory", "NFC_READ_FAILED");
        return Arrays.copyOf(response, 16);
    }

    private boolean authenticate(MifareUltralight ultralight, byte[] password, byte[] expectedPack) {
        // Any transceive failure counts as a failed login. With a null expectedPack, any reply of
        // two or more bytes passes, and writeTag relies on this for the previous password.
        try {
            byte[] response = ultralight.transceive(new byte[] { PWD_AUTH, password[0], password[1], password[2], password[3] });
            if (response == null || response.length < 2) return false;
            return expectedPack == null || (response[0] == expectedPack[0] && response[1] == expectedPack[1]);
        } catch (Exception error) {
            return false;
        }
    }

    private void writePage(MifareUltralight ultralight, int page, byte[] data) throws Exception {
        if (data.length != 4) throw new IllegalArgumentException("Page data must contain four bytes");
        byte[] response = ultralight.transceive(new byte[] { PAGE_WRITE, (byte) page, data[0], data[1], data[2], data[3] });
        // 0x0a is the tag's ACK; an empty reply or any other first byte throws NFC_WRITE_FAILED.
        if (response == null || response.length == 0 || response[0] != 0x0a) throw new NfcOperationException("Unable to write supported NTAG21x memory", "NFC_WRITE_FAILED");
    }

    /**
     * Wraps the message as a Type 2 TLV: 0x03, then a one-byte length below 255 or 0xff followed
     * by two length bytes, then the message, then the 0xfe terminator. A 20-byte message gives
     * 1+1+20+1 = 23 bytes.
     */
    private byte[] encodeType2Tlv(byte[] ndef, int userBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x03);
        if (ndef.length < 0xff) {
            output.write(ndef.length);
        } else {
            output.write(0xff);
            output.write((ndef.length >> 8) & 0xff);
            output.write(ndef.length & 0xff);
        }
        output.write(ndef);
        output.write(0xfe);
        byte[] tlv = output.toByteArray();
        if (tlv.length > userBytes) throw new NfcOperationException("NFC payload is too large", "NFC_PAYLOAD_TOO_LARGE");
        return tlv;
    }

    private byte[] readUserBytes(MifareUltralight ultralight, int length) throws Exception {
        // Reads in 16-byte steps from page 4 and copies only what is needed; for 23 bytes it reads
        // pages 4 and 8 and takes 16 bytes and then 7.
        byte[] data = new byte[length];
        int copied = 0;
        int page = USER_START_PAGE;
        while (copied < length) {
            byte[] block = readPages(ultralight, page);
            int bytes = Math.min(block.length, length - copied);
            System.arraycopy(block, 0, data, copied, bytes);
            copied += bytes;
            page += 4;
        }
        return data;
    }

    private void writeNdefBytes(MifareUltralight ultralight, byte[] payload) throws Exception {
        // Page 4 first gets an empty TLV of length 0. Pages 5 onward then get bytes 4 and up, and
        // page 4 gets its real bytes last, so the length appears only once the body is in place.
        // For 23 bytes padded to 24, the loop writes offsets 4 to 20 to pages 5 to 9.
        int paddedLength = ((payload.length + 3) / 4) * 4;
        byte[] padded = Arrays.copyOf(payload, paddedLength);
        writePage(ultralight, USER_START_PAGE, new byte[] { 0x03, 0x00, 0x00, 0x00 });
        for (int offset = USER_START_PAGE; offset < padded.length; offset += 4) {
            writePage(ultralight, (offset / 4) + USER_START_PAGE, Arrays.copyOfRange(padded, offset, offset + 4));
        }
        writePage(ultralight, USER_START_PAGE, Arrays.copyOfRange(padded, 0, 4));
    }

    private static boolean isHex(String value, int length) {
        // Exactly length hex digits are required; null fails.
        return value != null && value.matches("[0-9a-fA-F]{" + length + "}");
    }

    private static byte[] decodeHex(String value) {
        // Two digits make one byte, and an odd trailing digit is ignored; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[value.length() / 2];
        for (int index = 0; index < bytes.length; index += 1) {
            int offset = index * 2;
            bytes[index] = (byte) Integer.parseInt(value.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    private static void closeQuietly(TagTechnology technology) {
        // Close failures are swallowed, so a finally block never hides the result or the original
        // exception.
        if (technology == null) return;
        try {
            technology.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void handleOnDestroy() { pendingCall = null; finishReader(); super.handleOnDestroy(); }
}
