// Stand-in for an NXP NTAG213/215/216 card (a device, not here): a simulated chip with its memory and commands
// (GET_VERSION, READ, WRITE, PWD_AUTH; the AUTH0/ACCESS/PWD/PACK configuration pages and the protection they set;
// the NDEF message in the user pages), presented to the app as a real android.nfc.Tag whose tag service is this chip.
package ntag;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;

public final class Ntag21x implements InvocationHandler {
    public static final int NTAG213 = 0x0f, NTAG215 = 0x11, NTAG216 = 0x13;
    private static final byte ACK = 0x0a;

    /** Page-wise memory: 4 bytes a page, as the chip holds it. */
    public final byte[] memory;
    private final int storageSize;
    private final int pages;
    private final int cfg0;
    private boolean authenticated;
    private boolean halted;

    /** A blank chip of the given GET_VERSION storage size byte; another value makes a smaller NTAG21x-like chip (20 pages). */
    public Ntag21x(int storageSize) {
        this.storageSize = storageSize;
        pages = storageSize == NTAG213 ? 45 : storageSize == NTAG215 ? 135 : storageSize == NTAG216 ? 231 : 20;
        cfg0 = pages - 4;
        memory = new byte[pages * 4];
        byte[] uid = new byte[7];
        new Random().nextBytes(uid);
        uid[0] = 0x04;
        System.arraycopy(uid, 0, memory, 0, 3);
        System.arraycopy(uid, 3, memory, 4, 4);
        set(3, (byte) 0xe1, (byte) 0x10, (byte) ((cfg0 - 5) * 4 / 8), (byte) 0x00);
        set(4, (byte) 0x03, (byte) 0x00, (byte) 0xfe, (byte) 0x00);
        set(cfg0, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0xff);
        set(cfg0 + 1, (byte) 0x00, (byte) 0x05, (byte) 0x00, (byte) 0x00);
        set(cfg0 + 2, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff);
    }

    private void set(int page, byte... bytes) { System.arraycopy(bytes, 0, memory, page * 4, 4); }

    public byte[] page(int page) { return Arrays.copyOfRange(memory, page * 4, page * 4 + 4); }

    public int configPage() { return cfg0; }

    /** The card as Android hands it over when it comes into the field; each call is a new presentation. */
    public Tag tag() {
        authenticated = false;
        halted = false;
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0x00 });
        Bundle ultralight = new Bundle();
        ultralight.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, ndefMessage());
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, (cfg0 - 5) * 4 - 2);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class }, this);
        byte[] uid = { memory[0], memory[1], memory[2], memory[4], memory[5], memory[6], memory[7] };
        return new Tag(uid, new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF },
            new Bundle[] { nfcA, ultralight, ndef }, 1, 1L, service);
    }

    private int auth0() { return memory[cfg0 * 4 + 3] & 0xff; }

    private int access() { return memory[(cfg0 + 1) * 4] & 0xff; }

    /** One command as the chip answers it; null is a NAK. */
    public synchronized byte[] command(byte[] command) {
        int page = command.length > 1 ? command[1] & 0xff : -1;
        switch (command[0] & 0xff) {
            case 0x60:
                return new byte[] { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, (byte) storageSize, 0x03 };
            case 0x30: {
                // PROT (ACCESS bit 7) also guards reads from AUTH0 on; PWD and PACK always read as zeros.
                if (page < 0 || page >= pages || ((access() & 0x80) != 0 && !authenticated && page >= auth0())) return null;
                byte[] out = new byte[16];
                for (int i = 0; i < 16; i++) {
                    int p = (page + i / 4) % pages;
                    out[i] = p >= cfg0 + 2 ? 0 : memory[p * 4 + i % 4];
                }
                return out;
            }
            case 0xa2: {
                if (command.length < 6 || page < 2 || page >= pages) return null;
                if (!authenticated && page >= auth0()) return null;
                // CFGLCK (ACCESS bit 6) freezes the two configuration pages for good.
                if ((access() & 0x40) != 0 && (page == cfg0 || page == cfg0 + 1)) return null;
                if (page == 2) {
                    memory[10] |= command[4];
                    memory[11] |= command[5];
                } else if (page == 3) {
                    for (int i = 0; i < 4; i++) memory[12 + i] |= command[2 + i];
                } else {
                    System.arraycopy(command, 2, memory, page * 4, 4);
                }
                return new byte[] { ACK };
            }
            case 0x1b:
                if (command.length < 5 || !Arrays.equals(Arrays.copyOfRange(command, 1, 5), page(cfg0 + 2))) return null;
                authenticated = true;
                return Arrays.copyOf(page(cfg0 + 3), 2);
            default:
                return null;
        }
    }

    /** The NDEF message of the first NDEF TLV in the user pages, or null. */
    public NdefMessage ndefMessage() {
        int index = 16, end = cfg0 * 4 - 4;
        while (index < end) {
            int type = memory[index] & 0xff;
            if (type == 0x00) { index++; continue; }
            if (type == 0xfe || index + 1 >= end) return null;
            int length = memory[index + 1] & 0xff, start = index + 2;
            if (length == 0xff) { length = ((memory[index + 2] & 0xff) << 8) | (memory[index + 3] & 0xff); start = index + 4; }
            if (type == 0x03) {
                if (length == 0 || start + length > end) return null;
                try { return new NdefMessage(Arrays.copyOfRange(memory, start, start + length)); } catch (Exception e) { return null; }
            }
            index = start + length;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "transceive": {
                // After a NAK the chip drops back to idle and answers nothing until it is selected again.
                byte[] answer = halted ? null : command((byte[]) args[1]);
                halted = answer == null;
                return answer == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null) : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
            }
            case "connect": case "reconnect": halted = false; return 0;
            case "isTagUpToDate": case "isPresent": return true;
            case "isNdef": return (memory[12] & 0xff) == 0xe1;
            case "ndefRead": return ndefMessage();
            case "getMaxTransceiveLength": return 253;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "NTAG21x stand-in";
            default:
                // setTimeout and the rest answer success (0) or nothing.
                Class<?> type = method.getReturnType();
                return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
        }
    }
}
