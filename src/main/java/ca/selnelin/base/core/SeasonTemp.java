package ca.selnelin.base.core;

import java.util.Calendar;
import java.util.TimeZone;

/** Températures extrêmes de la saison pour un capteur (°C).
 *  La saison va du 1er août au 31 juillet.
 *  Sérialisation : début|min|tMin|max|tMax. */
public final class SeasonTemp {
    /** Les mesures hors de cette plage sont ignorées. */
    public static final double MIN_OK = -50;
    public static final double MAX_OK = 60;

    public long start;
    public boolean has;
    public double min, max;
    public long minTs, maxTs;

    /** Début de la saison qui contient cet instant, dans le fuseau donné. */
    public static long seasonStart(long ts, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(ts);
        // Months before August belong to the season that started the previous year. For example, a
        // July instant maps to August 1 of the year before.
        int year = c.get(Calendar.MONTH) >= Calendar.AUGUST ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
        // clear() resets the fields that set() does not touch, such as milliseconds, so the same
        // season always gives the same start.
        c.clear();
        c.set(year, Calendar.AUGUST, 1, 0, 0, 0);
        return c.getTimeInMillis();
    }

    /** Recommence à zéro si l'instant tombe dans une autre saison. Vrai si c'a été le cas. */
    public boolean roll(long ts, TimeZone tz) {
        long s = seasonStart(ts, tz);
        // Returns false when the season is unchanged, leaving the stored extremes intact.
        if (s == start) return false;
        start = s;
        has = false;
        min = max = 0;
        minTs = maxTs = 0;
        return true;
    }

    /** Considère une mesure ; vrai si elle a changé le minimum ou le maximum. */
    public boolean offer(long ts, double t) {
        // Measurements older than the season start are ignored, as are values outside -50 to 60 °C
        // and NaN.
        if (Double.isNaN(t) || t < MIN_OK || t > MAX_OK || ts < start) return false;
        if (!has) {
            has = true;
            max = min = t;
            maxTs = minTs = ts;
            return true;
        }
        boolean changed = false;
        if (t < min) { min = t; minTs = ts; changed = true; }
        if (t > max) { max = t; maxTs = ts; changed = true; }
        return changed;
    }

    public String serialize() {
        // With no extremes, the output is "start|", which parse() reads back as a season with no
        // data.
        return start + "|" + (has ? min + "|" + minTs + "|" + max + "|" + maxTs : "");
    }

    public static SeasonTemp parse(String s) {
        SeasonTemp c = new SeasonTemp();
        if (s == null) return c;
        // The -1 limit keeps empty trailing fields, so "start|" splits into two parts.
        String[] p = s.split("\\|", -1);
        try {
            c.start = Long.parseLong(p[0]);
            // An empty second field means no extremes were recorded. In that case only the start
            // is restored.
            if (p.length >= 5 && p[1].length() > 0) {
                c.min = Double.parseDouble(p[1]); c.minTs = Long.parseLong(p[2]);
                c.max = Double.parseDouble(p[3]); c.maxTs = Long.parseLong(p[4]);
                c.has = true;
            }
        } catch (RuntimeException e) {
            // valeur illisible : tout recommencer
            return new SeasonTemp();
        }
        return c;
    }
}
