package ca.selnelin.base;
import org.json.JSONObject;
final class HelpSync {
    HelpSync(Hub hub) {}
    JSONObject json() { return new JSONObject(); }
    String read() { return "{}"; }
    void refresh() {}
}
