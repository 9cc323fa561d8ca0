package ca.selnelin.base;

import android.util.Base64;

import ca.selnelin.base.core.Snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envoi périodique des données au portail, au rythme choisi dans les réglages.
 * Un document par table.
 */
final class Uploader {

    private static final String API_URL = "https://api.portail.example";

    private final Hub hub;
    final PortalSync sync;

    /**
     * The field initializers below run before this body, so the saved success time loaded here is
     * not reset to 0.
     */
    Uploader(Hub hub) {
        this.hub = hub;
        lastOk = hub.prefs.getLong("syncLastOk", 0);
        sync = new PortalSync(hub, this);
    }

    /** Vrai pendant un essai de connexion ou un envoi. */
    volatile boolean busy = false;
    /** Horodatage (ms) du dernier envoi réussi ; 0 jamais. */
    volatile long lastOk = 0;
    /** Horodatage (ms) de la dernière tentative d'un envoi réel. */
    volatile long lastAttempt = 0;
    /** Le plus récent horodatage réel déjà envoyé au portail. */
    volatile long lastSentTs = 0;
    /** Dernier problème connu, ou chaîne vide si tout va bien. */
    volatile String lastError = "";
    /** Force un envoi à la prochaine échéance, même sans données nouvelles. */
    volatile boolean forceNext = false;

    /**
     * Boucle périodique : synchronise au rythme choisi, envoie s'il y a du
     * nouveau, puis laisse la sauvegarde faire son tour.
     */
    synchronized void tick(long now) {
        // Nothing runs while a connection test or send is in progress or while sync is off, and
        // that includes the backup tick at the end.
        if (busy || !hub.syncEnabled()) return;
        // Minutes to milliseconds; for example, 15 minutes gives 900000 ms.
        long interval = hub.syncIntervalMin() * 60000L;
        // lastSync starts at 0, so the first tick after start syncs at once.
        if (now - lastSync >= interval) {
            // Stamped before running so that a sync that throws still waits a full interval before
            // the next try.
            lastSync = now;
            busy = true;
            hub.changed();
            try {
                sync.run();
            } finally {
                busy = false;
            }
        }
        // Sends only when there is real data newer than the last sent, or when forced, and at most
        // once per interval counted from the last attempt, whether it succeeded or failed.
        if ((hub.newestRealTs > lastSentTs || forceNext) && now - lastAttempt >= interval) {
            push(now);
        }
        hub.backup.tick(now);
    }

    /** Repart de zéro : oublie le dernier envoi réussi et force le prochain. */
    void reset() {
        lastOk = 0;
        lastSentTs = 0;
        lastError = "";
        forceNext = true;
        // Also clears the saved value so that a restart sees 0 too.
        hub.prefs.edit().remove("syncLastOk").apply();
    }
    private volatile long lastSync = 0;

    /** Vérifie compte et mot de passe dans un fil à part, puis envoie tout de suite. */
    void connectNow() {
        new Thread(new Runnable() {
            public void run() {
                // On attend la fin d'une synchro déjà en cours.
                while (busy) {
                    // An interrupt abandons the connection without testing.
                    try { Thread.sleep(300); } catch (InterruptedException ex) { return; }
                }
                String err = test();
                if (err != null) {
                    lastError = err;
                    // Counts as an attempt, so the tick waits a full interval before trying again.
                    lastAttempt = System.currentTimeMillis();
                    hub.log("portail", "Connexion impossible : " + err);
                    hub.changed();
                    return;
                }
                lastError = "";
                pushNow();
            }
        }, "portail-connexion").start();
    }

    /** Synchronise puis envoie tout de suite, sans attendre le rythme. */
    synchronized void pushNow() {
        if (busy) return;
        // Stamped so the next tick does not sync again right away.
        lastSync = System.currentTimeMillis();
        busy = true;
        try {
            sync.run();
        } finally {
            busy = false;
        }
        push(System.currentTimeMillis());
    }
    private void push(long now) {
        busy = true;
        lastAttempt = now;
        hub.changed();
        try {
            // Read before the send, so readings that arrive during it stay pending.
            long newest = hub.newestRealTs;
            String err = send(now);
            if (err == null) {
                lastError = "";
                lastOk = now;
                // On failure this stays unchanged, so the same data is offered again after the
                // interval.
                lastSentTs = newest;
                forceNext = false;
                // Saved so the constructor can restore it after a restart.
                hub.prefs.edit().putLong("syncLastOk", now).apply();
                hub.log("portail", "Envoi réussi.");
            } else {
                lastError = err;
                hub.log("portail", "Échec : " + err);
            }
        } finally {
            busy = false;
            hub.changed();
        }
    }

