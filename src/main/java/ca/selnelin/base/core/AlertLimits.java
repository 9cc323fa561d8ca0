package ca.selnelin.base.core;

/**
 * Préréglages et bornes des seuils d'alarme. Pur Java.
 */
public final class AlertLimits {
    private AlertLimits() {}

    public static final double VAC = 25.0;
    public static final double BAT = 20.0;
    public static final double STALE = 60.0; // données anciennes, minutes
    public static final double LEVEL = 90.0;

    private static double clamp(double value, double min, double max, double fallback) {
        // NaN or infinity falls back to the preset; other values are clamped, so vac(45) gives 30
        // and vac(0) gives 1.
        if (Double.isNaN(value) || Double.isInfinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    public static double vac(double v) { return clamp(v, 1, 30, VAC); }
    public static double bat(double v) { return clamp(v, 1, 60, BAT); }
    /**
     * Minutes, from 10 up to one day.
     */
    public static double stale(double v) { return clamp(v, 10, 1440, STALE); }
    public static double level(double v) { return clamp(v, 50, 100, LEVEL); }

    /** Conflit de synchronisation : la version distante gagne si elle est plus récente. */
    public static boolean remoteWins(long localTs, long remoteTs) {
        // With equal timestamps the local version wins.
        return remoteTs > localTs;
    }
}
