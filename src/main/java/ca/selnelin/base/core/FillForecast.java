package ca.selnelin.base.core;

import java.util.Locale;

/**
 * Prévision « dans environ N min » par régression linéaire sur la
 * fenêtre des dernières mesures de niveau. Au-delà de MAX_MINUTES,
 * ou si la pente ou le R² sont trop faibles, rien n'est annoncé.
 *
 * Fonction pure : série datée + cible → minutes (ou -1 si indéfinie).
 */
public final class FillForecast {

    /** Dernière mesure plus vieille que 15 min : pas de prévision. */
    public static final long STALE_MS = 15L * 60 * 1000;

    /** Fenêtre de régression. */
    public static final long WINDOW_MS = 45L * 60 * 1000;

    /** Il faut au moins 10 min d'historique. */
    public static final long MIN_SPAN_MS = 10L * 60 * 1000;

    /** Nombre minimal de points dans la régression. */
    public static final int MIN_POINTS = 4;

    /** Pente plancher : en dessous du bruit, rien n'est prévisible. */
    public static final double MIN_RATE = 0.05;

    /** Qualité plancher de la régression (R²). */
    public static final double MIN_R2 = 0.6;

    /** Au-delà de 8 h, on n'annonce rien. */
    public static final int MAX_MINUTES = 480;

    /** Chute supérieure à DROP sur la fenêtre → la régression repart de ce point. */
    public static final double DROP = 3.0;

    private FillForecast() {}

    /**
     * Minutes avant que le niveau atteigne {@code target} (>= 1),
     * 0 si déjà atteint, -1 si indéfini. Régression par moindres
     * carrés sur les mesures depuis le dernier creux (chute > DROP).
     */
    public static int minutesTo(long[] ts, double[] value, long now, double target) {
        int start = -1;
        int last = -1;
        for (int i = 0; i < ts.length; i++) {
            if (Double.isNaN(value[i])) continue;
            if (ts[i] > now || ts[i] < now - WINDOW_MS) continue;
            // A fall of more than DROP below the previous kept point restarts the regression
            // there, so only the current rise is fitted. Points before that trough are ignored.
            if (start >= 0 && last >= 0 && value[i] < value[last] - DROP) start = i;
            if (start < 0) start = i;
            last = i;
        }
        // Both empty windows and stale data give -1. The staleness check uses the most recent kept
        // point, not the end of the array.
        if (last < 0 || (now - ts[last]) > STALE_MS) return -1;
        if (value[last] >= target) return 0;
        long t0 = ts[start];
        double st = 0, sy = 0, stt = 0, sty = 0, syy = 0;
        int n = 0;
        for (int i = start; i <= last; i++) {
            if (Double.isNaN(value[i])) continue;
            if (ts[i] > now || ts[i] < now - WINDOW_MS) continue;
            // Time is expressed in minutes from the first fitted point, so the slope is in units
            // per minute. Small x values also keep the squared sums well conditioned.
            double x = (ts[i] - t0) / 60000.0;
            double y = value[i];
            st += x; sy += y; stt += x * x; sty += x * y; syy += y * y; n++;
        }
        // The span is measured from the restart point. A long history from before a drop does not
        // count toward MIN_SPAN_MS.
        if (n < MIN_POINTS || (ts[last] - t0) < MIN_SPAN_MS) return -1;
        double denom = n * stt - st * st;
        if (denom <= 0) return -1;
        double rate = (n * sty - st * sy) / denom;
        double cov = n * sty - st * sy;
        double varY = n * syy - sy * sy;
        // R² is cov² / (varX·varY), with both terms scaled by n. A flat series (varY ≈ 0) is
        // scored 0, so it is rejected.
        double r2 = varY <= 1e-9 ? 0 : (cov * cov) / (denom * varY);
        if (rate < MIN_RATE || r2 < MIN_R2) return -1;
        double minutes = (target - value[last]) / rate;
        if (minutes > MAX_MINUTES) return -1;
        // A tiny positive remainder still reports at least 1 minute, keeping 0 reserved for
        // "already reached".
        return (int) Math.max(1, Math.round(minutes));
    }

    /** « environ 45 min » / « environ 2 h 05 » (pas de 5 min). */
    public static String text(int minutes) {
        if (minutes < 60) {
            // Values round to the nearest 5, e.g. 57 → 55. Below 3 minutes the step would be 0, so
            // the raw value is shown instead, e.g. 2 → "environ 2 min".
            int step = Math.round(minutes / 5f) * 5;
            return "environ " + (step >= 5 ? step : minutes) + " min";
        }
        int h = minutes / 60;
        int m = Math.round((minutes % 60) / 5f) * 5;
        // Rounding can carry into the hour, e.g. 118 min gives h = 1 and m = 60, which becomes
        // "environ 2 h".
        if (m == 60) {
            h += 1;
            m = 0;
        }
        return "environ " + h + " h" + (m > 0 ? " " + String.format(Locale.ROOT, "%02d", m) : "");
    }
}
