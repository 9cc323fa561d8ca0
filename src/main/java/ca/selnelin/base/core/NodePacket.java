package ca.selnelin.base.core;

import java.util.Arrays;

/**
 * Paquet applicatif d'un module. Deux enveloppes acceptees, meme disposition :
 *
 *   Mesure  26 | phase(<=15) | baseRSSI | type reponse | mac(3) | donnees...
 *   Appele  2D | phase | baseRSSI | 9E | mac(3) | donnees...
 *
 * mac = uint24 little-endian.
 */
public final class NodePacket {
    public final int phase;          // index du module dans le cycle (mesure)
    public final int baseRssi;       // octet brut (0..255)
    public final int replyType;      // 9E = reponse de mesure
    public final int mac;
    public final byte[] data;        // donnees apres l'en-tete de 7 octets

    public static final int ID = 0x26;         // 38, mesure periodique
    public static final int ID_CALLED = 0x2D;  // 45, module appele (mesure a la demande)
    public static final int REPLY_MEASURE = 0x9E;

    private NodePacket(int phase, int baseRssi, int replyType, int mac, byte[] data) {
        this.phase = phase; this.baseRssi = baseRssi; this.replyType = replyType;
        this.mac = mac; this.data = data;
    }

    /** Parse d'apres les premiers octets du paquet brut trame ; null si non compatible. */
    public static NodePacket parse(byte[] m) {
        // Seven bytes is the shortest header: id, phase, RSSI, reply type and the 3-byte MAC.
        if (m == null || m.length < 7) return null;
        int id = m[0] & 0xff;
        // A periodic packet needs phase <= 15. A called packet needs reply type 9E, and its phase
        // is not checked.
        if (!((id == ID && (m[1] & 0xff) <= 15) || (id == ID_CALLED
                && (m[3] & 0xff) == REPLY_MEASURE))) return null;
        int mac = (m[4] & 0xff) | ((m[5] & 0xff) << 8) | ((m[6] & 0xff) << 16);
        return new NodePacket(m[1] & 0xff, m[2] & 0xff, m[3] & 0xff, mac,
                Arrays.copyOfRange(m, 7, m.length));
    }

    /** Construit un paquet de mesure (id 0x26). */
    public static byte[] build(int phase, int baseRssi, int replyType, int mac, byte[] data) {
        // build always writes id 0x26, even when a called packet is being reproduced.
        byte[] p = new byte[7 + data.length];
        p[0] = (byte) ID;
        p[1] = (byte) phase;
        p[2] = (byte) baseRssi;
        p[3] = (byte) replyType;
        p[4] = (byte) mac;
        p[5] = (byte) (mac >> 8);
        p[6] = (byte) (mac >> 16);
        System.arraycopy(data, 0, p, 7, data.length);
        return p;
    }

    /** Adresse en notation pointee a quatre octets. */
    public static String macString(int mac) {
        return ((mac >> 24) & 0xff) + "." + ((mac >> 16) & 0xff) + "."
                + ((mac >> 8) & 0xff) + "." + (mac & 0xff);
    }

    /**
     * Adresse module saisie en notation pointee (3 ou 4 octets, le premier a 0
     * si 4) ou en MAC brut 24 bits hexadecimal ("ca79e0"). Renvoie -1 si la
     * saisie ne designe aucune adresse valide.
     */
    public static int parseMac(String s) {
        if (s == null) return -1;
        s = s.trim();
        try {
            if (s.indexOf('.') >= 0) {
                // A trailing dot is dropped by split, so "1.2.3." is read as three octets.
                String[] o = s.split("\\.");
                if (o.length < 3 || o.length > 4) return -1;
                int mac = 0;
                for (int i = 0; i < o.length; i++) {
                    int v = Integer.parseInt(o[i].trim());
                    if (v < 0 || v > 255) return -1;
                    // 4 octets : le premier est toujours 0 (MAC 24 bits)
                    if (o.length == 4 && i == 0) {
                        if (v != 0) return -1;
                        continue;
                    }
                    // Octets are packed most significant first, the reverse of the byte order on
                    // the wire.
                    mac = (mac << 8) | v;
                }
                return mac;
            }
            String hex = s.replace(":", "").replace(" ", "");
            if (hex.length() < 1 || hex.length() > 6) return -1;
            // Up to 6 hex digits keeps the value within 24 bits and non-negative. A sign such as
            // "-1" still parses here.
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
