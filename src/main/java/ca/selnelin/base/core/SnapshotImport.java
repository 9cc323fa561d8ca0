package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a base station's XML snapshot back into sensors + gateway identity + level calibration —
 * the inverse of {@link Snapshot#build}: restores names, GPS and the level profile.
 */
public final class SnapshotImport {

    private SnapshotImport() {}

    /** One sensor row of the snapshot, decoded. */
    public static final class Item {
        public int mac;
        public String name = "";
        public int type = -1;
        public double lat = Double.NaN, lon = Double.NaN;
        public double emptyLevel = 0, levelRange = 0;
    }

    public static final class Result {
        public final List<Item> sensors = new ArrayList<>();
        public String gatewayName = "";
        public int skipped = 0;   // non-sensor rows (Gateway join, invalid mac/type)
    }

    /**
     * Matching is non-greedy, so each row ends at its first closing tag; nested rows are not
     * supported.
     */
    private static final Pattern ROW = Pattern.compile("<row>(.*?)</row>", Pattern.DOTALL);

    private static String tag(String s, String tag) {
        // Only the first matching element is taken, even when a row carries the tag more than
        // once.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(s);
        return m.find() ? unescape(m.group(1)).trim() : null;
    }

    /** Reverse {@link Snapshot#esc}. */
    private static String unescape(String s) {
        // The &amp; replacement runs last so "&amp;lt;" decodes to "&lt;" and not to "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static double micro(String s) {
        if (s == null || s.length() == 0) return Double.NaN;
        // A value of 45500000 becomes 45.5 degrees; anything that is not an integer yields NaN.
        try { return Long.parseLong(s) / 1e6; } catch (NumberFormatException e) { return Double.NaN; }
    }

    private static double dbl(String s) {
        if (s == null || s.length() == 0) return 0;
        // NaN, infinity and unparsable text all become 0, which callers treat as "not set".
        try { double r = Double.parseDouble(s); return Double.isNaN(r) || Double.isInfinite(r) ? 0 : r; }
        catch (NumberFormatException e) { return 0; }
    }

    /** A level-calibration value from a row: the {@code <configuration_EXT>} element (by short key), else
     *  the {@code configuration} "key=value;" fields blob; 0 when absent. */
    static double config(String row, String key) {
        String ext = tag(row, "configuration_EXT");
        // A configuration_EXT that exists but lacks the key falls through to the configuration
        // blob.
        if (ext != null) { String v = tag(ext, key); if (v != null) return dbl(v); }
        String cfg = tag(row, "configuration");
        if (cfg != null)
            for (String part : cfg.split(";")) {
                int eq = part.indexOf('=');
                // Keys must match exactly after trimming; a part with no '=' or an empty key is
                // ignored.
                if (eq > 0 && part.substring(0, eq).trim().equals(key))
                    return dbl(part.substring(eq + 1).trim());
            }
        return 0;
    }

    /** Parse a portal snapshot. The gateway row is captured for its name and counted as skipped. */
    public static Result parse(String xml) {
        Result res = new Result();
        if (xml == null) return res;
        Matcher m = ROW.matcher(xml);
        while (m.find()) {
            String row = m.group(1);
            int mac = NodePacket.parseMac(tag(row, "mac"));
            String typeText = tag(row, "type");
            int typeId = -1;
            if (typeText != null) try { typeId = Integer.parseInt(typeText); } catch (NumberFormatException ignored) {}
            SensorKind k = SensorKind.of(typeId);
            // A gateway row is checked before the mac test, so its name is kept even when its mac
            // does not parse.
            if (k != null && k.category.equals("gateway")) {   // the Gateway join
                String n = tag(row, "name");
                // Only the first gateway name is kept, and a type 7 row never supplies it.
                if (res.gatewayName.length() == 0 && n != null && typeId != 7) res.gatewayName = SensorMeta.text(n);
                res.skipped++;
                continue;
            }
            // Rows with a non-positive mac or an unknown type id are counted as skipped and
            // dropped.
            if (mac <= 0 || k == null) { res.skipped++; continue; }
            Item it = new Item();
            it.mac = mac; it.type = typeId;
            String nm = tag(row, "name");
            it.name = SensorMeta.text(nm == null ? "" : nm);
            it.lat = micro(tag(row, "latitude"));
            it.lon = micro(tag(row, "longitude"));
            // An unusable position clears both coordinates, so a half-valid pair is never kept.
            if (!Position.valid(it.lat, it.lon)) { it.lat = Double.NaN; it.lon = Double.NaN; }
            // Negative calibration values are clamped to 0, the same as absent.
            it.emptyLevel = Math.max(0, config(row, "EMPTYLVL"));
            it.levelRange  = Math.max(0, config(row, "LVLRANGE"));
            res.sensors.add(it);
        }
        return res;
    }
}
