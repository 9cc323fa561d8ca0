/*
 * Brings the portal and the app into agreement on per-sensor settings, alert thresholds, theme and
 * language, and season mode, then applies queued portal commands and backup requests, all through
 * Uploader HTTP calls. run() calls the steps in a fixed order and stops at the first step that
 * returns an error string. A step returns null on success, and also on a non-2xx reply it chooses
 * to tolerate. A 401 or a code 0 reply ends the round. Any 403 on a write sets readOnly, which
 * blocks later uploads in every step while reads go on. lastOk and lastError are volatile so other
 * threads can read the outcome.
 */
package ca.selnelin.base;

import ca.selnelin.base.core.AlertLimits;
import ca.selnelin.base.core.MetaMerge;
import ca.selnelin.base.core.MetaSync;
import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.PortalCommands;

import org.json.JSONObject;

/**
 * Synchronisation avec le portail : réglages des capteurs, seuils d'alerte,
 * thème, mode de saison, commandes et demandes lancées depuis le portail.
 */
final class PortalSync {

    private final Hub hub;
    private final Uploader up;
    /**
     * Time in milliseconds of the last round where every step returned null. It stays 0 until such
     * a round happens.
     */
    volatile long lastOk = 0;
    /**
     * Empty after a clean round; otherwise the message from the step that stopped the round or
     * from an unexpected exception.
     */
    volatile String lastError = "";

    PortalSync(Hub hub, Uploader up) {
        this.hub = hub;
        this.up = up;
    }

    /** Une synchronisation : réglages, puis commandes distantes. */
    void run() {
        try {
            // Each step runs only if the ones before it returned null. For example, a refused
            // password in syncMeta means commands and backup requests are not polled in that
            // round.
            String e = syncMeta();
            if (e == null) e = syncLimits();
            if (e == null) e = syncUiPrefs();
            if (e == null) e = syncSeasonMode();
            if (e == null) e = pollCommands();
            if (e == null) e = pollRequests();
            // A failed round leaves lastOk at its previous value, so it still shows how old the
            // last complete sync is.
            lastError = e == null ? "" : e;
            if (e == null) lastOk = System.currentTimeMillis();
            else hub.log("portail", "Synchronisation des réglages : " + e);
        } catch (RuntimeException re) {
            // A RuntimeException from any step is recorded and logged instead of escaping run().
            lastError = "Erreur inattendue : " + re;
            hub.log("portail", lastError);
        }
        // Called on both success and failure, so listeners always see the new lastError and
        // lastOk.
        hub.changed();
    }

    /** Passe à vrai quand le portail refuse l'écriture (HTTP 403). */
    private volatile boolean readOnly = false;

