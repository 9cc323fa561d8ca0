package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Environment;
import android.provider.Settings;

import ca.selnelin.base.core.Snapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BackupTest extends AppTest {

    private static final String OLD = "sugarheldDB_2023-03-01-08-00-00_5_jean.zip";
    private static final String NEW = "sugarheldDB_2024-02-10-09-30-00_6_-.zip";

    @Override
    protected void beforeLaunch() {
        ca.selnelin.base.stubs.Redirect.route("api.portail.example", 1);
    }

    /** A sensor table as the earlier app and the portal keep it: level sensors 0.1.1.n. */
    private static String table(String gateway, int... n) {
        List<Snapshot.Node> nodes = new ArrayList<>();
        for (int i : n) {
            Snapshot.Node s = new Snapshot.Node();
            s.mac = 0x010100 + i;
            s.name = "Bassin " + i;
            s.typeId = 1;
            nodes.add(s);
        }
        return Snapshot.build(nodes, gateway, 1, 0);
    }

    private static File legacy(String name, byte[] bytes) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), "sugarheld");
        d.mkdirs();
        File f = new File(d, name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
        return f;
    }

    private static void legacyZip(String name, String xml) throws Exception {
        File f = legacy(name, new byte[0]);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("sugarheldDB.xml"));
            z.write(xml.getBytes("UTF-8"));
            z.closeEntry();
        }
    }

    /** All-files access (API 30+) as the settings screen grants or refuses it. */
    private void storage(boolean on) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Calls an async action and returns the script of its callback (the previous one cleared). */
    private String async(String action, String args, String callback) throws Exception {
        web.evaluateJavascript("", null);
        assertTrue(call(action, args).getBoolean("ok"));
        return jsArg(awaitJs(callback));
    }

    private JSONObject asyncJson(String action, String args, String callback) throws Exception {
        return new JSONObject(async(action, args, callback));
    }

    @Test
    public void importScanListsLegacyFilesNewestFirst() throws Exception {
        storage(true);
        legacyZip(OLD, table("Vieux", 1));
        legacyZip(NEW, table("Neuf", 1, 2));
        legacy("notes.zip", new byte[]{1});
        legacy("sugarheldDB.xml", table("", 1, 2, 3).getBytes("UTF-8"));

        JSONObject scan = asyncJson("importScan", "", "onImportScan");
        assertEquals(3, scan.getInt("direct"));
        assertTrue(scan.getBoolean("storage"));
        JSONArray b = scan.getJSONArray("backups");
        assertEquals(2, b.length());
        assertEquals(NEW, b.getJSONObject(0).getString("name"));
        assertEquals(6, b.getJSONObject(0).getInt("version"));
        assertEquals("", b.getJSONObject(0).getString("user"));
        assertEquals("jean", b.getJSONObject(1).getString("user"));
        assertTrue(b.getJSONObject(0).getLong("at") > b.getJSONObject(1).getLong("at"));

        JSONObject l = state().getJSONObject("legacy");
        assertTrue(l.getBoolean("storage"));
        assertEquals(2, l.getInt("backups"));
        assertTrue(l.getBoolean("direct"));
    }

    @Test
    public void withoutStorageAccessNoBackupIsListed() throws Exception {
        storage(false);
        legacyZip(NEW, table("Neuf", 1));
        JSONObject scan = asyncJson("importScan", "", "onImportScan");
        assertFalse(scan.getBoolean("storage"));
        assertFalse(scan.has("backups"));
        JSONObject l = state().getJSONObject("legacy");
        assertFalse(l.getBoolean("storage"));
        assertEquals(0, l.getInt("backups"));
        // askStorage opens the all-files access screen for this app
        call("askStorage", "");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void importApplyAddsOnlyNewSensors() throws Exception {
        storage(true);
        assertTrue(call("addSensor", "{\"mac\":\"0.1.1.1\",\"type\":1,\"name\":\"Mon bassin\"}").getBoolean("ok"));
        legacy("sugarheldDB.xml", table("", 1, 2).getBytes("UTF-8"));
        legacyZip(NEW, table("Érablière", 2, 3));
        legacy(OLD, "pas un zip".getBytes("UTF-8"));

        assertEquals(1, asyncJson("importApply", "{\"from\":\"direct\"}", "onImportDone").getInt("added"));
        assertEquals(1, asyncJson("importApply", "{\"from\":\"file\",\"table\":\"" + NEW + "\"}", "onImportDone").getInt("added"));
        JSONObject bad = asyncJson("importApply", "{\"from\":\"file\",\"table\":\"" + OLD + "\"}", "onImportDone");
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("error"), bad.getString("error").contains(OLD));

        JSONObject s = state();
        JSONArray sensors = s.getJSONArray("sensors");
        assertEquals(3, sensors.length());
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject o = sensors.getJSONObject(i);
            if (o.getInt("mac") == 0x010101) assertEquals("Mon bassin", o.getString("name"));
            if (o.getInt("mac") == 0x010103) assertEquals("Bassin 3", o.getString("name"));
        }
        assertEquals("Érablière", s.getJSONObject("gateway").getString("name"));
    }
}
