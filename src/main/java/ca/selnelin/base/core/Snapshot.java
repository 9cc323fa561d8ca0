package ca.selnelin.base.core;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the XML feed a portal scrapes. The gateway is <row> with _id 1; each sensor gets a <row>
 * with _id = mac + 1000, carrying <timeTag_EXT><realtime> and the reading fields inside a single
 * <data_EXT> (type names in <type_EXT>).
 */
public final class Snapshot {

    private Snapshot() {}

    /** Minimal node + calibration config handed to the builder. */
    public static final class Node {
        public int mac;
        public String name;
        public int typeId;
        public Calibration cal = new Calibration();
        public Reading last;
        public double lat = Double.NaN, lon = Double.NaN;   // GPS position, NaN when unknown
        public String levelMode = "";                       // "distance" inverts data_1 against the empty level
        public int wantCh1 = -1, wantCh2 = -1;              // queued relay config to publish, -1 when none
    }

    /** @param gatewayName the configurable identity; null is written as an empty name */
    public static String build(List<Node> nodes, String gatewayName, int gatewayMac,
                               long gatewayTimeTag) {
        StringBuilder s = new StringBuilder(2048);
        s.append("<database><table name='nwkSensors'>");
        s.append("<row><_id>1</_id><mac>").append(NodePacket.macString(gatewayMac)).append("</mac>")
         .append("<name>").append(esc(gatewayName)).append("</name>")
         .append("<type>5</type><type_EXT><typeName>Gateway</typeName></type_EXT>")
         .append("<timeTag_EXT><realtime>").append(gatewayTimeTag).append("</realtime></timeTag_EXT>")
         .append("</row>");
        for (Node n : nodes) {
            SensorKind kind = SensorKind.of(n.typeId);
            // An unknown type id still gets a row, typed with the generic name "Sensor".
            String portalType = kind != null ? kind.portalName : "Sensor";
            // Sensor _id values are offset by 1000 so they never collide with the gateway's _id 1;
            // mac 5 becomes _id 1005.
            s.append("<row><_id>").append(n.mac + PortalCommands.ROW_BASE).append("</_id>");
            s.append("<mac>").append(NodePacket.macString(n.mac)).append("</mac>");
            s.append("<name>").append(esc(n.name)).append("</name>");
            s.append("<type>").append(n.typeId).append("</type><type_EXT><typeName>").append(esc(portalType)).append("</typeName></type_EXT>");
            // GPS as microdegrees; only when a position is known.
            if (Position.valid(n.lat, n.lon))
                s.append("<latitude>").append(Position.microdeg(n.lat)).append("</latitude>")
                 .append("<longitude>").append(Position.microdeg(n.lon)).append("</longitude>");
            Reading r = n.last;
            if (r != null) {
                s.append("<timeTag_EXT><realtime>").append(r.ts).append("</realtime></timeTag_EXT>");
                // Level sensors publish data_1/data_2. In distance mode with a known empty level,
                // data_1 is converted to depth (empty level − distance).
                boolean level = kind != null && kind.category.equals("level");
                // Inversion needs a positive empty level; with 0 the raw distance is published
                // unchanged.
                boolean distInvert = "distance".equals(n.levelMode) && n.cal.emptyLevel > 0;
                if (level && r.data1 != null)
                    s.append("<data_1>").append(num(distInvert ? n.cal.emptyLevel - r.data1 : r.data1)).append("</data_1>");
                if (level && r.data2 != null) s.append("<data_2>").append(num(r.data2)).append("</data_2>");
                // data_EXT — all channels; LEVEL is left out on level sensors since it already went to data_1.
                s.append("<data_EXT>");
                for (Map.Entry<String, Double> e : r.ext.entrySet()) {
                    // LEVEL is skipped only on level sensors, so other kinds still carry it inside
                    // data_EXT.
                    if (level && e.getKey().equals("LEVEL")) continue;
                    // Channel keys become element names unescaped, so each key must already be a
                    // valid XML name.
                    s.append('<').append(e.getKey()).append('>').append(num(e.getValue())).append("</").append(e.getKey()).append('>');
                }
                s.append("</data_EXT>");
                // shortDescription_EXT repeats the PRESSURE* channels with an inHg unit suffix.
                s.append("<shortDescription_EXT>");
                for (Map.Entry<String, Double> e : r.ext.entrySet()) {
                    if (e.getKey().startsWith("PRESSURE"))
                        s.append('<').append(e.getKey()).append('>').append(num(e.getValue())).append(" inHg</").append(e.getKey()).append('>');
                }
                s.append("</shortDescription_EXT>");
            }
            // Relay outputs (CH1/CH2) from the last reading + queued write-back (XPCH) ride configuration_EXT.
            if (kind != null && kind.category.equals("relay") && r != null) {
                s.append("<configuration_EXT>");
                for (int i = 1; i <= 2; i++) {
                    Double v = r.ext.get("CH" + i);
                    if (v != null) s.append("<CH").append(i).append('>').append(v.intValue()).append("</CH").append(i).append('>');
                    int want = i == 1 ? n.wantCh1 : n.wantCh2;
                    // A negative want value means nothing is queued and no XPCH element is
                    // written.
                    if (want >= 0) s.append("<XPCH").append(i).append('>').append(want).append("</XPCH").append(i).append('>');
                }
                s.append("</configuration_EXT>");
            }
            // EMPTYLVL / LVLRANGE — the level calibration, on any node that has one set.
            if (n.cal.emptyLevel > 0 || n.cal.levelRange > 0)
                s.append("<configuration_EXT><EMPTYLVL>").append(num(n.cal.emptyLevel))
                 .append("</EMPTYLVL><LVLRANGE>").append(num(n.cal.levelRange)).append("</LVLRANGE></configuration_EXT>");
            s.append("</row>");
        }
        s.append("</table></database>");
        return s.toString();
    }

    /** Round to three decimals, render integers with one decimal ("80.0"). */
    static String num(double v) {
        // Rounding to three decimals first means 79.99996 renders as "80.0" rather than a long
        // fraction.
        double r = Math.round(v * 1000.0) / 1000.0;
        // Whole numbers of a billion or more go through Double.toString, which renders them in
        // exponent form.
        if (r == Math.rint(r) && Math.abs(r) < 1_000_000_000)
            return String.format(Locale.US, "%.1f", r);
        return Double.toString(r);
    }

    /** Escape the XML-significant characters and drop control characters other than newline and tab. */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': o.append("&amp;"); break;
                case '<': o.append("&lt;"); break;
                case '>': o.append("&gt;"); break;
                case '"': o.append("&quot;"); break;
                case '\'': o.append("&apos;"); break;
                // Other control characters below 0x20 are dropped, because XML 1.0 text cannot
                // hold them.
                default: if (c >= 0x20 || c == '\n' || c == '\t') o.append(c);
            }
        }
        return o.toString();
    }
}
