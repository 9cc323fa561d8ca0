package ca.selnelin.base.core;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Décodage du nom de fichier des anciennes sauvegardes :
 * sugarheldDB_&lt;yyyy-MM-dd-HH-mm-ss&gt;_&lt;dbVersion&gt;_&lt;utilisateur|->.zip
 *
 * Donne l'identité du fichier (date, version, utilisateur). La date
 * est interprétée dans le fuseau fourni.
 */
public final class LegacyBackupName {

    public final long timeMs;
    public final int dbVersion; // -1 si non parsable
    public final String user;   // vide si "-" ou absent

    private LegacyBackupName(long timeMs, int dbVersion, String user) {
        this.timeMs = timeMs;
        this.dbVersion = dbVersion;
        this.user = user;
    }

    /** Null si le nom ne suit pas le schéma sugarheldDB_... ou si la date est illisible. */
    public static LegacyBackupName parse(String fileName, TimeZone tz) {
        if (fileName == null || !fileName.startsWith("sugarheldDB_")) return null;
        String core = fileName;
        int dot = core.lastIndexOf('.');
        // Only the last extension is stripped. A leading dot at index 0 is kept.
        if (dot > 0) core = core.substring(0, dot);
        // sugarheldDB_<datetime>_<version>_<user> : l'utilisateur peut
        // contenir des underscores, d'où la borne stricte à 4 champs.
        String[] p = core.split("_", 4);
        if (p.length < 3) return null;

        long t;
        String[] d = p[1].split("-"); // yyyy-MM-dd-HH-mm-ss
        if (d.length != 6) return null;
        try {
            Calendar c = Calendar.getInstance(tz);
            // Clearing zeroes the milliseconds and every field not set below. Calendar is lenient
            // by default, so out-of-range values such as month 13 roll over instead of failing.
            c.clear();
            c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1,
                    Integer.parseInt(d[2]), Integer.parseInt(d[3]),
                    Integer.parseInt(d[4]), Integer.parseInt(d[5]));
            t = c.getTimeInMillis();
        } catch (NumberFormatException ignore) {
            return null;
        }
        int v;
        try {
            // An unreadable version does not reject the name; it is recorded as -1.
            v = Integer.parseInt(p[2]);
        } catch (NumberFormatException ignore) {
            v = -1;
        }
        String user = p.length > 3 ? p[3].trim() : "";
        // A bare "-" stands for no user and is stored as an empty string.
        if (user.equals("-")) user = "";
        return new LegacyBackupName(t, v, user);
    }
}
