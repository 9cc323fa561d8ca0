package ca.selnelin.base.core;

/**
 * Construction des paquets de donnees de mesure : chaque champ est quantifie
 * a sa resolution puis range en bits.
 */
public final class PacketBuilder {
    private PacketBuilder() {}

    private static long quantize(double value, double resolution) {
        // Example: 12.345 at a resolution of 0.01 gives 1235. Bits.put stores only the low bits of
        // the field width.
        return Math.round(value / resolution);
    }

    /** Vacuum : compteur(8) secondes(16) depression(16) temp module(8)
     *  temp air(16) pression(16) = 10 o ; 320 si temp air/pression absente. */
    public static byte[] vacuum(int sendCount, double seconds, double vacuum,
                                double moduleTemp, Double airTemp, Double pressure) {
        byte[] p = new byte[10];
        Bits.put(p, 0, 8, sendCount);
        Bits.put(p, 8, 16, quantize(seconds, 0.01));
        Bits.put(p, 24, 16, quantize(vacuum, 0.01));
        Bits.put(p, 40, 8, quantize(moduleTemp, 0.05));
        // 320 is written in place of a missing air temperature or pressure, giving 32000 at 0.01.
        Bits.put(p, 48, 16, quantize(airTemp != null ? airTemp : 320, 0.01));
        Bits.put(p, 64, 16, quantize(pressure != null ? pressure : 320, 0.01));
        return p;
    }

    /** Niveau : flags(8) + fluid(5) + diff(11) + batterie(8) + valeur a 0.05(8) = 5 o. */
    public static byte[] level(int flags, int fluid, int diff, int battery,
                                double altitudeIgnored) {
        byte[] p = new byte[5];
        Bits.put(p, 0, 8, flags);
        Bits.put(p, 8, 5, fluid);
        Bits.put(p, 13, 11, diff);
        Bits.put(p, 24, 8, battery);
        Bits.put(p, 32, 8, quantize(altitudeIgnored, 0.05));
        return p;
    }

    /** Thermometre : flags(8) + temp a 0.05(8) + decimale(8) + adc a 0.001(32) = 7 o. */
    public static byte[] thermometer(int flags, double temp, int decimal,
                                      double adcValue) {
        byte[] p = new byte[7];
        Bits.put(p, 0, 8, flags);
        Bits.put(p, 8, 8, quantize(temp, 0.05));
        Bits.put(p, 16, 8, decimal);
        Bits.put(p, 24, 32, quantize(adcValue, 0.001));
        return p;
    }

}
