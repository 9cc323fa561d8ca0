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

    /** Vacuum : rssi(8) pression(16) temperature(16) tension(8)
     *  pression port 2(16) port 3(16) = 10 o ; 320 si le port 2/3 est absent. */
    public static byte[] vacuum(int rssi, double pressure, double temperature,
                                double volts, Double pressure2, Double pressure3) {
        byte[] p = new byte[10];
        Bits.put(p, 0, 8, rssi);
        Bits.put(p, 8, 16, quantize(pressure, 0.01));
        Bits.put(p, 24, 16, quantize(temperature, 0.01));
        Bits.put(p, 40, 8, quantize(volts, 0.05));
        // 320 is written in place of a missing port 2 or port 3 pressure, giving 32000 at 0.01.
        Bits.put(p, 48, 16, quantize(pressure2 != null ? pressure2 : 320, 0.01));
        Bits.put(p, 64, 16, quantize(pressure3 != null ? pressure3 : 320, 0.01));
        return p;
    }

    /** Niveau : rssi(8) + code capteur(5) + compte CAN(11) + code d'erreur(8) + tension a 0.05(8) = 5 o. */
    public static byte[] level(int rssi, int sensorCode, int count, int errorCode,
                                double volts) {
        byte[] p = new byte[5];
        Bits.put(p, 0, 8, rssi);
        Bits.put(p, 8, 5, sensorCode);
        Bits.put(p, 13, 11, count);
        Bits.put(p, 24, 8, errorCode);
        Bits.put(p, 32, 8, quantize(volts, 0.05));
        return p;
    }

    /** Thermometre : rssi(8) + tension a 0.05(8) + code d'erreur(8) + temperature a 0.001(32) = 7 o. */
    public static byte[] thermometer(int rssi, double volts, int errorCode,
                                      double temperature) {
        byte[] p = new byte[7];
        Bits.put(p, 0, 8, rssi);
        Bits.put(p, 8, 8, quantize(volts, 0.05));
        Bits.put(p, 16, 8, errorCode);
        Bits.put(p, 24, 32, quantize(temperature, 0.001));
        return p;
    }

}
