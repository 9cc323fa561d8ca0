/*
 * Turns a portal XML response into one command per module. parse finds each row block, pulls every
 * field with its own regex, then unescapes and trims it. Rows without an _id are skipped. The
 * configuration text is split into key/value settings, latitude and longitude are read as integer
 * micro-degrees, and number later reads one setting back as a double.
 */
package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commandes recues du portail, une par ligne <row>. Pure.
 * Forme d'une ligne : <row><_id>ID</_id><name>...</name><configuration>
 * k=v;...</configuration><latitude>NNN</latitude><longitude>NNN</longitude>.
 */
public final class PortalCommands {
    private PortalCommands() {}

    /** Commande distante pour un module. */
    public static final class Command {
        /**
         * Stays empty until parse sets it; with an empty rowId, mac() returns -1.
         */
        public String rowId = "";                 // _id : 1000 + MAC
        public String name;                       // nom d'emplacement (peut manquer)
        public final Map<String, String> cfg = new LinkedHashMap<String, String>();
        public Integer latMicro, lonMicro;        // Position, en degres * 1e6

        /** MAC 24 bits du module, derive de _id ; -1 si illisible. */
        public int mac() {
            try {
                int id = Integer.parseInt(rowId.trim());
                // Example: _id "1042" gives MAC 42, while "1000" or lower gives -1.
                return id > ROW_BASE ? id - ROW_BASE : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /** Decalage des _id : _id = ROW_BASE + MAC. */
    public static final int ROW_BASE = 1000;

    private static final Pattern ROW = Pattern.compile("<row>(.*?)</row>", Pattern.DOTALL);

    private static String tag(String row, String t) {
        // A new pattern is compiled on each call and only the first match is used; the non-greedy
        // group stops at the nearest closing tag, and null means the tag is absent.
        Matcher m = Pattern.compile("<" + t + ">(.*?)</" + t + ">", Pattern.DOTALL).matcher(row);
        return m.find() ? unescape(m.group(1)).trim() : null;
    }

    static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Integer micro(String v) {
        if (v == null || v.length() == 0) return null;
        // Only whole numbers parse, so "45.5" yields null.
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return null; }
    }

    /** Parse une reponse du portail : liste des commandes par module. */
    public static List<Command> parse(String xml) {
        List<Command> out = new ArrayList<Command>();
        if (xml == null || xml.indexOf("<row>") < 0) return out;
        Matcher m = ROW.matcher(xml);
        while (m.find()) {
            String row = m.group(1);
            String id = tag(row, "_id");
            if (id == null || id.length() == 0) continue;
            Command c = new Command();
            c.rowId = id;
            String nm = tag(row, "name");
            if (nm != null && nm.length() > 0) c.name = SensorMeta.text(nm); // nom nettoye
            String cfg = tag(row, "configuration");
            // "a=1;=2;b" keeps only a, because eq > 0 drops parts with no '=' or with an empty
            // key; a repeated key keeps its last value.
            if (cfg != null) for (String part : cfg.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) c.cfg.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            c.latMicro = micro(tag(row, "latitude"));
            c.lonMicro = micro(tag(row, "longitude"));
            out.add(c);
        }
        return out;
    }

    /** Valeur numerique d'un reglage, NaN si absent/invalide. */
    public static double number(Command c, String key) {
        String v = c.cfg.get(key);
        if (v == null) return Double.NaN;
        try {
            double d = Double.parseDouble(v);
            // "Infinity" parses as infinite and is turned into NaN, so callers check one value for
            // unusable input.
            return Double.isInfinite(d) ? Double.NaN : d;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
