package ca.selnelin.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import ca.selnelin.base.core.LegacyBackupName;
import ca.selnelin.base.core.SnapshotImport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reprise des capteurs de l'ancienne application : ses sauvegardes et sa table dans le
 * dossier « sugarheld » du stockage partagé, ou ses tables déjà envoyées au portail (Data).
 */
final class LegacyImport {

    private LegacyImport() {}

    private static File dir() {
        // Fixed folder at the root of shared storage.
        return new File(Environment.getExternalStorageDirectory(), "sugarheld");
    }

    /** État pour state.legacy : accès, nombre de sauvegardes, table directe lisible. */
    static JSONObject detect(Context c) {
        // Backups are listed only with storage access. The direct read is always tried and becomes
        // false on failure.
        boolean storage = storageAccess(c);
        JSONObject o = new JSONObject();
        try {
            o.put("storage", storage)
                    .put("backups", storage ? backups(c).length() : 0)
                    .put("direct", readDirect(c) != null);
        } catch (JSONException ignore) {
            // Clés fixes et valeurs simples : n'arrive pas.
        }
        return o;
    }

    /** Les capteurs de sugarheldDB.xml, ou null si le fichier manque ou est illisible. */
    static List<SnapshotImport.Item> readDirect(Context c) {
        // Any IOException, including a missing file, gives null.
        try (InputStream in = new FileInputStream(new File(dir(), "sugarheldDB.xml"))) {
            return SnapshotImport.parse(Uploader.read(in)).sensors;
        } catch (IOException e) {
            return null;
        }
    }

    /** Accès à tous les fichiers dès l'API 30, lecture du stockage avant. */
    static boolean storageAccess(Context c) {
        // Le stockage partagé où se trouve le dossier de l'ancienne application.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        return c.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Les sauvegardes de l'ancienne application, la plus récente d'abord. */
    static JSONArray backups(Context c) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        String[] files = dir().list();
        for (int i = 0; files != null && i < files.length; i++) {
            // Noms écrits à l'heure locale de la tablette.
            LegacyBackupName n = LegacyBackupName.parse(files[i], TimeZone.getDefault());
            if (n != null) rows.add(new JSONObject().put("name", files[i]).put("at", n.timeMs)
                    .put("version", n.dbVersion).put("user", n.user));
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("at"), a.optLong("at"));
            }
        });
        // Most recent first, as in Backup.list().
        return new JSONArray(rows);
    }

    /** La table de capteurs d'une sauvegarde (zip) de l'ancienne application. */
    static SnapshotImport.Result readBackup(Context c, String name) throws Exception {
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(new File(dir(), name)))) {
            ZipEntry e;
            // The first .xml entry wins, case-insensitive; later entries are ignored. Locale.ROOT
            // keeps lowercasing independent of the device language.
            while ((e = z.getNextEntry()) != null) {
                if (!e.isDirectory() && e.getName().toLowerCase(Locale.ROOT).endsWith(".xml"))
                    return SnapshotImport.parse(Uploader.read(z));
            }
        } catch (IOException e) {
            throw new Exception("Sauvegarde illisible : " + name);
        }
        // Also reached for an empty archive.
        throw new Exception("Aucune table de capteurs dans la sauvegarde " + name);
    }

    /** Les tables du compte sur le portail (Data), avec nom et nombre de capteurs. */
    static JSONArray portalSites(Uploader up) {
        JSONArray items;
        try {
            // Errors from portalGet() pass through unchanged; only unreadable JSON is turned into
            // this message.
            items = new JSONObject(portalGet(up, "/Data?max_results=500")).optJSONArray("_items");
        } catch (JSONException e) {
            throw new IllegalStateException("Réponse du portail illisible.");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row == null) continue;
            // A row without data passes an empty string to parse().
            SnapshotImport.Result r = SnapshotImport.parse(row.optString("data"));
            try {
                out.put(new JSONObject().put("id", row.optString("_id")).put("table", row.optString("table"))
                        .put("name", r.gatewayName).put("sensors", r.sensors.size()));
            } catch (JSONException ignore) {
                // Valeurs simples : n'arrive pas.
            }
        }
        return out;
    }

    /** La table d'un site du portail. */
    static SnapshotImport.Result portalSite(Uploader up, String id) throws Exception {
        String body = portalGet(up, "/Data/" + URLEncoder.encode(id, "UTF-8"));
        // A malformed body throws JSONException to the caller.
        return SnapshotImport.parse(new JSONObject(body).optString("data"));
    }

    private static String portalGet(Uploader up, String path) {
        Uploader.Http r = up.request("GET", Hub.PORTAL_API + path, null, null);
        // Sans compte lié, les identifiants vides sont refusés de la même façon.
        if (r.code == 401) throw new IllegalStateException("Aucun compte du portail lié, ou compte refusé.");
        String err = Backup.problem(r);
        if (err != null) throw new IllegalStateException(err);
        return r.body;
    }
}
