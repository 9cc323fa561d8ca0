/*
 * Downloads the help guide JSON from the updater's base URL into the app's files folder and serves
 * it to the page. refresh claims the busy flag under a lock and downloads on a background thread.
 * It replaces the stored file only when the body parses as JSON, records either the success time
 * or an error, then clears busy and signals the hub. read returns the stored guide, or "{}" when
 * none exists, and json reports the download status.
 */
package ca.selnelin.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Guide intégré : pris à côté du fichier de version, gardé dans le dossier de l'appli. */
final class HelpSync {

    private final Hub hub;
    private final File file;

    volatile boolean busy = false;
    volatile long lastOk;
    volatile String error = "";

    HelpSync(Hub hub) {
        this.hub = hub;
        file = new File(hub.app.getFilesDir(), "selnelin-help.json");
        // 0 tant qu'aucun guide n'est gardé.
        lastOk = file.lastModified();
    }

    /** Télécharge le guide en arrière-plan ; seul un JSON lisible remplace le guide gardé. */
    void refresh() {
        // Checking and setting busy under the lock stops a second call from starting another
        // download while one is running.
        synchronized (this) {
            if (busy) return;
            busy = true;
            error = "";
        }
        hub.changed();
        new Thread(new Runnable() { public void run() {
            try {
                String body = get(hub.updater.baseUrl() + "/selnelin-help.json");
                try {
                    // The body is parsed only to validate it. A parse failure becomes an
                    // IOException, so the previously stored guide is left untouched.
                    new JSONObject(body);
                } catch (JSONException e) {
                    throw new IOException("guide illisible sur le serveur");
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                lastOk = System.currentTimeMillis();
            } catch (IOException e) {
                // Falls back to the exception's class name when it has no message.
                error = "Guide non mis à jour : " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            } finally {
                // Runs on every path, so busy can never stay set after a failure.
                busy = false;
                hub.changed();
            }
        } }, "guide").start();
    }

    /** Le guide gardé, « {} » avant le premier. */
    String read() {
        if (!file.exists()) return "{}";
        try {
            return Uploader.read(new FileInputStream(file));
        } catch (IOException e) {
            return "{}";
        }
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("busy", busy).put("lastOk", lastOk).put("error", error);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            // Asks caches along the way not to serve a stale copy of the guide.
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("le serveur répond HTTP " + code);
            return Uploader.read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }
}
