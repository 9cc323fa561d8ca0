package ca.selnelin.base.core;

/**
 * Position GPS d'une station, en DEGRES. Deux sources : le GPS du telephone
 * (precision connue) ou la saisie manuelle (accuracy marqueur MANUAL_ACC).
 * accuracy est en metres et sert a colorer la qualite localement.
 * lat/lon = 0,0 est traite comme une position absente.
 */
public final class Position {
    public final double lat;        // degres
    public final double lon;
    public final double accuracy;   // metres

    public Position(double lat, double lon, double accuracy) {
        this.lat = lat; this.lon = lon; this.accuracy = accuracy;
    }

    /** Seuils de qualite (metres) : vert ≤ GOOD_M, ambre ≤ WEAK_M, rouge sinon. */
    public static final double GOOD_M = 15;
    public static final double WEAK_M = 50;
    /** Precision marqueur d'une position saisie a la main. */
    public static final double MANUAL_ACC = 0.5;

    /**
     * The manual marker is matched by exact equality; any measured accuracy of exactly 0.5 m is
     * also read as manual.
     */
    public static boolean manual(double a) { return a == MANUAL_ACC; }

    public static String quality(double acc) {
        // Zero, negative or NaN accuracy counts as unknown and is shown as weak.
        if (Double.isNaN(acc) || acc <= 0) return "weak";
        if (acc <= GOOD_M) return "good";
        if (acc <= WEAK_M) return "fair";
        return "weak";
    }

    /** false si NaN, hors bornes, ou (lat, lon) = 0,0 exact. */
    public static boolean valid(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return false;
        // Only the exact point 0,0 is refused; a position with just one coordinate at 0 is valid.
        return lat != 0.0 || lon != 0.0;
    }

    /** Conversion degres -> micro-degres. */
    public static long microdeg(double deg) {
        return Math.round(deg * 1e6);
    }
}
