package ca.selnelin.base.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Rapport de mesures agrégé — CSV et PDF : clé de période,
 * agrégation, schéma de colonnes, encodage CSV, PDF.
 *
 * Fonctions pures sur des {@link SensorCheck.Series}.
 */
public final class ExportReport {

    private ExportReport() {}

    /**
     * Clé de période « yyyy-MM-dd » dans le fuseau donné.
     * Semaine = lundi au dimanche (Locale.CANADA_FRENCH).
     */
    static String key(long ts, TimeZone zone, boolean weekly) {
        Calendar cal = Calendar.getInstance(zone, Locale.CANADA_FRENCH);
        cal.setTimeInMillis(ts);
        if (weekly) {
            // Remonte au lundi de la semaine.
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            cal.add(Calendar.DAY_OF_MONTH, -((dow + 5) % 7));
        }
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Ligne du rapport : un capteur par période. */
    public static final class Row {
        public String period;     // yyyy-MM-dd (début de période)
        public String sensor;
        public String category;
        public int readings;
        public double vacAvg = Double.NaN;
        public double vacMin = Double.NaN;
        public double vacMax = Double.NaN;
        public double tempMin = Double.NaN;
        public double tempAvg = Double.NaN;
        public double tempMax = Double.NaN;
        public double levelAvg = Double.NaN;
        public double levelMax = Double.NaN;
        public double batteryMin = Double.NaN;
        public double signalAvg = Double.NaN;
    }

    private static final class Acc {
        String sensor;
        String category;
        int n;
        double vSum, tSum, lSum, sSum;
        int vN, tN, lN, sN;
        double vMin = Double.POSITIVE_INFINITY, vMax = Double.NEGATIVE_INFINITY;
        double tMin = Double.POSITIVE_INFINITY, tMax = Double.NEGATIVE_INFINITY;
        double lMax = Double.NEGATIVE_INFINITY;
        double bMin = Double.POSITIVE_INFINITY;
    }

    /**
     * Agrège les observations en lignes (capteur x période), périodes
     * croissantes puis capteurs dans l'ordre alphabétique (l'ordre du
     * CSV ; le PDF les regroupe par capteur). Les passerelles sont exclues.
     */
    public static List<Row> rows(List<SensorCheck.Series> all, TimeZone zone,
            boolean weekly) {
        // Clé composite période + capteur ; tri lexicographique =
        // chronologique. Le MAC suffixe la clé pour distinguer deux
        // sondes de même nom.
        TreeMap<String, Acc> map = new TreeMap<>();
        for (SensorCheck.Series s : all) {
            if ("gateway".equals(s.category)) continue;
            for (SensorCheck.Obs o : s.obs) {
                String k = key(o.ts, zone, weekly) + "\u0000"
                        + (s.name == null ? "" : s.name.toLowerCase(Locale.ROOT))
                        + "\u0000" + s.mac;
                Acc a = map.get(k);
                if (a == null) {
                    a = new Acc();
                    a.sensor = s.name;
                    a.category = s.category;
                    map.put(k, a);
                }
                a.n++;
                if (o.vac != null) {
                    for (double v : o.vac) {
                        a.vSum += v; a.vN++;
                        a.vMin = Math.min(a.vMin, v);
                        a.vMax = Math.max(a.vMax, v);
                    }
                }
                if (o.temp != null) {
                    a.tSum += o.temp; a.tN++;
                    a.tMin = Math.min(a.tMin, o.temp);
                    a.tMax = Math.max(a.tMax, o.temp);
                }
                if (o.level != null) {
                    a.lSum += o.level; a.lN++;
                    a.lMax = Math.max(a.lMax, o.level);
                }
                if (o.signal != null) { a.sSum += o.signal; a.sN++; }
                if (o.battery != null) {
                    a.bMin = Math.min(a.bMin, o.battery);
                }
            }
        }
        List<Row> out = new ArrayList<>();
        for (Map.Entry<String, Acc> e : map.entrySet()) {
            Acc a = e.getValue();
            Row r = new Row();
            r.period = e.getKey().substring(0, 10);
            r.sensor = a.sensor;
            r.category = a.category;
            r.readings = a.n;
            if (a.vN > 0) {
                r.vacAvg = a.vSum / a.vN; r.vacMin = a.vMin;
                r.vacMax = a.vMax;
            }
            if (a.tN > 0) {
                r.tempAvg = a.tSum / a.tN; r.tempMin = a.tMin;
                r.tempMax = a.tMax;
            }
            if (a.lN > 0) { r.levelAvg = a.lSum / a.lN; r.levelMax = a.lMax; }
            if (a.sN > 0) r.signalAvg = a.sSum / a.sN;
            if (a.bMin != Double.POSITIVE_INFINITY) r.batteryMin = a.bMin;
            out.add(r);
        }
        return out;
    }

    // ---- CSV ------------------------------------------------------

    public static final String[] HEADER = {
            "Période", "Capteur", "Type",
            "Vide moyen (inHg)", "Vide min (inHg)", "Vide max (inHg)",
            "Température min (°C)", "Température moyenne (°C)",
            "Température max (°C)",
            "Niveau moyen (%)", "Niveau max (%)",
            "Pile min (%)", "Signal moyen (%)", "Relevés" };

    private static String num(double v, int dec) {
        if (Double.isNaN(v)) return "";
        // Décimale virgule.
        return String.format(Locale.ROOT, "%." + dec + "f", v)
                .replace('.', ',');
    }

    private static String typeLabel(String category) {
        return "vacuum".equals(category) ? "Vide"
                : "level".equals(category) ? "Niveau"
                : "relay".equals(category) ? "Relais"
                : "repeater".equals(category) ? "Répéteur" : "Autre";
    }

    private static String cell(String s) {
        if (s == null) s = "";
        // Séparateur « ; ». Un nom contenant un point-virgule, des
        // doubles guillemets ou un saut de ligne est mis entre guillemets.
        if (s.indexOf(';') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * CSV : UTF-8 BOM (les accents survivent sur Excel Windows),
     * séparateur « ; », décimale virgule, fins de ligne CRLF.
     */
    public static byte[] csv(List<Row> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append('\ufeff'); // BOM UTF-8
        for (int i = 0; i < HEADER.length; i++) {
            sb.append(i == 0 ? "" : ";").append(HEADER[i]);
        }
        sb.append("\r\n");
        for (Row r : rows) {
            sb.append(r.period).append(';')
                    .append(cell(r.sensor)).append(';')
                    .append(typeLabel(r.category)).append(';')
                    .append(num(r.vacAvg, 1)).append(';')
                    .append(num(r.vacMin, 1)).append(';')
                    .append(num(r.vacMax, 1)).append(';')
                    .append(num(r.tempMin, 1)).append(';')
                    .append(num(r.tempAvg, 1)).append(';')
                    .append(num(r.tempMax, 1)).append(';')
                    .append(num(r.levelAvg, 0)).append(';')
                    .append(num(r.levelMax, 0)).append(';')
                    .append(num(r.batteryMin, 0)).append(';')
                    .append(num(r.signalAvg, 0)).append(';')
                    .append(r.readings).append("\r\n");
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sb.toString().getBytes();
        }
    }

    // ---- PDF ------------------------------------------------------

    private static String pad(String s, int w) {
        if (s == null) s = "";
        if (s.length() > w) return s.substring(0, w - 1) + "…";
        StringBuilder b = new StringBuilder(s);
        while (b.length() < w) b.append(' ');
        return b.toString();
    }

    private static String padL(String s, int w) {
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < w; i++) b.append(' ');
        return b.append(s).toString();
    }

    private static final String BOLD = "\u0001";

    /** Nom du capteur d'une ligne, vide s'il n'en a pas. */
    private static String name(Row r) {
        return r.sensor == null ? "" : r.sensor;
    }

    /**
     * Lignes du rapport PDF ; les lignes préfixées BOLD (titre et nom
     * de capteur) sont posées en Courier-Bold.
     */
    public static List<String> pdfLines(String title, String subtitle,
            List<Row> rows, boolean weekly) {
        List<String> l = new ArrayList<>();
        l.add(BOLD + title);
        l.add(subtitle);
        l.add("");
        String sensor = null;
        // rows() sorts by period first; a stable sort by name keeps one section per sensor, its
        // periods in order. Names that differ only in case stay apart, as the sections do.
        List<Row> bySensor = new ArrayList<>(rows);
        Collections.sort(bySensor, Comparator.comparing(ExportReport::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ExportReport::name));
        for (Row r : bySensor) {
            if (!name(r).equals(sensor)) {
                if (sensor != null) l.add("");
                sensor = name(r);
                l.add(BOLD + sensor + "  (" + typeLabel(r.category) + ")");
                l.add(pad(weekly ? "Semaine" : "Jour", 11)
                        + padL("Vide moy", 9) + padL("min", 6)
                        + padL("max", 6) + padL("Temp min", 10)
                        + padL("moy", 7) + padL("max", 7)
                        + padL("Niv moy", 9) + padL("max", 6)
                        + padL("Pile", 6) + padL("Sign", 6)
                        + padL("Relevés", 9));
            }
            l.add(pad(r.period, 11)
                    + padL(num(r.vacAvg, 1), 9) + padL(num(r.vacMin, 1), 6)
                    + padL(num(r.vacMax, 1), 6) + padL(num(r.tempMin, 1), 10)
                    + padL(num(r.tempAvg, 1), 7) + padL(num(r.tempMax, 1), 7)
                    + padL(num(r.levelAvg, 0), 9) + padL(num(r.levelMax, 0), 6)
                    + padL(num(r.batteryMin, 0), 6)
                    + padL(num(r.signalAvg, 0), 6)
                    + padL(String.valueOf(r.readings), 9));
        }
        if (rows.isEmpty()) {
            l.add("Aucune mesure sur cette période.");
        }
        return l;
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == ')' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(' ');
            } else if (c < 0x80) {
                b.append(c);
            } else {
                b.append(String.format(Locale.ROOT, "\\%03o",
                        cp1252(c)));
            }
        }
        return b.toString();
    }