    /** Vérifie seulement les identifiants. Null si tout va bien, sinon le problème. */
    String test() {
        busy = true;
        hub.changed();
        try {
            // A single record is enough to check the credentials without pulling the whole
            // collection.
            Http r = request("GET", API_URL + "/Data?max_results=1", null, null);
            if (r.code == 401) return "Compte ou mot de passe refusé.";
            if (r.code < 200 || r.code >= 300) {
                // Code 0 carries its own message; other codes without a body message get the
                // generic text.
                return r.error != null ? r.error : "Réponse inattendue du portail (HTTP " + r.code + ").";
            }
            return null;
        } finally {
            busy = false;
            hub.changed();
        }
    }

    /**
     * Envoie le snapshot au document de cette table. Null si tout va bien,
     * sinon le problème en clair pour le technicien.
     */
    private String send(long now) {
        // Fails before any network call when either credential is empty.
        if (hub.pref("syncAccount", "").length() == 0 || hub.pref("syncPass", "").length() == 0) {
            return "Compte ou mot de passe du portail manquant.";
        }
        String name = hub.gatewayName().length() > 0 ? hub.gatewayName() : "Passerelle NORDAVEN";
        String snapshot = Snapshot.build(hub.snapshotNodes(), name, hub.gatewayMac(), now);

        String body;
        try {
            body = new JSONObject()
                    .put("table", String.valueOf(hub.tableId()))
                    .put("TableID", hub.tableId())
                    .put("data", snapshot)
                    .put("compressed", false)
                    .toString();
        } catch (JSONException e) {
            return "Préparation de l'envoi impossible.";
        }

        // Mise à jour du document existant si on en a l'adresse.
        String docId = hub.pref("syncDocId", "");
        String etag = hub.pref("syncEtag", "");
        // Updates in place only when both the address and the version tag are known, because the
        // tag goes out as If-Match.
        if (docId.length() > 0 && etag.length() > 0) {
            Http r = request("PUT", API_URL + "/Data/" + docId, body, etag);
            if (r.code >= 200 && r.code < 300) {
                // Keeps the known address in case the response has no _id.
                return remember(r, docId);
            }
            if (r.code == 401) return "Compte ou mot de passe refusé.";
            // Autre erreur : on crée un document neuf plutôt que d'abandonner.
            if (r.code == 0) return r.error;
        }
        Http r = request("POST", API_URL + "/Data", body, null);
        if (r.code == 401) return "Compte ou mot de passe refusé.";
        if (r.code < 200 || r.code >= 300) {
            return r.error != null ? r.error : "Le portail a refusé l'envoi (HTTP " + r.code + ").";
        }
        return remember(r, null);
    }

    /**
     * Always returns null. The send has already succeeded even if the response cannot be read.
     */
    private String remember(Http r, String docId) {
        try {
            JSONObject o = new JSONObject(r.body);
            docId = o.optString("_id", docId == null ? "" : docId);
            // An empty tag makes the next send skip the PUT and create a new document.
            String etag = o.optString("_etag", "");
            hub.prefs.edit().putString("syncDocId", docId).putString("syncEtag", etag).apply();
        } catch (JSONException e) {
            // Corps inattendu : on oublie l'adresse pour repartir proprement.
            hub.prefs.edit().remove("syncDocId").remove("syncEtag").apply();
        }
        return null;
    }

    /**
     * Une requête HTTP authentifiée. Une erreur d'entrée-sortie ne lève pas
     * d'exception : le code 0 dit qu'on n'est pas parvenu à joindre le portail.
     */
    Http request(String method, String url, String body, String etag) {
        Http out = new Http();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            String auth = hub.pref("syncAccount", "") + ":" + hub.pref("syncPass", "");
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            c.setRequestProperty("Accept", "application/json");
            if (etag != null) c.setRequestProperty("If-Match", etag);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // The exact byte count is sent as Content-Length instead of chunked encoding.
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = c.getOutputStream();
                os.write(bytes);
                os.close();
            }
            out.code = c.getResponseCode();
            // getInputStream throws on error codes. The error stream holds the portal's message,
            // and it can be null.
            InputStream is = out.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) out.body = read(is);
        } catch (IOException e) {
            // Pas de réseau ou portail injoignable : on le dit en clair.
            out.code = 0;
            out.error = "Pas de connexion au portail (" + e.getClass().getSimpleName() + ").";
        } finally {
            if (c != null) c.disconnect();
        }
        return out;
    }

    /**
     * The whole body is decoded at the end, so a UTF-8 character split across two reads stays
     * intact.
     */
    static String read(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        is.close();
        return b.toString("UTF-8");
    }

    static final class Http {
        int code;
        /**
         * Never null, so parsing an empty response raises JSONException rather than a null-pointer
         * error.
         */
        String body = "";
        /**
         * Set only when the portal could not be reached, together with code 0.
         */
        String error;
    }
}
