package ca.selnelin.base;
import org.json.JSONObject;
final class Signup {
    static String registrationMode() throws Exception { return ""; }
    static JSONObject register(JSONObject form) throws Exception { return new JSONObject(); }
    static void verify(String name, String code) throws Exception {}
    static JSONObject resend(String name, String channel) throws Exception { return new JSONObject(); }
}
