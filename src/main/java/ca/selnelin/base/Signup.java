package ca.selnelin.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Création d'un compte sur le portail, depuis la tablette : formulaire, code reçu par SMS ou
 * courriel, puis confirmation. Sans identifiants : le compte n'existe pas encore.
 */
final class Signup {

    private Signup() {}

    /** Mode d'inscription annoncé par le portail. */
    static String registrationMode() throws Exception {
        return call("GET", "/account/signup", null).optString("mode", "");
    }

    /** Envoie le formulaire ; le portail garde l'inscription et envoie un code. */
    static JSONObject register(JSONObject form) throws Exception {
        return call("POST", "/account/signup", form);
    }

    /** Confirme le code reçu ; lève avec le message du portail en cas de refus. */
    static void verify(String name, String code) throws Exception {
        call("POST", "/account/signup/verify", new JSONObject().put("name", name).put("code", code));
    }

    /** Redemande un code, par SMS ou courriel. */
    static JSONObject resend(String name, String channel) throws Exception {
        return call("POST", "/account/signup/resend", new JSONObject().put("name", name).put("channel", channel));
    }

    /** Requête JSON au portail, mêmes délais et mêmes textes d'erreur que l'envoi des données. */
    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = null;
        int code;
        String text = "";
        try {
            c = (HttpURLConnection) new URL(Hub.PORTAL_API + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = c.getOutputStream();
                os.write(bytes);
                os.close();
            }
            code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) text = Uploader.read(is);
        } catch (IOException e) {
            throw new IOException("Pas de connexion au portail (" + e.getClass().getSimpleName() + ").");
        } finally {
            if (c != null) c.disconnect();
        }
        JSONObject o;
        // Un corps vide ou illisible laisse le texte générique.
        try { o = text.length() > 0 ? new JSONObject(text) : new JSONObject(); }
        catch (JSONException e) { o = new JSONObject(); }
        if (code < 200 || code >= 300)
            throw new IOException(o.optString("message", "Réponse inattendue du portail (HTTP " + code + ")."));
        return o;
    }
}
