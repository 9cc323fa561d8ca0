package ca.selnelin.base.core;

/**
 * Ordres ENVOYES a un module via la passerelle. Charge-utile : commande
 * passerelle (AIR_COMMAND), un octet 0, un octet d'adressage, la ou les MAC
 * 24 bits (little-endian), un octet 0, puis le corps de configuration du type
 * de module.
 */
public final class NodeCommand {
    private NodeCommand() {}

    /** Types reconfigurables (non verrouilles) — libelles dans SensorMeta. */
    public static boolean pollable(int type) {
        return type == 0 || type == 1 || type == 2 || type == 10
                || type == 15 || type == 22 || type == 45;
    }

    private static long clamp16(double v) {
        // Rounds first, then clamps to the signed 16-bit range. Example: 4000.7 gives 4001, and
        // 40000 gives 32767.
        return Math.max(-32768, Math.min(32767, Math.round(v)));
    }

    /** Corps du paquet de config (sans type ni mac) ; null si non reconfigurable. */
    static byte[] config(int type, Calibration cal) {
        // Each case must return a body for every type that pollable() accepts; a null return makes
        // pollPayload reject the type.
        switch (type) {
            case 0: { // vacuum
                byte[] b = new byte[15];
                Bits.put(b, 0, 16, -100);
                Bits.put(b, 32, 16, -100);
                Bits.put(b, 64, 16, -100);
                Bits.put(b, 96, 10, 425);
                Bits.put(b, 106, 10, -200);
                return b;
            }
            case 1:
            case 15: { // niveau
                byte[] b = new byte[10];
                // The level calibration is sent in tenths. Example: an emptyLevel of 12.34 gives
                // 123.
                Bits.put(b, 0, 16, clamp16(cal.emptyLevel * 10));
                Bits.put(b, 16, 16, clamp16(cal.levelRange * 10));
                Bits.put(b, 32, 16, 32767);
                Bits.put(b, 48, 16, 32767);
                Bits.put(b, 64, 16, -32768);
                return b;
            }
            case 10: // temperature : corps vide
                return new byte[0];
            case 22: {
                byte[] b = new byte[5];
                Bits.put(b, 16, 10, 511);
                Bits.put(b, 26, 10, -512);
                return b;
            }
            case 45:
                return new byte[]{1};
            default:
                return null; // non (re)configurables
        }
    }

    /**
     * Charge-utile d'un ordre de mesure a la demande, sans tramage passerelle.
     * null si le type n'est pas reconfigurable ou si marks est hors de 1..4.
     */
    public static byte[] pollPayload(int mac, int type, Calibration cal,
                                     int marks) {
        // A null calibration is replaced by a default one, so the level types always get a body.
        byte[] cfg = config(type, cal != null ? cal : new Calibration());
        if (cfg == null || marks < 1 || marks > 4) return null;
        // Size: one module needs 7 header bytes. For several, 2 + 1 + 3*marks + 1 + 1 = 5 +
        // 3*marks. Example: with marks = 3 the header is 14 bytes.
        byte[] payload = new byte[marks <= 1 ? 7 + cfg.length
                : 5 + 3 * marks + cfg.length];
        int i = 0;
        payload[i++] = (byte) AIR_COMMAND;     // commande passerelle
        payload[i++] = 0;
        if (marks <= 1) {                      // un seul module
            payload[i++] = (byte) (ADDRESS_FLAG | POLL_CODE);
            // The 24-bit MAC is written low byte first; any bits above 24 are dropped.
            payload[i++] = (byte) mac;
            payload[i++] = (byte) (mac >> 8);
            payload[i++] = (byte) (mac >> 16);
        } else {                               // plusieurs modules marques
            payload[i++] = (byte) MULTI_MARKER;
            payload[i++] = (byte) mac;
            payload[i++] = (byte) (mac >> 8);
            payload[i++] = (byte) (mac >> 16);
            for (int m = 1; m < marks; m++) {  // MAC nulles pour les suivants
                payload[i++] = 0;
                payload[i++] = 0;
                payload[i++] = 0;
            }
            // With several modules, the poll code comes after the list of MACs and not before it.
            payload[i++] = (byte) (ADDRESS_FLAG | POLL_CODE);
        }
        payload[i++] = 0;
        System.arraycopy(cfg, 0, payload, i, cfg.length);
        return payload;
    }

    /** Ordre complet (charge-utile + tramage passerelle). */
    public static byte[] poll(int mac, int type, Calibration cal, int marks) {
        byte[] payload = pollPayload(mac, type, cal, marks);
        return payload == null ? null : FrameParser.wrap(payload);
    }

    /** Code d'ordre de mesure d'un module. */
    public static final int POLL_CODE = 14;
    /** Marqueur "plusieurs modules" de l'octet d'adressage. */
    public static final int MULTI_MARKER = 15;
    /** Indicateur d'ordre vers mac dans l'octet d'adressage. */
    public static final int ADDRESS_FLAG = 0x80;
    /** Premier octet des ordres destines a la passerelle. */
    public static final int AIR_COMMAND = 12;

    /** Vrai pour la fin de cycle observee sur le fil : 26 FF 00. */
    public static boolean isCycleEnd(byte[] m) {
        return m != null && m.length == 3 && (m[0] & 0xff) == 0x26
                && (m[1] & 0xff) == 0xff && m[2] == 0;
    }

    /**
     * Commande de relais d'une sortie, corps de 13 octets. relay=0|1,
     * pulse=false|true (continu|impulsion). null si marks > 1.
     */
    public static byte[] pollRelay(int mac, boolean relay, boolean pulse,
                                   int marks) {
        // The body is built before the marks check, but a null return makes it unused.
        byte[] cmd = new byte[13];
        Bits.put(cmd, 0, 1, relay ? 1 : 0);     // etat relais
        Bits.put(cmd, 1, 1, pulse ? 1 : 0);     // mode impulsion
        // Bits 88 and 89 are always set, whatever the relay and pulse values.
        Bits.put(cmd, 88, 1, 1);
        Bits.put(cmd, 89, 1, 1);
        if (marks > 1) return null;
        byte[] payload = new byte[7 + cmd.length];
        int i = 0;
        payload[i++] = (byte) AIR_COMMAND;
        payload[i++] = 0;
        payload[i++] = (byte) (ADDRESS_FLAG | POLL_CODE);
        payload[i++] = (byte) mac;
        payload[i++] = (byte) (mac >> 8);
        payload[i++] = (byte) (mac >> 16);
        payload[i++] = 0;
        System.arraycopy(cmd, 0, payload, i, cmd.length);
        return FrameParser.wrap(payload);
    }
}
