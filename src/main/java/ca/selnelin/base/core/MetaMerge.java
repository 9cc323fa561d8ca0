package ca.selnelin.base.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reconciliation tri-voies des metadonnees (nom, CDV, position). Pour chaque
 * champ, si une copie de base (etat a la derniere synchro) existe, le cote
 * (local ou serveur) qui a change depuis la base l'emporte ; si les deux ont
 * change, la valeur la plus recente gagne (ou la serveur en cas d'egalite).
 * Sans base (premiere synchro), la copie non vide l'emporte, en cas de conflit
 * la plus recente. Les champs numeriques sont normalises avant comparaison.
 */
public final class MetaMerge {
    private MetaMerge() {}

    /**
     * Keys whose values are compared as numbers; any other key is only trimmed, so "1.0" and "1"
     * differ for it.
     */
    private static final Set<String> NUMBERS = new LinkedHashSet<>(Arrays.asList(
            "zero1", "zero2", "zero3", "tempZero", "calEmpty", "calRange",
            "tankGallons", "tankR1", "tankR2", "tankHeight", "lat", "lon"));

    /** Normalise une valeur (numerique arrondie, lat/lon plus precis). */
    public static String norm(String key, String value) {
        if (value == null) return "";
        String v = value.trim();
        if (!NUMBERS.contains(key)) return v;
        if (v.length() == 0) return "";
        try {
            java.math.BigDecimal bd = new java.math.BigDecimal(v.replace(',', '.'));
            // Precision cible : lat/lon a 6 decimales, le reste a 4.
            java.math.BigDecimal q = ("lat".equals(key) || "lon".equals(key))
                    ? bd.setScale(6, java.math.RoundingMode.HALF_UP)
                    : bd.setScale(4, java.math.RoundingMode.HALF_UP);
            // A zero value normalises to empty, so "0", "0.0000" and a missing key all compare
            // equal and count as empty in pick.
            if (q.signum() == 0) return "";
            // Example: "12,50000" gives 12.5000 at scale 4, which prints as "12.5"; toPlainString
            // avoids the "1E+1" form that stripTrailingZeros can produce.
            return q.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            // A value that does not parse is kept trimmed as is, so two malformed values match
            // only if their text matches.
            return v;
        }
    }

    private static String get(Map<String, String> m, String key) {
        // A null map reads as empty for every key, the same as a missing key.
        return m == null ? "" : norm(key, m.get(key));
    }

    /** Resultat d'un merge : la copie locale canonique + faut-il ecrire chaque cote. */
    public static final class Result {
        public final Map<String, String> merged;
        public final boolean localChanged;
        public final boolean remoteChanged;
        Result(Map<String, String> merged, boolean localChanged, boolean remoteChanged) {
            this.merged = merged;
            this.localChanged = localChanged;
            this.remoteChanged = remoteChanged;
        }
    }

    /**
     * Fusionne les trois copies. base peut etre null (premiere synchro sur ce
     * station). localStamp/remoteStamp sont les horodatages de frappe (epoch ms).
     */
    public static Result merge(Map<String, String> base, Map<String, String> local,
                               Map<String, String> remote, long localStamp,
                               long remoteStamp, boolean remoteWins) {
        // The union of keys from all three copies, so a key present on only one side is still
        // merged.
        Set<String> keys = new LinkedHashSet<>();
        keys.addAll(local.keySet()); keys.addAll(remote.keySet());
        if (base != null) keys.addAll(base.keySet());

        Map<String, String> merged = new LinkedHashMap<>();
        // lat/lon traites comme UN couple : pas de coordonnees incoherentes.
        Set<String> handled = new LinkedHashSet<>();
        boolean localChanged = false, remoteChanged = false;

        for (String key : keys) {
            // Skipping here stops lon from being merged a second time after lat has already
            // handled the pair, whichever key comes first.
            if (handled.contains(key)) continue;
            boolean isLat = "lat".equals(key), isLon = "lon".equals(key);
            if (isLat || isLon) {
                handled.add("lat"); handled.add("lon");
                // The pair is compared as one string, so a change to either coordinate moves both
                // together. Example: "45.5|-73.6".
                String lBlob = get(local, "lat") + "|" + get(local, "lon");
                String rBlob = get(remote, "lat") + "|" + get(remote, "lon");
                String baseBlob = base == null ? null
                        : get(base, "lat") + "|" + get(base, "lon");
                String chosen = pick(baseBlob, lBlob, rBlob, localStamp,
                        remoteStamp, remoteWins, "|");
                // The -1 limit keeps empty trailing parts, so "45.5|" still splits into two
                // fields.
                String[] pr = chosen.split("\\|", -1);
                merged.put("lat", pr.length > 0 ? pr[0] : "");
                merged.put("lon", pr.length > 1 ? pr[1] : "");
                // A side is flagged for writing whenever its normalised copy differs from the
                // winner.
                if (!chosen.equals(lBlob)) localChanged = true;
                if (!chosen.equals(rBlob)) remoteChanged = true;
                continue;
            }
            handled.add(key);
            String lv = get(local, key), rv = get(remote, key);
            String bv = base == null ? null : get(base, key);
            String chosen = pick(bv, lv, rv, localStamp, remoteStamp, remoteWins, "");
            merged.put(key, chosen);
            if (!chosen.equals(lv)) localChanged = true;
            if (!chosen.equals(rv)) remoteChanged = true;
        }
        return new Result(merged, localChanged, remoteChanged);
    }

    /** Choix du gagnant pour une valeur (ou un couple, sep non vide). */
    private static String pick(String bv, String lv, String rv, long localStamp,
                               long remoteStamp, boolean remoteWins, String sep) {
        // Equal sides win at once, even when both differ from the base.
        if (lv.equals(rv)) return lv;
        // An empty pair is the bare separator "|", so it has to be tested as well as the empty
        // string.
        boolean localEmpty = lv.equals(sep) || lv.length() == 0;
        boolean remoteEmpty = rv.equals(sep) || rv.length() == 0;
        if (bv == null) {
            // premiere synchro : le cote non vide remplit l'autre ; en cas de
            // conflit, la plus recente gagne, a egalite de stamp la serveur.
            if (remoteEmpty) return lv;
            if (localEmpty) return rv;
            // Ties on the stamp go to the server side; remoteWins forces the server side in every
            // case.
            return remoteWins || remoteStamp >= localStamp ? rv : lv;
        }
        // Exactly one side has changed: that side wins even if it is now empty. This is how a
        // deletion carries over.
        boolean localCh = !lv.equals(bv), remoteCh = !rv.equals(bv);
        if (localCh && !remoteCh) return lv;
        if (!localCh && remoteCh) return rv;
        // les deux ont change : la plus recente gagne, a egalite la serveur.
        return remoteWins || remoteStamp >= localStamp ? rv : lv;
    }
}
