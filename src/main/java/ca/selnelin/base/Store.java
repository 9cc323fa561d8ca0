/*
 * Keeps sensors and their readings in an SQLite database. The sensors table has one row per
 * sensor, keyed by mac, holding name, type, calibration, an optional location and sync fields. The
 * readings table stores each reading as JSON text, with mac and ts copied into indexed columns.
 * toJson and fromJson are the only conversion between Reading and that text, and every read and
 * write path goes through them. Every database method is synchronized on the store, so calls from
 * different threads run one at a time. Readings disappear with their sensor, or by age through
 * prune and deleteReadingsBefore.
 */
package ca.selnelin.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ca.selnelin.base.core.Calibration;
import ca.selnelin.base.core.Reading;
import ca.selnelin.base.core.SeasonTemp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vos capteurs et leur historique, dans le téléphone. Les relevés après
 * 90 jours s'oublient, le réglage du capteur reste.
 */
final class Store extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing databases. A new column must go both into onCreate
     * and into a new block guarded by the old version number.
     */
    private static final int VERSION = 4;

    /** Durée de conservation des relevés : 90 jours. */
    static final long KEEP_MS = 90L * 86_400_000L;

    Store(Context app) {
        super(app, "selnelin-base.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Calibration columns default to 0. lat, lon, acc, meta and the text sync columns may be
        // null, and sensors() maps those nulls to NaN or empty values.
        db.execSQL("CREATE TABLE sensors (mac INTEGER PRIMARY KEY, name TEXT NOT NULL, "
                + "type INTEGER NOT NULL, empty REAL NOT NULL DEFAULT 0, "
                + "range REAL NOT NULL DEFAULT 0, zero1 REAL NOT NULL DEFAULT 0, "
                + "zero2 REAL NOT NULL DEFAULT 0, zero3 REAL NOT NULL DEFAULT 0, "
                + "tzero REAL NOT NULL DEFAULT 0, added INTEGER NOT NULL, "
                + "lat REAL, lon REAL, acc REAL, "
                + "meta TEXT, dirty INTEGER NOT NULL DEFAULT 0, "
                + "metaAt INTEGER NOT NULL DEFAULT 0, remoteAt INTEGER NOT NULL DEFAULT 0, "
                + "remoteId TEXT, remoteEtag TEXT, metaBase TEXT)");
        db.execSQL("CREATE TABLE readings (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mac INTEGER NOT NULL, ts INTEGER NOT NULL, json TEXT NOT NULL)");
        // Serves every per-sensor query, which filters on mac and then orders or bounds by ts.
        db.execSQL("CREATE INDEX readings_mac_ts ON readings (mac, ts)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // The blocks are cumulative, not exclusive: a version 1 database runs all three in order,
        // while a version 3 database runs only the last.
        if (from < 2) {
            db.execSQL("ALTER TABLE sensors ADD COLUMN lat REAL");
            db.execSQL("ALTER TABLE sensors ADD COLUMN lon REAL");
            db.execSQL("ALTER TABLE sensors ADD COLUMN acc REAL");
        }
        if (from < 3) {
            db.execSQL("ALTER TABLE sensors ADD COLUMN meta TEXT");
            db.execSQL("ALTER TABLE sensors ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE sensors ADD COLUMN metaAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE sensors ADD COLUMN remoteAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE sensors ADD COLUMN remoteId TEXT");
            db.execSQL("ALTER TABLE sensors ADD COLUMN remoteEtag TEXT");
        }
        if (from < 4) {
            db.execSQL("ALTER TABLE sensors ADD COLUMN metaBase TEXT");
        }
    }

    /** Vos capteurs, dans l'ordre d'ajout. */
    synchronized java.util.List<Sensor> sensors() {
        java.util.List<Sensor> all = new java.util.ArrayList<>();
        // Rows sort by insertion time, and mac breaks ties between sensors added in the same
        // millisecond.
        Cursor c = getReadableDatabase().rawQuery("SELECT mac, name, type, empty, "
                + "range, zero1, zero2, zero3, tzero, lat, lon, acc, "
                + "meta, dirty, metaAt, remoteAt, remoteId, remoteEtag, "
                + "metaBase FROM sensors ORDER BY added, mac", null);
        try {
            while (c.moveToNext()) {
                Sensor s = new Sensor();
                s.mac = c.getInt(0);
                s.name = c.getString(1);
                s.type = c.getInt(2);
                s.cal.emptyLevel = c.getDouble(3);
                s.cal.levelRange = c.getDouble(4);
                s.cal.pressureZero[0] = c.getDouble(5);
                s.cal.pressureZero[1] = c.getDouble(6);
                s.cal.pressureZero[2] = c.getDouble(7);
                s.cal.temperatureZero = c.getDouble(8);
                // A location needs both coordinates. If either is null, lat, lon and acc all stay
                // NaN; acc alone is NaN when only it is unknown.
                if (!c.isNull(9) && !c.isNull(10)) {
                    s.lat = c.getDouble(9);
                    s.lon = c.getDouble(10);
                    s.acc = c.isNull(11) ? Double.NaN : c.getDouble(11);
                }
                s.meta = metaOf(c.isNull(12) ? null : c.getString(12));
                s.dirty = c.getInt(13) != 0;
                s.metaAt = c.getLong(14);
                s.remoteAt = c.getLong(15);
                s.remoteId = c.isNull(16) ? "" : c.getString(16);
                s.remoteEtag = c.isNull(17) ? "" : c.getString(17);
                s.base = c.isNull(18) ? "" : c.getString(18);
                all.add(s);
            }
        } finally {
            c.close();
        }
        return all;
    }

    private static Map<String, String> metaOf(String json) {
        Map<String, String> m = new LinkedHashMap<>();
        // Null, empty or malformed text all give an empty map rather than an error. Non-string
        // values come back as text through optString.
        if (json == null || json.length() == 0) return m;
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> ks = o.keys();
            while (ks.hasNext()) {
                String k = ks.next();
                m.put(k, o.optString(k, ""));
            }
        } catch (JSONException ignored) {
        }
        return m;
    }

    synchronized void saveSensor(Sensor s, boolean created) {
        ContentValues v = new ContentValues();
        v.put("mac", s.mac);
        v.put("name", s.name);
        v.put("type", s.type);
        v.put("empty", s.cal.emptyLevel);
        v.put("range", s.cal.levelRange);
        v.put("zero1", s.cal.pressureZero[0]);
        v.put("zero2", s.cal.pressureZero[1]);
        v.put("zero3", s.cal.pressureZero[2]);
        v.put("tzero", s.cal.temperatureZero);
        // This mirrors the read side. A NaN coordinate stores all three location columns as null,
        // so half a location never reaches the table.
        if (Double.isNaN(s.lat) || Double.isNaN(s.lon)) {
            v.putNull("lat");
            v.putNull("lon");
            v.putNull("acc");
        } else {
            v.put("lat", s.lat);
            v.put("lon", s.lon);
            if (Double.isNaN(s.acc)) v.putNull("acc");
            else v.put("acc", s.acc);
        }
        v.put("meta", new JSONObject(s.meta).toString());
        v.put("dirty", s.dirty ? 1 : 0);
        v.put("metaAt", s.metaAt);
        v.put("remoteAt", s.remoteAt);
        v.put("remoteId", s.remoteId);
        v.put("remoteEtag", s.remoteEtag);
        v.put("metaBase", s.base);
        SQLiteDatabase db = getWritableDatabase();
        // Only creation stamps added, which fixes the sensor's place in sensors(). insertOrThrow
        // raises on an existing mac. update leaves added untouched and changes no row for an
        // unknown mac.
        if (created) {
            v.put("added", System.currentTimeMillis());
            db.insertOrThrow("sensors", null, v);
        } else {
            db.update("sensors", v, "mac=?", new String[]{String.valueOf(s.mac)});
        }
    }

    /** Oublie le capteur, et ses relevés avec lui. */
    synchronized void deleteSensor(int mac) {
        SQLiteDatabase db = getWritableDatabase();
        // Readings are deleted separately, because the schema has no key that links them to the
        // sensor row.
        db.delete("sensors", "mac=?", new String[]{String.valueOf(mac)});
        db.delete("readings", "mac=?", new String[]{String.valueOf(mac)});
    }

    synchronized void saveReading(Reading r) {
        ContentValues v = new ContentValues();
        v.put("mac", r.mac);
        v.put("ts", r.ts);
        v.put("json", toJson(r).toString());
        getWritableDatabase().insert("readings", null, v);
    }

    /** Le dernier relevé du capteur, null si aucun. */
    synchronized Reading lastReading(int mac) {
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM readings"
                + " WHERE mac=? ORDER BY ts DESC LIMIT 1",
                new String[]{String.valueOf(mac)});
        try {
            // A row whose JSON fails to decode also returns null, the same result as having no
            // reading.
            return c.moveToFirst() ? fromJson(mac, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * One history sample: ts from the indexed column, plus the decoded reading.
     */
    static final class Point {
        long ts;
        Reading reading;
    }

    static final class Sensor {
        int mac;
        String name;
        int type;
        Calibration cal = new Calibration();
        /**
         * NaN means no stored location; saveSensor writes it as null.
         */
        double lat = Double.NaN, lon = Double.NaN, acc = Double.NaN;
        /** Tags du capteur, clef → valeur. */
        Map<String, String> meta = new LinkedHashMap<>();
        boolean dirty = false;
        long metaAt = 0L;
        long remoteAt = 0L;
        String remoteId = "";
        String remoteEtag = "";
        String base = "";
    }

    /** Les relevés depuis sinceTs, ramenés à au plus maxPoints points. */
    synchronized List<Point> history(int mac, long sinceTs, int maxPoints) {
        List<Point> raw = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT ts, json FROM readings"
                + " WHERE mac=? AND ts>=? ORDER BY ts",
                new String[]{String.valueOf(mac), String.valueOf(sinceTs)});
        try {
            while (c.moveToNext()) {
                Point p = new Point();
                p.ts = c.getLong(0);
                p.reading = fromJson(mac, c.getString(1));
                // Undecodable rows are dropped before sampling, so they do not count toward
                // maxPoints.
                if (p.reading != null) raw.add(p);
            }
        } finally {
            c.close();
        }
        if (raw.size() <= maxPoints) return raw;
        // Échantillonnage linéaire : on garde la forme, pas tout.
        List<Point> sample = new ArrayList<>(maxPoints);
        // Example: 1000 rows and maxPoints 100 give a step of 10, keeping indexes 0, 10, …, 990.
        // The newest row is usually not among them.
        double step = (double) raw.size() / maxPoints;
        for (int i = 0; i < maxPoints; i++) sample.add(raw.get((int) (i * step)));
        return sample;
    }

    /**
     * Les températures des relevés depuis sinceTs, poussées dans le magasin
     * de saison. Les relevés d'un capteur antérieurs à sa date dans notBefore
     * sont ignorés.
     */
    synchronized void scanTemperatures(long sinceTs, SeasonTemp into,
                                       Map<Integer, Long> notBefore) {
        Cursor c = getReadableDatabase().rawQuery("SELECT ts, json, mac FROM readings"
                + " WHERE ts>=?", new String[]{String.valueOf(sinceTs)});
        try {
            while (c.moveToNext()) {
                Long from = notBefore.get(c.getInt(2));
                // Rows older than that sensor's notBefore time are skipped; a sensor absent from
                // the map keeps all its rows.
                if (from != null && c.getLong(0) < from) continue;
                String json = c.getString(1);
                // The raw text is scanned instead of parsed. The scan finds only the first
                // "TEMPERATURE" key and relies on the compact form JSONObject.toString writes,
                // where the value follows the colon directly.
                int i = json.indexOf("\"TEMPERATURE\":");
                if (i < 0) continue;
                // 14 is the length of "TEMPERATURE": counted with its quotes and colon, so j
                // points at the first character of the value. k then stops at the first character
                // that cannot belong to a number.
                int j = i + 14, k = j;
                while (k < json.length() && "-+.0123456789eE".indexOf(json.charAt(k)) >= 0) k++;
                try {
                    // An empty or malformed number, for example a null value, throws here and the
                    // row is skipped.
                    into.offer(c.getLong(0), Double.parseDouble(json.substring(j, k)));
                } catch (NumberFormatException ignore) {
                }
            }
        } finally {
            c.close();
        }
    }

    /** Le plus ancien relevé d'un capteur, 0 si jamais entendu. */
    synchronized long firstReadingTs(int mac) {
        Cursor c = getReadableDatabase().rawQuery("SELECT MIN(ts) FROM readings"
                + " WHERE mac=?", new String[]{String.valueOf(mac)});
        try {
            // MIN over no rows returns one row holding null, which maps to 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Efface tous les relevés antérieurs à cutoff. */
    synchronized void deleteReadingsBefore(long cutoff) {
        getWritableDatabase().delete("readings", "ts<?",
                new String[]{String.valueOf(cutoff)});
    }

    /** Ce qui dépasse KEEP_MS s'oublie. */
    synchronized void prune(long now) {
        // Example: with now at day 100, every reading from before day 10 is deleted.
        getWritableDatabase().delete("readings", "ts<?",
                new String[]{String.valueOf(now - KEEP_MS)});
    }

    static JSONObject toJson(Reading r) {
        JSONObject o = new JSONObject();
        try {
            o.put("ts", r.ts);
            o.put("rssi", r.nodeRssi);
            o.put("baseRssi", r.baseRssi);
            o.put("reply", r.replyType);
            o.put("err", r.errorCode);
            o.put("ok", r.supported);
            // Null optional fields are left out of the JSON, and fromJson restores them only when
            // the key is present.
            if (r.volts != null) o.put("v", r.volts);
            if (r.temperature != null) o.put("t", r.temperature);
            if (r.data1 != null) o.put("d1", r.data1);
            if (r.data2 != null) o.put("d2", r.data2);
            JSONObject ext = new JSONObject();
            for (Map.Entry<String, Double> e : r.ext.entrySet()) ext.put(e.getKey(), e.getValue());
            o.put("ext", ext);
        } catch (JSONException e) {
            // JSONObject rejects non-finite doubles, so a NaN or infinite value, including one in
            // ext, ends up here.
            throw new IllegalStateException(e);
        }
        return o;
    }

    static Reading fromJson(int mac, String json) {
        try {
            JSONObject o = new JSONObject(json);
            Reading r = new Reading();
            r.mac = mac;
            r.ts = o.optLong("ts");
            // Missing keys take defaults: -1 for rssi and err, true for ok, and 0 for the others.
            r.nodeRssi = o.optInt("rssi", -1);
            r.baseRssi = o.optInt("baseRssi");
            r.replyType = o.optInt("reply");
            r.errorCode = o.optInt("err", -1);
            r.supported = o.optBoolean("ok", true);
            if (o.has("v")) r.volts = o.getDouble("v");
            if (o.has("t")) r.temperature = o.getDouble("t");
            if (o.has("d1")) r.data1 = o.getDouble("d1");
            if (o.has("d2")) r.data2 = o.getDouble("d2");
            JSONObject ext = o.optJSONObject("ext");
            if (ext != null) {
                Iterator<String> it = ext.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // A non-numeric ext value throws JSONException, so the whole reading decodes
                    // to null.
                    r.ext.put(k, ext.getDouble(k));
                }
            }
            // power is not stored on its own; it is derived from the POWER entry in ext, rounded
            // to the nearest int.
            if (r.ext.containsKey("POWER")) {
                r.power = (int) Math.round(r.ext.get("POWER"));
            }
            return r;
        } catch (JSONException e) {
            return null;
        }
    }
}
