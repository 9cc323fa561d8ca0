package ca.selnelin.base;
import android.content.Context;
import ca.selnelin.base.core.SnapshotImport;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
final class LegacyImport {
    static JSONObject detect(Context c) { return new JSONObject(); }
    static List<SnapshotImport.Item> readDirect(Context c) { return null; }
    static boolean storageAccess(Context c) { return false; }
    static JSONArray backups(Context c) { return new JSONArray(); }
    static SnapshotImport.Result readBackup(Context c, String name) throws Exception { return null; }
    static JSONArray portalSites(Uploader up) { return new JSONArray(); }
    static SnapshotImport.Result portalSite(Uploader up, String id) throws Exception { return null; }
}
