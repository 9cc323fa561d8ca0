package ca.selnelin.base;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sauvegardes de la configuration sur le portail (collection Backup) : à la demande,
 * une fois par jour avec la synchro, ou à la demande du portail.
 */
final class Backup {

    /**
     * 86,400,000 ms.
     */
    private static final long DAY_MS = 24 * 3_600_000L;

    private final Hub hub;
    private final Uploader up;
    /** Horodatage (ms) de la dernière sauvegarde réussie ; 0 jamais. */
    volatile long lastOk;
    /** Dernier problème, ou chaîne vide. */
    volatile String lastError = "";
    volatile boolean busy;
    /** Dernier essai du tick, pour ne pas réessayer à chaque passage après un échec. */
    private long lastTry;

    Backup(Hub hub, Uploader up) {
        this.hub = hub;
        this.up = up;
        lastOk = hub.prefs.getLong("backupLastOk", 0);
    }

    /** Envoie une sauvegarde au portail. Null si tout va bien, sinon le problème. */
    String backupNow() {
        // Refused before busy is set, so the page sees no change.
        if (!hub.portalLinked()) return "Aucun compte du portail n'est lié : la sauvegarde est impossible.";
        busy = true;
        hub.changed();
        try {
            long now = System.currentTimeMillis();
            String err;
            try {
                JSONObject content = hub.backupContent();
                // content travels as a JSON string. The sensor count is sent alone so list() can
                // show it without parsing content. A content without "sensors" throws
                // JSONException, caught below.
                String body = new JSONObject()
                        .put("table", String.valueOf(hub.tableId()))
                        .put("at", now)
                        .put("app", hub.updater.installedName())
                        .put("sensors", content.getJSONArray("sensors").length())
                        .put("content", content.toString())
                        .toString();
                err = problem(up.request("POST", Hub.PORTAL_API + "/Backup", body, null));
            } catch (JSONException e) {
                err = "Préparation de la sauvegarde impossible.";
            }
            // lastOk advances only on success, so tick() keeps trying after a failure.
            if (err == null) {
                lastOk = now;
                lastError = "";
                // Gardée pour qu'un redémarrage ne refasse pas la sauvegarde du jour.
                hub.prefs.edit().putLong("backupLastOk", now).apply();
                hub.log("sauvegarde", "Sauvegarde envoyée au portail.");
            } else {
                lastError = err;
                hub.log("sauvegarde", "Échec de la sauvegarde : " + err);
            }
            return err;
        } finally {
            // In finally: busy is released even if a RuntimeException escapes.
            busy = false;
            hub.changed();
        }
    }

    /** Les sauvegardes de cette table, la plus récente d'abord. */
    JSONArray list() throws Exception {
        String where = URLEncoder.encode("{\"table\":\"" + hub.tableId() + "\"}", "UTF-8");
        // The where filter is JSON and must be URL-encoded. At most 500 rows come back.
        Uploader.Http r = up.request("GET", Hub.PORTAL_API + "/Backup?where=" + where + "&max_results=500", null, null);
        String err = problem(r);
        if (err != null) throw new Exception(err);
        JSONArray items = new JSONObject(r.body).optJSONArray("_items");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null) rows.add(o);
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                // b before a, so the order is descending. A row without "at" counts as 0 and goes
                // last.
                return Long.compare(b.optLong("at"), a.optLong("at"));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : rows) {
            out.put(new JSONObject().put("id", o.optString("_id")).put("at", o.optLong("at"))
                    .put("app", o.optString("app")).put("sensors", o.optInt("sensors")));
        }
        return out;
    }

    /** Restaure une sauvegarde du portail ; rend l'objet ui pour la page. */
    JSONObject restore(String id) throws Exception {
        Uploader.Http r = up.request("GET", Hub.PORTAL_API + "/Backup/" + URLEncoder.encode(id, "UTF-8"), null, null);
        // Tested before problem(), which would give only the generic HTTP message.
        if (r.code == 404) throw new Exception("Sauvegarde introuvable.");
        String err = problem(r);
        if (err != null) throw new Exception(err);
        JSONObject content;
        try {
            // content is a JSON string inside the JSON body. A missing or malformed one gives
            // "Sauvegarde illisible.".
            content = new JSONObject(new JSONObject(r.body).optString("content"));
        } catch (JSONException e) {
            throw new Exception("Sauvegarde illisible.");
        }
        err = hub.restoreContent(content);
        if (err != null) throw new Exception(err);
        JSONObject ui = content.optJSONObject("ui");
        // Never null: an empty object when the backup has no ui.
        return ui != null ? ui : new JSONObject();
    }

    /** Une sauvegarde par jour, avec la synchro et un compte lié. */
    void tick(long now) {
        // busy also stops a tick from starting while a manual backup is running.
        if (busy || !hub.syncEnabled() || !hub.portalLinked() || now - lastOk < DAY_MS) return;
        // Après un échec, on attend l'intervalle de synchro avant de réessayer.
        if (now - lastTry < hub.syncIntervalMin() * 60000L) return;
        lastTry = now;
        backupNow();
    }

    /** Le problème d'une réponse du portail en clair, ou null si elle est bonne. */
    static String problem(Uploader.Http r) {
        if (r.code >= 200 && r.code < 300) return null;
        // Code 0 carries no HTTP status; its text comes from r.error.
        if (r.code == 0) return r.error;
        if (r.code == 401) return "Compte ou mot de passe refusé.";
        try {
            // A JSON error body with "message" gives that text. Otherwise the status code is used.
            String m = new JSONObject(r.body).optString("message");
            if (m.length() > 0) return m;
        } catch (JSONException ignore) {
            // Corps illisible : message générique ci-dessous.
        }
        return "Le portail a répondu HTTP " + r.code + ".";
    }
}
