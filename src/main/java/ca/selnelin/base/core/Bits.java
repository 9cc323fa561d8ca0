package ca.selnelin.base.core;

/**
 * Lecture ou écriture d'un champ de bits dans un tampon d'octets : décalage
 * et longueur en bits. Les bits sont numérotés à partir de l'octet 0, bit de
 * poids faible d'abord.
 */
public final class Bits {

    private Bits() {}

    /** Le champ tient-il dans le tampon ? (utile pour refuser une trame tronquée) */
    public static boolean fits(byte[] buf, int bitOffset, int bitLength) {
        // At most 63 bits, so 1L << i stays inside a long. Offset 12 with length 8 needs
        // (12+8+7)/8 = 3 bytes.
        return bitOffset >= 0 && bitLength >= 1 && bitLength <= 63
                && (bitOffset + bitLength + 7) / 8 <= buf.length;
    }

    public static long get(byte[] buf, int bitOffset, int bitLength, boolean signed) {
        if (!fits(buf, bitOffset, bitLength)) {
            throw new IndexOutOfBoundsException("champ " + bitOffset + "+" + bitLength
                    + " hors d'un tampon de " + buf.length + " octets");
        }
        long value = 0;
        for (int i = 0; i < bitLength; i++) {
            int bit = bitOffset + i;
            // Bit 12 is bit 4 of byte 1.
            if (((buf[bit >> 3] >> (bit & 7)) & 1) != 0) value |= 1L << i;
        }
        if (signed && ((value >> (bitLength - 1)) & 1L) != 0) {
            // For example, the 4-bit field 1110 (14) becomes -2.
            value |= -1L << bitLength; // extension du signe en complément à deux
        }
        return value;
    }

    public static long unsigned(byte[] buf, int bitOffset, int bitLength) {
        return get(buf, bitOffset, bitLength, false);
    }

    public static long signed(byte[] buf, int bitOffset, int bitLength) {
        return get(buf, bitOffset, bitLength, true);
    }

    /** Écrit value (tronqué à bitLength bits) dans le champ. */
    public static void put(byte[] buf, int bitOffset, int bitLength, long value) {
        if (!fits(buf, bitOffset, bitLength)) {
            throw new IndexOutOfBoundsException("champ " + bitOffset + "+" + bitLength
                    + " hors d'un tampon de " + buf.length + " octets");
        }
        // Only the field's bits change, and bits of value above bitLength are ignored.
        for (int i = 0; i < bitLength; i++) {
            int bit = bitOffset + i;
            int mask = 1 << (bit & 7);
            if (((value >> i) & 1) != 0) {
                buf[bit >> 3] |= mask;
            } else {
                buf[bit >> 3] &= ~mask;
            }
        }
    }
}