    private static int cp1252(char c) {
        if (c == '…') return 0x85;
        if (c == '’') return 0x92;
        if (c == '°') return 0xb0;
        if (c <= 0xff) return c;
        return '?';
    }

    /**
     * PDF 1.4 minimal en Courier (colonnes alignées à la main).
     * Pagination par blocs de 62 lignes ; gras via la police
     * Courier-Bold, pied de page numéroté.
     */
    public static byte[] pdf(List<String> lines) {
        final int per = 62;
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += per) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + per)));
        }
        if (pages.isEmpty()) pages.add(new ArrayList<String>());
        final int n = pages.size();
        List<byte[]> objs = new ArrayList<>();
        try {
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < n; i++) kids.append(6 + i * 2).append(" 0 R ");
            objs.add("<< /Type /Catalog /Pages 2 0 R >>".getBytes("ISO-8859-1"));
            objs.add(("<< /Type /Pages /Count " + n + " /Kids [" + kids + "] >>")
                    .getBytes("ISO-8859-1"));
            // Courier (non gras) puis Courier-Bold pour les sections.
            objs.add(("<< /Type /Font /Subtype /Type1 /BaseFont /Courier"
                    + " /Encoding /WinAnsiEncoding >>").getBytes("ISO-8859-1"));
            objs.add(("<< /Type /Font /Subtype /Type1"
                    + " /BaseFont /Courier-Bold"
                    + " /Encoding /WinAnsiEncoding >>").getBytes("ISO-8859-1"));
            for (int i = 0; i < n; i++) {
                StringBuilder cs = new StringBuilder("BT\n");
                float y = 810;
                for (String s : pages.get(i)) {
                    boolean bold = s.startsWith(BOLD);
                    cs.append('/').append(bold ? "F2" : "F1")
                            .append(" 7.4 Tf 1 0 0 1 36 ")
                            .append(String.format(Locale.ROOT, "%.1f", y))
                            .append(" Tm (")
                            .append(esc(bold ? s.substring(1) : s))
                            .append(") Tj\n");
                    y -= 12;
                }
                cs.append("ET\nBT /F1 7 Tf 1 0 0 1 36 20 Tm (")
                        .append(esc("RÉSOTIK MONITORING · page " + (i + 1) + "/" + n))
                        .append(") Tj ET\n");
                byte[] content = cs.toString().getBytes("ISO-8859-1");
                ByteArrayOutputStream c = new ByteArrayOutputStream();
                c.write(("<< /Length " + content.length + " >>\nstream\n")
                        .getBytes("ISO-8859-1"));
                c.write(content);
                c.write("endstream".getBytes("ISO-8859-1"));
                objs.add(c.toByteArray());
                objs.add(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]"
                        + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >>"
                        + " /Contents " + (5 + i * 2) + " 0 R >>")
                        .getBytes("ISO-8859-1"));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
            int[] offsets = new int[objs.size()];
            for (int i = 0; i < objs.size(); i++) {
                offsets[i] = out.size();
                out.write(((i + 1) + " 0 obj\n").getBytes("ISO-8859-1"));
                out.write(objs.get(i));
                out.write("\nendobj\n".getBytes("ISO-8859-1"));
            }
            int xref = out.size();
            StringBuilder x = new StringBuilder();
            x.append("xref\n0 ").append(objs.size() + 1).append("\n");
            x.append("0000000000 65535 f \n");
            for (int i = 0; i < objs.size(); i++) {
                x.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
            }
            x.append("trailer\n<< /Size ").append(objs.size() + 1)
                    .append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                    .append("\n%%EOF\n");
            out.write(x.toString().getBytes("ISO-8859-1"));
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
