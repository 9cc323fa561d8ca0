/*
 * Answers the portal's HTTP API on a loopback port routed under three host names. Accounts are
 * checked with Basic credentials: 401 otherwise, and 403 for writes by a read-only account outside
 * the PIN routes. Per-account collections support where filters, max_results with a default of 25,
 * generated _id, _etag and _updated fields, and If-Match checks that give 428 when the header is
 * missing and 412 when it is stale. There are also display preferences, PIN codes, a season mode
 * kept in a Settings row, and sign-up confirmed by a code. Requests are routed under the object's
 * lock, codes are readable through lastCode(), and errors come back as JSON with _status ERR and a
 * message.
 */
package ca.selnelin.base.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in du portail, pas du code produit : le serveur que l'appli joint sous trois noms
 * (api.portail.example, api.portal.example, api.sensorportal.example), sur 127.0.0.1. Comptes
 * vérifiés en Basic (401 sinon, 403 aux écritures d'un compte en lecture seule), collections à la
 * façon d'Eve gardées par compte (where, max_results, _id, _etag, _updated, If-Match → 412),
 * préférences d'affichage, code d'identité (NIP oublié), mode de saison et inscription. Le
 * dernier code fait est lisible par {@link #lastCode()} : il tient lieu du SMS ou du courriel.
 */
public final class Portal {

    public static final String[] HOSTS = {"api.portail.example", "api.portal.example", "api.sensorportal.example"};
    private static final List<String> COLLECTIONS = Arrays.asList(
            "Data", "NodeMeta", "Settings", "AppRequest", "RemoteCtrl", "Backup");

    /** Un compte : mot de passe, contacts, lignes de chaque collection, préférences. */
    private static final class Account {
        final String name;
        String password;
        String email = "", phone = "";
        boolean readOnly;
        final Map<String, List<JSONObject>> rows = new HashMap<>();
        JSONObject prefs = new JSONObject();
        long prefsAt;
        /** Code en attente : NIP oublié, ou inscription à confirmer. */
        String code;
        String channel = "email";

        Account(String name, String password) {
            this.name = name;
            this.password = password;
            for (String c : COLLECTIONS) rows.put(c, new ArrayList<JSONObject>());
        }
    }

    /** Refus : code HTTP et message en clair pour l'appli. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    /** Inscriptions en attente de leur code. */
    private final Map<String, Account> pending = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastCode;

    private Portal() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Démarre un portail neuf et y envoie ses trois noms. */
    public static Portal start() {
        try {
            Portal p = new Portal();
            p.server.start();
            for (String h : HOSTS) Redirect.route(h, p.server.getAddress().getPort());
            return p;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String name, String password) {
        accounts.put(name, new Account(name, password));
    }

    public synchronized void setReadOnly(String name, boolean on) {
        accounts.get(name).readOnly = on;
    }

    /** Courriel et cellulaire du compte, où vont les codes. */
    public synchronized void setContact(String name, String email, String phone) {
        Account a = accounts.get(name);
        a.email = email;
        a.phone = phone;
    }

    /** Préférences d'affichage du compte, comme réglées dans le portail. */
    public synchronized void setUi(String name, JSONObject prefs, long at) throws JSONException {
        Account a = accounts.get(name);
        a.prefs = new JSONObject(prefs.toString());
        a.prefsAt = at;
    }

    /** Copie des lignes d'une collection du compte. */
    public synchronized List<JSONObject> rows(String account, String collection) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject r : accounts.get(account).rows.get(collection)) out.add(new JSONObject(r.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Ajout côté portail (site web) ; rend la ligne gardée. */
    public synchronized JSONObject insert(String account, String collection, JSONObject row) throws JSONException {
        return copy(add(accounts.get(account).rows.get(collection), row));
    }

    /** Modification côté portail : nouvel etag et _updated. */
    public synchronized void update(String account, String collection, String id, JSONObject fields)
            throws JSONException {
        JSONObject r = find(accounts.get(account).rows.get(collection), id);
        merge(r, fields);
        stamp(r);
    }

    /** Le dernier code fait (SMS ou courriel). */
    public String lastCode() {
        return lastCode;
    }

    // -------- HTTP --------

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            String method = x.getRequestMethod();
            String over = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && over != null) method = over.toUpperCase(Locale.ROOT);
            // /<nom du portail>/<chemin>
            String raw = x.getRequestURI().getPath();
            int cut = raw.indexOf('/', 1);
            String path = cut < 0 ? "/" : raw.substring(cut);
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            String text = read(x.getRequestBody());
            JSONObject body = text.trim().length() > 0 ? new JSONObject(text) : new JSONObject();
            synchronized (this) {
                out = route(method, path, query, body, x.getRequestHeaders());
            }
            if ("POST".equals(method) && out.has("_id")) code = 201;
        } catch (Refused r) {
            code = r.code;
            out = error(r.getMessage());
        } catch (JSONException e) {
            code = 400;
            out = error("Requête illisible.");
        } catch (RuntimeException e) {
            code = 500;
            out = error(String.valueOf(e));
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        OutputStream os = x.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, Headers h)
            throws Refused, JSONException {
        // L'inscription se fait sans compte.
        if (path.equals("/account/signup")) {
            if ("GET".equals(method)) return new JSONObject().put("mode", "open");
            return signup(body);
        }
        if (path.equals("/account/signup/verify")) return verify(body);
        if (path.equals("/account/signup/resend")) return resend(body);

        Account a = auth(h.getFirst("Authorization"));
        if (a.readOnly && !"GET".equals(method) && !path.startsWith("/account/pin/"))
            throw new Refused(403, "Ce compte est en lecture seule.");
        if (path.equals("/account/ui")) {
            if ("PUT".equals(method)) {
                a.prefs = body.optJSONObject("prefs") != null ? body.getJSONObject("prefs") : new JSONObject();
                a.prefsAt = (long) body.optDouble("prefsAt", 0);
            }
            return new JSONObject().put("prefs", a.prefs).put("prefsAt", a.prefsAt);
        }
        if (path.equals("/account/pin/request")) {
            String to = contact(a, body.optString("channel"));
            a.code = newCode();
            return new JSONObject().put("to", to);
        }
        if (path.equals("/account/pin/confirm")) {
            if (a.code == null || !a.code.equals(body.optString("code").trim()))
                throw new Refused(400, "Code incorrect.");
            a.code = null;
            return new JSONObject().put("ok", true);
        }
        if (path.equals("/account/season-mode")) return seasonMode(a, body);

        String[] parts = path.substring(1).split("/");
        List<JSONObject> rows = a.rows.get(parts[0]);
        if (rows == null || parts.length > 2) throw new Refused(404, "Introuvable.");
        if (parts.length == 1) {
            if ("GET".equals(method)) return list(rows, q);
            if ("POST".equals(method)) return copy(add(rows, body));
            throw new Refused(405, "Méthode refusée.");
        }
        JSONObject row = find(rows, parts[1]);
        if (row == null) throw new Refused(404, "Introuvable.");
        if ("GET".equals(method)) return copy(row);
        if (!"PUT".equals(method) && !"PATCH".equals(method)) throw new Refused(405, "Méthode refusée.");
        String etag = h.getFirst("If-Match");
        if (etag == null) throw new Refused(428, "If-Match manquant.");
        if (!etag.equals(row.optString("_etag"))) throw new Refused(412, "La ligne a changé sur le portail.");
        if ("PUT".equals(method)) {
            // Remplacement : seuls les champs du portail (_id, _created) restent.
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = row.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) if (!k.startsWith("_")) row.remove(k);
        }
        merge(row, body);
        stamp(row);
        return copy(row);
    }

    private Account auth(String header) throws Refused {
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int c = pair.indexOf(':');
            Account a = c < 0 ? null : accounts.get(pair.substring(0, c));
            if (a != null && a.password.equals(pair.substring(c + 1))) return a;
        }
        throw new Refused(401, "Compte ou mot de passe refusé.");
    }

    // -------- collections --------

    private JSONObject list(List<JSONObject> rows, Map<String, String> q) throws JSONException {
        JSONObject where = q.containsKey("where") ? new JSONObject(q.get("where")) : new JSONObject();
        int max = q.containsKey("max_results") ? Integer.parseInt(q.get("max_results")) : 25;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject r : rows) {
            if (items.size() >= max) break;
            if (matches(r, where)) items.add(copy(r));
        }
        return new JSONObject().put("_items", new org.json.JSONArray(items));
    }

    /** Égalité JSON champ par champ ; les nombres se comparent par leur valeur. */
    private static boolean matches(JSONObject row, JSONObject where) {
        for (Iterator<String> it = where.keys(); it.hasNext(); ) {
            String k = it.next();
            Object want = where.opt(k), have = row.opt(k);
            if (want instanceof Number && have instanceof Number) {
                if (((Number) want).doubleValue() != ((Number) have).doubleValue()) return false;
            } else if (have == null || !have.equals(want)) {
                return false;
            }
        }
        return true;
    }

    private JSONObject add(List<JSONObject> rows, JSONObject fields) throws JSONException {
        JSONObject r = new JSONObject();
        merge(r, fields);
        r.put("_id", hex(12));
        stamp(r);
        r.put("_created", r.getString("_updated"));
        rows.add(r);
        return r;
    }

    private static JSONObject find(List<JSONObject> rows, String id) {
        for (JSONObject r : rows) if (id.equals(r.optString("_id"))) return r;
        return null;
    }

    /** Copie les champs donnés, sauf ceux que le portail tient (_id, _etag...). */
    private static void merge(JSONObject row, JSONObject fields) throws JSONException {
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) row.put(k, fields.get(k));
        }
    }

    private void stamp(JSONObject r) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.put("_updated", f.format(new Date()));
        r.put("_etag", hex(20));
    }

    // -------- compte --------

    /** Mode de saison, réglé avec le mot de passe du propriétaire ; écrit la ligne Settings. */
    private JSONObject seasonMode(Account a, JSONObject body) throws Refused, JSONException {
        if (!a.password.equals(body.optString("password")))
            throw new Refused(403, "Mot de passe du propriétaire incorrect.");
        String mode = body.optString("mode");
        if (!"active".equals(mode) && !"install".equals(mode)) throw new Refused(400, "Mode inconnu.");
        long now = System.currentTimeMillis();
        List<JSONObject> rows = a.rows.get("Settings");
        JSONObject row = null;
        for (JSONObject r : rows) if ("seasonMode".equals(r.optString("key"))) row = r;
        if (row == null) row = add(rows, new JSONObject().put("key", "seasonMode").put("mode", "active")
                .put("dataFrom", 0).put("since", 0).put("resetAt", 0));
        boolean change = !mode.equals(row.optString("mode"));
        // Le retour en saison active la fait repartir de maintenant ; effacer date la remise à zéro.
        if ("active".equals(mode)) {
            row.put("dataFrom", now);
            if (body.optBoolean("erase", false)) row.put("resetAt", now);
        }
        if (change) row.put("since", now);
        row.put("mode", mode);
        stamp(row);
        return new JSONObject().put("mode", mode).put("dataFrom", row.optLong("dataFrom"));
    }

    /** Adresse où part le code : cellulaire pour « sms », courriel sinon. */
    private static String contact(Account a, String channel) throws Refused {
        String to = "sms".equals(channel) ? a.phone : a.email;
        if (to.length() == 0) throw new Refused(400, "sms".equals(channel)
                ? "Aucun numéro de cellulaire au dossier de ce compte."
                : "Aucune adresse courriel au dossier de ce compte.");
        return to;
    }

    private String newCode() {
        lastCode = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        return lastCode;
    }

    // -------- inscription --------

    private static String clean(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private JSONObject signup(JSONObject form) throws Refused, JSONException {
        String name = clean(form.optString("name"));
        if (!name.matches("[a-z0-9._-]{3,40}"))
            throw new Refused(400, "Nom d'utilisateur : de 3 à 40 lettres, chiffres, points ou tirets.");
        if (accounts.containsKey(name)) throw new Refused(409, "Ce nom d'utilisateur est déjà pris.");
        if (form.optString("password").length() < 8)
            throw new Refused(400, "Le mot de passe doit faire au moins 8 caractères.");
        Account a = new Account(name, form.optString("password"));
        a.email = form.optString("email").trim();
        a.phone = form.optString("phone").trim();
        a.channel = "sms".equals(form.optString("channel")) ? "sms" : "email";
        String to = contact(a, a.channel);
        a.code = newCode();
        pending.put(name, a);
        return new JSONObject().put("name", name).put("channel", a.channel).put("to", to);
    }

    private Account pendingOf(JSONObject body) throws Refused {
        Account a = pending.get(clean(body.optString("name")));
        if (a == null) throw new Refused(404, "Aucune inscription en attente pour ce nom.");
        return a;
    }

    private JSONObject verify(JSONObject body) throws Refused, JSONException {
        Account a = pendingOf(body);
        if (!a.code.equals(body.optString("code").trim())) throw new Refused(400, "Code incorrect.");
        pending.remove(a.name);
        a.code = null;
        accounts.put(a.name, a);
        return new JSONObject().put("name", a.name);
    }

    private JSONObject resend(JSONObject body) throws Refused, JSONException {
        Account a = pendingOf(body);
        String channel = body.optString("channel", a.channel);
        String to = contact(a, channel);
        a.channel = "sms".equals(channel) ? "sms" : "email";
        a.code = newCode();
        return new JSONObject().put("channel", a.channel).put("to", to);
    }

    // -------- outils --------

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v & 0xff));
        return s.toString();
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("_status", "ERR").put("message", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }
}