    /**
     * Réconcilie les réglages de chaque capteur avec sa ligne {@code NodeMeta}
     * du portail, par une fusion entre la base commune, le local et le distant.
     * Un capteur sans ligne ni réglage renseigné n'est pas envoyé.
     */
    private String syncMeta() {
        // The whole list is fetched in one request with max_results=1000; no further pages are
        // requested.
        Uploader.Http g = up.request("GET", "https://api.sensorportal.example/NodeMeta?max_results=1000",
                null, null);
        if (g.code == 401) return "Compte ou mot de passe refusé.";
        // Code 0 is treated as no HTTP reply, and the Uploader's error text becomes the round's
        // error.
        if (g.code == 0) return g.error;
        if (g.code < 200 || g.code >= 300) return "Le portail a répondu HTTP " + g.code + ".";
        // Rows are indexed by their mac string and rows without a mac are dropped. If two rows
        // share a mac, the later one in the array replaces the earlier.
        java.util.Map<String, JSONObject> byMac = new java.util.HashMap<>();
        try {
            org.json.JSONArray items = new JSONObject(g.body).optJSONArray("_items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null && o.optString("mac").length() > 0)
                        byMac.put(o.optString("mac"), o);
                }
            }
        } catch (org.json.JSONException je) {
            return "Réponse illisible du portail.";
        }
        for (Store.Sensor s : hub.realSensors()) {
            // The key is built with NodePacket.macString, so it must match the format of the
            // portal's mac field.
            JSONObject remote = byMac.get(NodePacket.macString(s.mac));
            java.util.Map<String, String> local = hub.metaMap(s);
            java.util.Map<String, String> base = parseBase(s.base);
            // With no portal row, a POST is made when the sensor is dirty or has no base, writes
            // are allowed, and at least one setting is non-empty. Otherwise a missing base is set
            // to the local values, so later rounds only send once the sensor becomes dirty.
            if (remote == null) {
                boolean fresh = s.dirty || base == null;
                if (fresh && !readOnly && hasValue(local)) {
                    // Local is passed as the snapshot, so after a successful create the stored
                    // base equals what was sent.
                    String e = push(s, null, local, local);
                    if (e != null) return e;
                } else if (base == null) {
                    s.base = toJson(local);
                    hub.saveSync(s);
                }
                continue;
            }
            long remoteAt = MetaSync.parseEveDate(remote.optString("_updated"));
            // Skipped when there are no local edits, a base exists, and the portal etag matches
            // the one stored at the last sync.
            if (!s.dirty && base != null && remote.optString("_etag").equals(s.remoteEtag))
                continue; // rien n'a bougé d'un côté ni de l'autre
            // Three-way merge of base, local and remote, with both modification times; readOnly is
            // passed along to the merge.
            MetaMerge.Result r = MetaMerge.merge(base, local, hub.remoteMap(remote),
                    s.metaAt, remoteAt, readOnly);
            s.remoteId = remote.optString("_id");
            if (r.localChanged) hub.applyMap(s, r.merged);
            // When the portal must change and writes are allowed, push sends a PATCH and updates
            // the base itself. Otherwise the merge becomes the new base with the remote etag, and
            // dirty is cleared, including when readOnly prevented the upload.
            if (r.remoteChanged && !readOnly) {
                String e = push(s, remote, r.merged, r.merged);
                if (e != null) return e;
            } else {
                s.base = toJson(r.merged);
                s.remoteEtag = remote.optString("_etag");
                // Math.max keeps remoteAt from moving backwards when the parsed portal date is
                // older than the stored one.
                s.remoteAt = Math.max(s.remoteAt, remoteAt);
                s.dirty = false;
                hub.saveSync(s);
            }
        }
        return null;
    }

    /** Vrai si au moins un réglage est renseigné. */
    private static boolean hasValue(java.util.Map<String, String> m) {
        // Null and empty values both count as unset; for example, {"name":"", "zone":null} gives
        // false.
        for (String v : m.values()) if (v != null && v.length() > 0) return true;
        return false;
    }

    private static String toJson(java.util.Map<String, String> m) {
        return new JSONObject(m).toString();
    }

    private static java.util.Map<String, String> parseBase(String json) {
        // A null, empty or unparsable base all give null, which syncMeta treats as a sensor never
        // synced.
        if (json == null || json.length() == 0) return null;
        try {
            JSONObject o = new JSONObject(json);
            java.util.Map<String, String> m = new java.util.HashMap<>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                m.put(k, o.optString(k, ""));
            }
            return m;
        } catch (org.json.JSONException je) {
            return null;
        }
    }

    /**
     * Envoie la fusion au portail : création de la ligne, ou mise à jour
     * conditionnée par son etag. Un refus 403 fait passer en lecture seule.
     */
    private String push(Store.Sensor s, JSONObject row,
                        java.util.Map<String, String> merged,
                        java.util.Map<String, String> snapshot) {
        Uploader.Http r;
        try {
            JSONObject body = hub.metaBody(merged);
            // With no row, the call creates one with the mac added. With a row, it sends a PATCH
            // and passes the row's etag to the request, so a row changed since the GET gets a 412
            // reply.
            if (row == null) {
                body.put("mac", NodePacket.macString(s.mac));
                r = up.request("POST", "https://api.sensorportal.example/NodeMeta", body.toString(), null);
            } else {
                r = up.request("PATCH", "https://api.sensorportal.example/NodeMeta/"
                        + row.optString("_id"), body.toString(), row.optString("_etag"));
            }
        } catch (org.json.JSONException je) {
            return "Préparation de l'envoi impossible.";
        }
        if (r.code == 401) return "Compte ou mot de passe refusé.";
        // Returns null so the round continues. The sensor keeps its dirty flag and old base, so
        // the local edits are still pending.
        if (r.code == 403) {
            readOnly = true;
            hub.log("portail", "Compte en lecture seule : les réglages sont reçus du portail, pas envoyés.");
            return null;
        }
        if (r.code == 0) return r.error;
        // Neither base nor dirty is touched. The next GET returns the new etag, and the merge runs
        // again against it.
        if (r.code == 412) return null; // la ligne a changé sur le portail : le prochain tour réconcilie
        if (r.code < 200 || r.code >= 300) return "Le portail a refusé les réglages de " + s.name
                + " (HTTP " + r.code + ").";
        try {
            JSONObject o = new JSONObject(r.body);
            // The previous id and etag are kept when the reply lacks them.
            s.remoteId = o.optString("_id", s.remoteId);
            s.remoteEtag = o.optString("_etag", s.remoteEtag);
            long serverAt = MetaSync.parseEveDate(o.optString("_updated"));
            // The server's _updated time is used when it parses to a positive value; otherwise the
            // local clock is used.
            s.remoteAt = serverAt > 0 ? serverAt : System.currentTimeMillis();
        } catch (org.json.JSONException je) {
            s.remoteAt = System.currentTimeMillis();
        }
        // The stored base is the snapshot that was sent, not the reply body.
        s.base = toJson(snapshot);
        s.dirty = false;
        hub.saveSync(s);
        hub.log("portail", "Réglages synchronisés avec le portail : " + s.name);
        return null;
    }

    /**
     * Thème et langue : le réglage le plus récemment modifié, du compte ou
     * de l'application, l'emporte. Seul le thème est renvoyé au compte.
     */
    private String syncUiPrefs() {
        Uploader.Http g = up.request("GET", "https://api.sensorportal.example/account/ui", null, null);
        if (g.code == 401) return "Compte ou mot de passe refusé.";
        if (g.code == 0) return g.error;
        // Any other non-2xx reply is ignored and the round continues.
        if (g.code < 200 || g.code >= 300) return null;
        try {
            JSONObject o = new JSONObject(g.body);
            JSONObject remote = o.optJSONObject("prefs");
            long localAt = hub.uiPrefsAt();
            // A missing prefsAt reads as 0, so any local setting with a positive time is newer.
            long remoteAt = (long) o.optDouble("prefsAt", 0);
            // Equal times do nothing. For example, localAt 5000 and remoteAt 5000 cause neither a
            // store nor a PUT.
            if (remote != null && remoteAt > localAt) {
                hub.storeUiPrefs(remote.optString("theme", ""),
                        remote.optString("lang", ""), remoteAt);
                hub.log("portail", "Thème et langue repris du compte.");
            } else if (localAt > remoteAt && !readOnly) {
                JSONObject mine = hub.uiPrefsJson();
                // Only the theme is sent, yet prefsAt carries the local time that also covers the
                // language.
                JSONObject send = new JSONObject()
                        .put("theme", mine.optString("theme"));
                JSONObject body = new JSONObject()
                        .put("prefs", send).put("prefsAt", localAt);
                Uploader.Http p = up.request("PUT", "https://api.sensorportal.example/account/ui",
                        body.toString(), null);
                // Other failure codes such as 500 are ignored. Because localAt stays greater than
                // remoteAt, the PUT is tried again next round.
                if (p.code == 403) readOnly = true;
                else if (p.code == 0) return p.error;
            }
        } catch (org.json.JSONException je) {
            return "Thème et langue du compte illisibles.";
        }
        return null;
    }

    /**
     * Le mode d'exploitation se règle sur le portail : il est seulement lu
     * ici, jamais envoyé.
     */
    private String syncSeasonMode() {
        // The where filter is JSON, URL-encoded by enc.
        Uploader.Http g = up.request("GET", "https://api.sensorportal.example/Settings"
                + "?where=" + enc("{\"key\":\"seasonMode\"}"), null, null);
        if (g.code == 401) return "Compte ou mot de passe refusé.";
        if (g.code == 0) return g.error;
        if (g.code < 200 || g.code >= 300) return null;
        try {
            org.json.JSONArray items = new JSONObject(g.body).optJSONArray("_items");
            // Only the first matching row is used.
            JSONObject row = (items != null && items.length() > 0) ? items.optJSONObject(0) : null;
            // Missing fields default to mode "active" and times of 0.
            if (row != null)
                hub.storeSeasonMode(row.optString("mode", "active"),
                        (long) row.optDouble("dataFrom", 0),
                        (long) row.optDouble("resetAt", 0),
                        (long) row.optDouble("since", 0));
            // Le mode a été lu auprès du portail.
            hub.markSeasonConfirmed();
        } catch (org.json.JSONException je) {
            return "Mode du compte illisible.";
        }
        return null;
    }

    private static String enc(String s) {
        // UTF-8 is always supported, so the fallback of returning the raw string is not reached in
        // practice.
        try { return java.net.URLEncoder.encode(s, "UTF-8"); }
        catch (java.io.UnsupportedEncodingException e) { return s; }
    }

    /**
     * Reads the deviceLimits row from Settings and, if AlertLimits.remoteWins favours it, stores
     * its thresholds. If the local thresholds are newer, they are uploaded instead: a POST creates
     * the row, or a PATCH with the row's etag updates it.
     */
    private String syncLimits() {
        Uploader.Http g = up.request("GET", "https://api.sensorportal.example/Settings"
                + "?where=" + enc("{\"key\":\"deviceLimits\"}"), null, null);
        if (g.code == 401) return "Compte ou mot de passe refusé.";
        if (g.code == 0) return g.error;
        if (g.code < 200 || g.code >= 300) return null;
        try {
            org.json.JSONArray items = new JSONObject(g.body).optJSONArray("_items");
            JSONObject row = (items != null && items.length() > 0) ? items.optJSONObject(0) : null;
            // AlertLimits.remoteWins décide si les seuils du portail l'emportent.
            long localAt = hub.limitsAt();
            // No row gives a remoteAt of 0, so any local time above 0 leads to an upload.
            long remoteAt = row == null ? 0 : (long) row.optDouble("at", 0);
            if (row != null && AlertLimits.remoteWins(localAt, remoteAt)) {
                // Missing fields fall back to the AlertLimits defaults, and vacOn falls back to
                // false.
                hub.storeLimits(row.optDouble("vac", AlertLimits.VAC), row.optDouble("bat", AlertLimits.BAT),
                        row.optDouble("stale", AlertLimits.STALE), row.optDouble("levelHigh", AlertLimits.LEVEL),
                        row.optBoolean("vacOn", false), remoteAt);
                hub.log("portail", "Seuils des alertes repris du portail.");
            } else if (localAt > remoteAt && !readOnly) {
                // Le téléphone a la main : ses seuils montent au portail.
                JSONObject body = hub.limitsJson().put("key", "deviceLimits");
                Uploader.Http p = row == null
                        ? up.request("POST", "https://api.sensorportal.example/Settings", body.toString(), null)
                        : up.request("PATCH", "https://api.sensorportal.example/Settings"
                                + "/" + row.optString("_id"), body.toString(), row.optString("_etag"));
                // Other failure codes, including 412, are ignored here and the upload is tried
                // again on a later round.
                if (p.code == 403) readOnly = true;
                else if (p.code == 0) return p.error;
                else if (p.code >= 200 && p.code < 300) hub.log("portail", "Seuils des alertes envoyés au portail.");
            }
        } catch (org.json.JSONException je) {
            return "Seuils du portail illisibles.";
        }
        return null;
    }

    /** Demandes de sauvegarde lancées depuis le portail. */
    private String pollRequests() {
        // Only backup requests that are still pending are fetched.
        String where = enc("{\"kind\":\"backup\",\"status\":\"pending\"}");
        Uploader.Http g = up.request("GET", "https://api.sensorportal.example/AppRequest?where=" + where, null, null);
        if (g.code == 401) return "Compte ou mot de passe refusé.";
        if (g.code == 0) return g.error;
        if (g.code < 200 || g.code >= 300) return null;
        try {
            org.json.JSONArray items = new JSONObject(g.body).optJSONArray("_items");
            if (items == null || items.length() == 0) return null;
            hub.log("sauvegarde", "Sauvegarde demandée par le portail.");
            // One backup serves all pending requests. Each request is marked done or failed with
            // the same result and error detail, and is stamped with this table's id.
            String e = hub.backup.backupNow();
            for (int i = 0; i < items.length(); i++) {
                JSONObject req = items.optJSONObject(i);
                if (req == null) continue;
                JSONObject body = new JSONObject()
                        .put("status", e == null ? "done" : "failed")
                        .put("detail", e == null ? "" : e)
                        .put("doneMs", System.currentTimeMillis())
                        .put("table", String.valueOf(hub.tableId()));
                // Only code 0 is checked. If the PATCH fails with another code, the request is not
                // marked done by this round.
                Uploader.Http p = up.request("PATCH", "https://api.sensorportal.example/AppRequest/"
                        + req.optString("_id"), body.toString(), req.optString("_etag"));
                if (p.code == 0) return p.error;
            }
        } catch (org.json.JSONException je) {
            return "Demandes du portail illisibles.";
        }
        return null;
    }

    /**
     * Commandes déposées par le portail dans le champ data de la ligne
     * RemoteCtrl : on les applique, puis on vide le champ pour les acquitter.
     */
    private String pollCommands() {
        // Only control rows for this hub's table id are requested.
        String where = enc("{\"table\":\"" + hub.tableId() + "\"}");
        Uploader.Http g = up.request("GET", "https://api.sensorportal.example/RemoteCtrl?where=" + where, null, null);
        if (g.code == 401) return "Compte ou mot de passe refusé.";
        if (g.code == 0) return g.error;
        if (g.code < 200 || g.code >= 300) return null;
        try {
            org.json.JSONArray items = new JSONObject(g.body).optJSONArray("_items");
            if (items == null) return null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.optJSONObject(i);
                if (row == null) continue;
                java.util.List<PortalCommands.Command> cmds =
                        PortalCommands.parse(row.optString("data", ""));
                // A row whose data gives no commands is left as it is and no PATCH is sent.
                if (cmds.isEmpty()) continue;
                // Commands are applied before the clear is sent, so if the clear fails, the same
                // data is parsed and applied again next round.
                for (PortalCommands.Command cmd : cmds) hub.applyCommand(cmd);
                Uploader.Http p = up.request("PATCH", "https://api.sensorportal.example/RemoteCtrl/"
                        + row.optString("_id"),
                        new JSONObject().put("data", "").toString(), row.optString("_etag"));
                // Only a transport failure stops the loop; a 412 or other code is ignored.
                if (p.code == 0) return p.error;
            }
        } catch (org.json.JSONException je) {
            return "Commandes du portail illisibles.";
        }
        return null;
    }
}
