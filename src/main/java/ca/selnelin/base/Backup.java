package ca.selnelin.base;
import org.json.JSONArray;
import org.json.JSONObject;
final class Backup {
    volatile long lastOk;
    volatile String lastError = "";
    volatile boolean busy;
    Backup(Hub hub, Uploader up) {}
    String backupNow() { return null; }
    JSONArray list() throws Exception { return new JSONArray(); }
    JSONObject restore(String id) throws Exception { return new JSONObject(); }
    void tick(long now) {}
}
