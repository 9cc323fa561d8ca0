package ca.selnelin.base.core;

import java.util.Map;

/** Pure-math helpers: frustum volume and gallon conversion. */
public final class TankModel {

    private TankModel() {}

    /** Display-unit multiplier: cm scales by 2.54, anything else by 1. */
    public static double factor(String levelUnit) {
        // Stored dimensions are in inches, so a cm display scales them by 2.54; for example, 10 in
        // becomes 25.4 cm.
        return "cm".equals(levelUnit) ? 2.54 : 1.0;
    }

    /**
     * Volume of water from the tank bottom up to the water surface, in cubic length units: the tank
     * is a frustum of a cone — radius r1 at the bottom, r2 at the top, total height h; {@code level}
     * is the height of water above the bottom (clamped to [0,h]). r1 == r2 degenerates to a cylinder,
     * so one formula serves cylinder, cone and frustum.
     */
    public static double frustumVolume(double level, double r1, double r2, double h) {
        // A level below 0 gives 0 and one above h gives the full volume; h must be non-zero, or
        // the division gives NaN.
        double x = Math.max(0, Math.min(h, level));
        double r = r1 + (r2 - r1) * (x / h);   // radius at the water surface
        // With r1 = r2 = 10 and x = 5, this gives π·5/3·300, or about 785.4, the same as π·r²·x.
        return Math.PI * x / 3.0 * (r1 * r1 + r1 * r + r * r);
    }

    /** Cubic units per gallon: cm³ or cubic inches, per imperial or US gallon. */
    public static double perGallon(String levelUnit, String gallonUnit) {
        boolean imp = "imp".equals(gallonUnit);
        if ("cm".equals(levelUnit)) return imp ? 4546.09 : 3785.41;   // cm³ per gallon
        // Cubic inches per imperial or US gallon, for any unit other than cm.
        return imp ? 277.419 : 231.0;
    }

    private static double num(Map<String, String> s, String k) {
        String v = s.get(k);
        if (v == null || v.length() == 0) return Double.NaN;
        // A comma is treated as a decimal mark, so "1,5" reads as 1.5.
        try { return Double.parseDouble(v.replace(',', '.')); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /**
     * Gallons for a reading, computed live. Prefers geometry {@code tankShape} + {@code tankR1/R2/
     * Height} (+levelUnit, gallonUnit) with level = {@code level} (display units) or, when null,
     * the {@code percent}; falls back to a stored {@code tankGallons} capacity scaled by percent.
     * Null when the tank isn't set up enough to convert.
     */
    public static Long gallons(Map<String, String> s, Double level, Double percent) {
        String unit = s.get("levelUnit");
        double r1 = num(s, "tankR1"), h = num(s, "tankHeight");
        String shape = s.get("tankShape");
        if (shape != null && shape.length() > 0 && r1 > 0 && h > 0) {
            // Every shape other than "cone" is treated as a cylinder; a cone missing tankR2 also
            // falls back to r1.
            double r2 = "cone".equals(shape) ? num(s, "tankR2") : r1;
            if (Double.isNaN(r2)) r2 = r1;
            // A given level in display units is brought back to inches by the factor; otherwise
            // percent times height is used, and it is already in tank units.
            Double lv = level != null ? Double.valueOf(level / factor(unit))
                      : (percent != null ? Double.valueOf(percent / 100.0 * h) : null);
            if (lv == null) return null;
            // The volume is in cubic inches, whatever the display unit.
            return Math.round(frustumVolume(lv, r1, r2, h) / perGallon("in", s.get("gallonUnit")));
        }
        // Reached when there is no shape, or r1 or height is missing or not positive; only a
        // percent can scale the stored capacity.
        double cap = num(s, "tankGallons");
        if (cap > 0 && percent != null) return Math.round(percent / 100.0 * cap);
        return null;
    }

    /** Display label for a tank content type; empty when unknown. */
    public static String typeLabel(String type) {
        if ("seve".equals(type)) return "Sève";
        if ("permeat".equals(type)) return "Perméat";
        if ("concentre".equals(type)) return "Concentré";
        return "";
    }
}
