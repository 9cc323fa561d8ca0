/*
 * Rebuilds frames from a serial byte stream and builds outgoing ones. feed appends each byte to a
 * fixed buffer and then runs drain, which discards bytes until a 0xFB start, reads the
 * little-endian length and hands each complete payload to the listener. Discarded bytes add up in
 * skipped until takeSkipped returns and resets the count.
 */
package ca.selnelin.base.core;

/**
 * Découpage des trames série : trame = 0xFB + taille 16-bit
 * little-endian + payload ; les octets parasites entre trames sont
 * ignorés. Sans dépendance Android : testable sur la JVM.
 */
public final class FrameParser {

    public static final int START = 0xFB;
    public static final int MAX_PAYLOAD = 1024;

    public interface Listener { void onFrame(byte[] payload); }

    /**
     * Holds the largest frame, 3 header bytes plus MAX_PAYLOAD, with room to spare.
     */
    private final byte[] buf = new byte[MAX_PAYLOAD + 8];
    private int len = 0;
    private int skipped = 0;

    /** Nombre d'octets jetés (parasites ou trames invalides) depuis le dernier appel. */
    public int takeSkipped() {
        int s = skipped;
        skipped = 0;
        return s;
    }

    public void feed(byte[] src, int off, int n, Listener listener) {
        for (int i = 0; i < n; i++) {
            // When the buffer is full, the oldest byte is dropped and counted, so the write never
            // overflows.
            if (len == buf.length) drop(1);
            buf[len++] = src[off + i];
            drain(listener);
        }
    }

    private void drain(Listener listener) {
        while (len > 0) {
            int magic = buf[0] & 0xFF;
            if (magic != START) {
                drop(1);
                continue;
            }
            if (len < 3) return;
            int size = (buf[1] & 0xFF) | ((buf[2] & 0xFF) << 8);
            // A zero or oversized length means this 0xFB was not a real start. Only that one byte
            // is dropped, so a true start inside the bogus header is still found: FB 00 00 drops
            // FB, then each 00.
            if (size == 0 || size > MAX_PAYLOAD) {
                drop(1);
                continue;
            }
            // Waits for the whole payload: FB 02 00 AA BB needs len 5 and yields AA BB.
            if (len < 3 + size) return;
            byte[] payload = new byte[size];
            System.arraycopy(buf, 3, payload, 0, size);
            // The frame is removed without counting before the listener runs, so it stays consumed
            // even if the listener throws.
            drop(3 + size, false);
            listener.onFrame(payload);
        }
    }

    private void drop(int count) { drop(count, true); }

    private void drop(int count, boolean countSkipped) {
        if (countSkipped) skipped += count;
        // Shifting the rest to index 0 keeps buf[0] as the next candidate start.
        System.arraycopy(buf, count, buf, 0, len - count);
        len -= count;
    }

    /** Encadre un payload pour l'émission. */
    public static byte[] wrap(byte[] payload) {
        byte[] out = new byte[payload.length + 3];
        out[0] = (byte) START;
        out[1] = (byte) (payload.length & 0xFF);
        out[2] = (byte) ((payload.length >> 8) & 0xFF);
        System.arraycopy(payload, 0, out, 3, payload.length);
        return out;
    }

    /** Hexadécimal en MAJUSCULES, octets séparés par des espaces. */
    public static String hex(byte[] b) {
        return hex(b, 0, b.length);
    }

    public static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = 0; i < len; i++) {
            if (i > 0) sb.append(' ');
            int v = b[off + i] & 0xFF;
            // Pads single digits, so 0x0A prints as "0A".
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v).toUpperCase());
        }
        return sb.toString();
    }
}
