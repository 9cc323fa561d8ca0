package ca.selnelin.base.core;

/**
 * Trames de commande de la passerelle : lecture/écriture des
 * registres, bloc de configuration radio et redémarrage.
 */
public final class GatewayCommands {

    private GatewayCommands() {}

    /** Lecture d'un registre (0x03). */
    public static byte[] readRegister(int addr, int regLen, int readLen) {
        // Each argument is truncated to its low 8 bits, so values above 255 wrap.
        return new byte[]{0x03, (byte) addr, (byte) regLen, (byte) readLen};
    }

    /** Écriture d'un registre sur 1 octet (0x04). */
    public static byte[] writeRegister(int addr, int value) {
        // The layout is command, 0x00, address, length 1, value. Only the low byte of value is
        // sent.
        return new byte[]{0x04, 0x00, (byte) addr, 0x01, (byte) value};
    }

    /** Écriture du bloc de configuration radio : octet de type 0x0A + 6 octets. */
    public static byte[] writeDyn(RadioConfig cfg) {
        byte[] d = cfg.dynBytes();
        byte[] out = new byte[7];
        out[0] = 0x0A;
        // Only the first 6 bytes of dynBytes() are copied. That array must hold at least 6 bytes,
        // or arraycopy throws.
        System.arraycopy(d, 0, out, 1, 6);
        return out;
    }

    /** Sauvegarde en EEPROM : 0x0B, 0x02. */
    public static byte[] saveToEeprom() {
        return new byte[]{0x0B, 0x02};
    }

    /** Redémarrage de la passerelle (0x02). */
    public static byte[] reset() {
        return new byte[]{0x02, 0x00};
    }

    // Codes de réponse de la passerelle.
    public static final int REPLY_RESET = 0x12;
    public static final int REPLY_READ = 0x13;
    public static final int REPLY_WRITE = 0x14;
    public static final int REPLY_DYN = 0x1A;
    public static final int REPLY_TRANSFER = 0x1B;
}
