package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.List;

/** Détecte les courses de sève dans une série en %.
 *  Une course part d'un creux, se termine après une descente nette depuis son sommet
 *  ou un trou dans les mesures, et n'est retenue que si son gain atteint MIN_GAIN. */
public final class SapRuns {
    /** % minimum monté depuis un creux pour qu'une course soit crédible. */
    public static final double MIN_GAIN = 3.0;
    /** Fin de course si aucune mesure pendant ce délai. */
    public static final long GAP_MS = 3 * 60 * 60 * 1000L;
    /** Fin de course après une descente nette depuis le sommet. */
    public static final double DROP = 2.0;
    /** Hausse minimale au-dessus du creux pour ouvrir une course. */
    public static final double MIN_START = 1.0;

    public static final class Run {
        public long start, end;
        public double startPct, endPct, gainPct;
        public int durationMin, mac;
        public String name = "";
        public Long volume;
    }

    private SapRuns() { }

    /**
     * ts and v are parallel arrays in time order, and v must be at least as long as ts. NaN values
     * are skipped and neither extend a run nor end one.
     */
    public static List<Run> detect(long[] ts, double[] v) {
        List<Run> out = new ArrayList<>();
        double min = 0, peak = 0, startVal = 0;
        long minTs = 0, peakTs = 0, lastUpTs = 0;
        boolean have = false, inRun = false;
        for (int i = 0; i < ts.length; i++) {
            double x = v[i];
            if (Double.isNaN(x)) continue;
            if (!inRun) {
                // While idle, min follows the lowest value. A run opens once a value is at least
                // MIN_START above that trough.
                if (!have || x <= min) {
                    min = x; minTs = ts[i]; have = true;
                } else if (x >= min + MIN_START) {
                    inRun = true; startVal = min; peak = x; peakTs = ts[i]; lastUpTs = ts[i];
                }
                continue;
            }
            // The gap is measured from the last sample that kept the run alive, not from the peak.
            boolean inTime = ts[i] - lastUpTs <= GAP_MS;
            // The peak is raised before the drop test, so a new high within GAP_MS never ends the
            // run; one after a longer gap ends it at the old peak.
            if (x >= peak && inTime) { peak = x; peakTs = ts[i]; }
            if (x > peak - DROP && inTime) {
                lastUpTs = ts[i];
            } else {
                // The sample that ends a run becomes the new trough, so it can start the next run.
                // A run spans from its trough (minTs) to its peak (peakTs).
                add(out, minTs, peakTs, startVal, peak);
                inRun = false; min = x; minTs = ts[i]; have = true;
            }
        }
        // A run still open at the end of the series is kept if its gain is large enough.
        if (inRun) add(out, minTs, peakTs, startVal, peak);
        return out;
    }

    private static void add(List<Run> out, long s, long e, double a, double b) {
        double gain = b - a;
        // Example: from 10 % to 12.5 % is dropped, while from 10 % to 14 % is kept with a gain of
        // 4.0.
        if (gain < MIN_GAIN) return;
        Run r = new Run();
        r.start = s; r.end = e;
        r.durationMin = (int) Math.round((e - s) / 60000.0);
        r.gainPct = Math.round(gain * 10) / 10.0;
        r.startPct = Math.round(a * 10) / 10.0;
        r.endPct = Math.round(b * 10) / 10.0;
        out.add(r);
    }

    /** Vrai si a compte moins de sève que b : volume s'il est connu des deux côtés, sinon cumul. */
    public static boolean smaller(Run a, Run b) {
        // When only one side has a volume, the comparison falls back to the gain.
        if (a.volume != null && b.volume != null) return a.volume < b.volume;
        return a.gainPct < b.gainPct;
    }

    /** Avec un volume noté sur au moins une course, seules les courses avec volume comptent ;
     *  sinon toutes, comparées au cumul.
     *  [petit, gros] ; avec une seule course, c'est la même. */
    public static Run[] extremes(List<Run> runs) {
        boolean vol = false;
        // Only a volume above 0 counts as noted.
        for (Run r : runs) if (r.volume != null && r.volume > 0) vol = true;
        Run min = null, max = null;
        for (Run r : runs) {
            if (vol && (r.volume == null || r.volume <= 0)) continue;
            // On ties, the first run in the list is kept for both min and max. An empty list gives
            // {null, null}.
            if (min == null || smaller(r, min)) min = r;
            if (max == null || smaller(max, r)) max = r;
        }
        return new Run[]{min, max};
    }
}
