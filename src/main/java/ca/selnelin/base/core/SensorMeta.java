package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Métadonnées descriptives d'un capteur : note, configuration du réservoir,
 * libellés des entrées et canaux, décalages de zéro.
 *
 * Noms de champs : note, tankType (seve|permeat|concentre), levelMode
 * (height|distance), levelUnit (in|cm), tankGallons, gallonUnit (us|imp),
 * tankShape (cylinder|cone), tankR1, tankR2, tankHeight.
 */
public final class SensorMeta {

    private SensorMeta() { }

    /** Champs de métadonnées filtrés par clean. */
    public static final String[] FIELDS = {
        "note", "tankType", "levelMode", "levelUnit", "tankGallons", "gallonUnit",
        "tankShape", "tankR1", "tankR2", "tankHeight",
        "p1", "p2", "p3", "ch1", "ch2"
    };

    /** Champs de décalage de zéro synchronisés en plus de FIELDS. */
    public static final String[] ZERO_FIELDS = { "zero1", "zero2", "zero3", "tempZero" };

    public static final String[] TANK_TYPES = { "seve", "permeat", "concentre" };

    /** Tous les champs synchronisés d'une fiche, dans l'ordre d'application. */
    public static String[] allSynced() {
        List<String> all = new ArrayList<String>();
        all.add("name");
        all.addAll(Arrays.asList(FIELDS));
        all.addAll(Arrays.asList(ZERO_FIELDS));
        all.add("lat"); all.add("lon"); // position
        all.add("calEmpty"); all.add("calRange"); // calibration
        return all.toArray(new String[0]);
    }

    private static boolean in(String v, String... allowed) {
        for (String a : allowed) if (a.equals(v)) return true;
        return false;
    }

    /** Nombre fini d'au plus 1e7 en valeur absolue, signé seulement si permis. */
    private static boolean number(String v, boolean signed) {
        // An empty string clears the field and therefore passes.
        if (v.length() == 0) return true; // effacer est permis
        try {
            // A comma decimal separator is accepted, e.g. "12,5" reads as 12.5.
            double d = Double.parseDouble(v.replace(',', '.'));
            if (Double.isNaN(d) || Double.isInfinite(d) || Math.abs(d) > 1e7) return false;
            return signed || d >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Valide la forme d'une valeur pour un champ. */
    public static boolean valid(String field, String value) {
        if (field == null || value == null) return false;
        // Each enumerated field also accepts "" so the value can be cleared.
        if (field.equals("tankType")) return in(value, "", "seve", "permeat", "concentre");
        if (field.equals("levelMode")) return in(value, "", "height", "distance");
        if (field.equals("levelUnit")) return in(value, "", "in", "cm");
        if (field.equals("gallonUnit")) return in(value, "", "us", "imp");
        if (field.equals("tankShape")) return in(value, "", "cylinder", "cone");
        if (field.equals("tankGallons") || field.equals("tankR1") || field.equals("tankR2")
                || field.equals("tankHeight")) return number(value, false);
        if (field.equals("note")) return value.length() <= 300;
        if (field.equals("p1") || field.equals("p2") || field.equals("p3")
                || field.equals("ch1") || field.equals("ch2")) return value.length() <= 40;
        // Covers zero1..zero3 and tempZero; these are signed, unlike the tank sizes.
        if (field.startsWith("zero") || field.equals("tempZero")) return number(value, true);
        // Fields not listed here, such as name or lat, are always invalid for this check.
        return false;
    }

    /** Texte assaini : remplace les contrôles par des espaces et réduit les répétitions. */
    public static String text(String v) {
        if (v == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // DEL and characters below 0x20 become spaces and are then merged with neighbouring
            // whitespace.
            sb.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /** Sous-ensemble valide d'une carte. */
    public static Map<String, String> clean(Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (in == null) return out;
        for (String f : FIELDS) {
            String v = in.get(f);
            if (v == null) continue;
            // Only free-text fields are sanitised; p1..p3 and ch1..ch2 match the prefixes, as do
            // no other FIELDS entries.
            if (f.equals("note") || f.startsWith("p") || f.startsWith("ch")) v = text(v);
            // Invalid values are dropped rather than reported; the output keeps FIELDS order.
            if (valid(f, v)) out.put(f, v);
        }
        return out;
    }

    /** Les capteurs dont la fiche a des champs de réservoir. */
    public static boolean isTank(String category) {
        return "level".equals(category);
    }
}
