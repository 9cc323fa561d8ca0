/*
 * Exercises the import, backup and restore actions the page calls on the Bridge, against a Portal
 * server started fresh for each test with one account whose name and password are stored in the
 * app's prefs before launch. Legacy backups are written as files under external storage, and
 * portal rows are inserted directly. Each async action is checked through the JavaScript callback
 * it sends the page, then through state() or the portal's rows. All-files access is set per test
 * through AppOpsManager, so scans and file imports depend on it being granted first.
 */
package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import ca.selnelin.base.core.Pin;
import ca.selnelin.base.core.Snapshot;
import ca.selnelin.base.stubs.Portal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BackupTest extends AppTest {

    /**
     * Legacy backup names: the tests expect NEW to yield version 6 and an empty user from its
     * trailing "-", OLD a named user, and NEW's later timestamp to sort it ahead of OLD.
     */
    private static final String OLD = "sugarheldDB_2023-03-01-08-00-00_5_jean.zip";
    private static final String NEW = "sugarheldDB_2024-02-10-09-30-00_6_-.zip";

    /**
     * Started in beforeLaunch, before the activity reads the prefs; stopPortal stops it after each
     * test.
     */
    private Portal portal;

    /** A fresh portal with the account « erable », linked on the tablet. */
    @Override
    protected void beforeLaunch() {
        // The account and prefs are set before open(), so the app sees a linked account from
        // launch; commit writes the prefs synchronously, unlike apply.
        portal = Portal.start();
        portal.addAccount("erable", "sirop-2024");
        RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE).edit()
                .putString("syncAccount", "erable").putString("syncPass", "sirop-2024").commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** A sensor table as the earlier app and the portal keep it: level sensors 0.1.1.n. */
    private static String table(String gateway, int... n) {
        List<Snapshot.Node> nodes = new ArrayList<>();
        for (int i : n) {
            Snapshot.Node s = new Snapshot.Node();
            // The mac is 0x010100 + i, which is 0.1.1.i in dotted form, so table(g, 1, 2) gives
            // sensors 0x010101 and 0x010102, named Bassin 1 and Bassin 2.
            s.mac = 0x010100 + i;
            s.name = "Bassin " + i;
            s.typeId = 1;
            nodes.add(s);
        }
        return Snapshot.build(nodes, gateway, 1, 0);
    }

    private static File legacy(String name, byte[] bytes) throws Exception {
        // Files go in the sugarheld folder at the root of external storage, where the import scan
        // finds them; mkdirs makes the folder on first use.
        File d = new File(Environment.getExternalStorageDirectory(), "sugarheld");
        d.mkdirs();
        File f = new File(d, name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
        return f;
    }

    private static void legacyZip(String name, String xml) throws Exception {
        // legacy() creates the folder and an empty file, which the zip stream then overwrites with
        // a single sugarheldDB.xml entry.
        File f = legacy(name, new byte[0]);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("sugarheldDB.xml"));
            z.write(xml.getBytes("UTF-8"));
            z.closeEntry();
        }
    }

    /** All-files access (API 30+) as the settings screen grants or refuses it. */
    private void storage(boolean on) {
        // The mode is keyed by this app's uid and package name; a refusal is MODE_ERRORED.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
                activity.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Calls an async action and returns the script of its callback (the previous one cleared). */
    private String async(String action, String args, String callback) throws Exception {
        // Evaluating an empty script makes it the last one evaluated, so awaitJs cannot match a
        // callback left over from an earlier call of the same action.
        web.evaluateJavascript("", null);
        // The synchronous answer only acknowledges the start; the result comes later as the
        // callback script, whose JSON argument jsArg cuts out.
        assertTrue(call(action, args).getBoolean("ok"));
        return jsArg(awaitJs(callback));
    }

    private JSONObject asyncJson(String action, String args, String callback) throws Exception {
        return new JSONObject(async(action, args, callback));
    }

    @Test
    public void importScanListsLegacyFilesNewestFirst() throws Exception {
        // Four files: two backup zips, a zip whose name is not a backup, and the direct
        // sugarheldDB.xml with three sensors; only the two sugarheldDB_ zips are expected as
        // backups and the xml's three sensors as the direct count.
        storage(true);
        legacyZip(OLD, table("Vieux", 1));
        legacyZip(NEW, table("Neuf", 1, 2));
        legacy("notes.zip", new byte[]{1});
        legacy("sugarheldDB.xml", table("", 1, 2, 3).getBytes("UTF-8"));

        // A portal Data row for table 42; its site name and two sensors should appear as the
        // scan's first site, keyed by the row's _id.
        JSONObject site = portal.insert("erable", "Data", new JSONObject().put("table", "42").put("data", table("Site B", 4, 5)));

        JSONObject scan = asyncJson("importScan", "", "onImportScan");
        assertEquals(3, scan.getInt("direct"));
        JSONObject s0 = scan.getJSONArray("sites").getJSONObject(0);
        assertEquals(site.getString("_id"), s0.getString("id"));
        assertEquals("42", s0.getString("table"));
        assertEquals("Site B", s0.getString("name"));
        assertEquals(2, s0.getInt("sensors"));
        assertTrue(scan.getBoolean("storage"));
        JSONArray b = scan.getJSONArray("backups");
        assertEquals(2, b.length());
        // NEW is first because its later timestamp gives the larger at.
        assertEquals(NEW, b.getJSONObject(0).getString("name"));
        assertEquals(6, b.getJSONObject(0).getInt("version"));
        assertEquals("", b.getJSONObject(0).getString("user"));
        assertEquals("jean", b.getJSONObject(1).getString("user"));
        assertTrue(b.getJSONObject(0).getLong("at") > b.getJSONObject(1).getLong("at"));

        // state().legacy mirrors the scan: access granted, two backups, and a direct file present.
        JSONObject l = state().getJSONObject("legacy");
        assertTrue(l.getBoolean("storage"));
        assertEquals(2, l.getInt("backups"));
        assertTrue(l.getBoolean("direct"));
    }

    @Test
    public void withoutStorageAccessNoBackupIsListed() throws Exception {
        // With a valid zip on disk but access refused, the scan has no backups key and state's
        // backup count is 0.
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

        // The direct file holds sensors 1 and 2; only 2 is new, so added is 1. NEW then holds 2
        // and 3, so only 3 is added.
        assertEquals(1, asyncJson("importApply", "{\"from\":\"direct\"}", "onImportDone").getInt("added"));
        assertEquals(1, asyncJson("importApply", "{\"from\":\"file\",\"table\":\"" + NEW + "\"}", "onImportDone").getInt("added"));
        String site = portal.insert("erable", "Data", new JSONObject().put("table", "42")
                .put("data", table("Site B", 3, 4))).getString("_id");
        // The portal site holds 3 and 4; only 4 is new.
        assertEquals(1, asyncJson("importApply", "{\"from\":\"portal\",\"table\":\"" + site + "\"}", "onImportDone").getInt("added"));
        // OLD is written as plain text under a zip name; its import ends with ok false and an
        // error that names the file.
        JSONObject bad = asyncJson("importApply", "{\"from\":\"file\",\"table\":\"" + OLD + "\"}", "onImportDone");
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("error"), bad.getString("error").contains(OLD));

        JSONObject s = state();
        JSONArray sensors = s.getJSONArray("sensors");
        assertEquals(4, sensors.length());
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject o = sensors.getJSONObject(i);
            if (o.getInt("mac") == 0x010101) assertEquals("Mon bassin", o.getString("name"));
            if (o.getInt("mac") == 0x010103) assertEquals("Bassin 3", o.getString("name"));
        }
        // The gateway name ends as NEW's table name, not the later portal site's "Site B".
        assertEquals("Érablière", s.getJSONObject("gateway").getString("name"));
    }

    private String backupNow() throws Exception {
        // onBackupDone's argument is a bare JSON string, so it is wrapped in an object to parse;
        // an empty string means success, any other text is the error.
        return new JSONObject("{\"r\":" + async("backupNow", "", "onBackupDone") + "}").getString("r");
    }

    @Test
    public void backupNowPostsARowAndBackupListShowsIt() throws Exception {
        call("addSensor", "{\"mac\":\"0.1.1.1\",\"type\":1,\"name\":\"Bassin nord\"}");
        assertEquals("", backupNow());
        List<JSONObject> rows = portal.rows("erable", "Backup");
        assertEquals(1, rows.size());
        JSONObject row = rows.get(0);
        // The backup row's table is the gateway's tableId as a string; the row also counts one
        // sensor and carries the state as content.
        String table = String.valueOf(state().getJSONObject("gateway").getInt("tableId"));
        assertEquals(table, row.getString("table"));
        assertEquals(1, row.getInt("sensors"));
        assertEquals("1.0", row.getString("app"));
        assertEquals("Bassin nord", new JSONObject(row.getString("content")).getJSONArray("sensors")
                .getJSONObject(0).getString("name"));
        JSONObject bk = state().getJSONObject("backup");
        // The row's at is kept both as lastOk in state and as backupLastOk in prefs.
        assertEquals(row.getLong("at"), bk.getLong("lastOk"));
        assertEquals(row.getLong("at"), hub.prefs.getLong("backupLastOk", 0));
        assertEquals("", bk.getString("error"));

        // an older backup of this table, and one of another table
        portal.insert("erable", "Backup", new JSONObject().put("table", table).put("at", 1000).put("sensors", 0));
        portal.insert("erable", "Backup", new JSONObject().put("table", "7").put("at", 2000));
        JSONObject list = asyncJson("backupList", "", "onBackupList");
        JSONArray items = list.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(row.getString("_id"), items.getJSONObject(0).getString("id"));
        assertEquals(1, items.getJSONObject(0).getInt("sensors"));
        assertEquals(1000, items.getJSONObject(1).getLong("at"));
    }

    @Test
    public void backupRestoreBringsBackSensorsNamesAndSettings() throws Exception {
        // Four settings are saved, backed up, then reset, so the restore can be checked to bring
        // each back.
        call("addSensor", "{\"mac\":\"0.1.1.1\",\"type\":1,\"name\":\"Bassin nord\"}");
        call("setGatewayName", "{\"name\":\"Cabane\"}");
        call("uiSettings", "{\"blob\":\"{\\\"tab\\\":\\\"carte\\\"}\"}");
        call("setSyncInterval", "{\"min\":30}");
        assertEquals("", backupNow());
        String id = portal.rows("erable", "Backup").get(0).getString("_id");
        call("deleteSensor", "{\"mac\":" + 0x010101 + "}");
        call("setGatewayName", "{\"name\":\"\"}");
        call("uiSettings", "{\"blob\":\"{}\"}");
        call("setSyncInterval", "{\"min\":5}");
        assertEquals(0, state().getJSONArray("sensors").length());

        // PIN-gated: refused while locked
        String salt = Pin.newSalt();
        // A PIN is set directly in prefs; until pinCheck succeeds, backupRestore answers
        // synchronously with error "pin" and starts nothing.
        hub.prefs.edit().putString("pin.salt", salt).putString("pin.hash", Pin.hash(salt, "2580")).commit();
        assertEquals("pin", call("backupRestore", "{\"id\":\"" + id + "\"}").getString("error"));
        assertTrue(call("pinCheck", "{\"pin\":\"2580\"}").getBoolean("ok"));

        JSONObject r = asyncJson("backupRestore", "{\"id\":\"" + id + "\"}", "onBackupRestored");
        assertTrue(r.toString(), r.getBoolean("ok"));
        // The restore callback carries the saved UI blob parsed, so the page can reapply its tab.
        assertEquals("carte", r.getJSONObject("ui").getString("tab"));
        JSONObject s = state();
        assertEquals("Bassin nord", s.getJSONArray("sensors").getJSONObject(0).getString("name"));
        assertEquals("Cabane", s.getJSONObject("gateway").getString("name"));
        assertEquals(30, s.getJSONObject("sync").getInt("intervalMin"));

        // An id with no matching row ends with ok false and a not-found message.
        JSONObject unknown = asyncJson("backupRestore", "{\"id\":\"inconnu\"}", "onBackupRestored");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("Sauvegarde introuvable.", unknown.getString("error"));
    }

    @Test
    public void dailyBackupRunsFromTheSyncTick() throws Exception {
        // syncOn lets the monitor's sync tick run; the first tick posts the day's backup, awaited
        // until the backup job is no longer busy.
        hub.prefs.edit().putBoolean("syncOn", true).commit();
        MonitorService monitor = startMonitor();
        await("sauvegarde du jour", () -> portal.rows("erable", "Backup").size() == 1 && !hub.backup.busy);
        long first = state().getJSONObject("backup").getLong("lastOk");
        assertTrue(first > 0);
        // its loop stopped, the ticks are driven by hand: the same day nothing more, a day later the next one
        monitor.onDestroy();
        monitor.tick(System.currentTimeMillis());
        assertEquals(1, portal.rows("erable", "Backup").size());
        // first plus 25 hours is more than a day later, so this tick posts a second row.
        monitor.tick(first + 25 * 3_600_000L);
        assertEquals(2, portal.rows("erable", "Backup").size());
    }

    @Test
    public void withoutAValidAccountBackupsAndSitesAreRefused() throws Exception {
        // With a wrong password, backupNow and backupList both fail with the portal's refusal
        // message, and lastOk stays 0.
        hub.prefs.edit().putString("syncPass", "faux").commit();
        assertEquals("Compte ou mot de passe refusé.", backupNow());
        assertEquals("Compte ou mot de passe refusé.", state().getJSONObject("backup").getString("error"));
        assertEquals(0, state().getJSONObject("backup").getLong("lastOk"));
        JSONObject list = asyncJson("backupList", "", "onBackupList");
        assertFalse(list.getBoolean("ok"));
        assertEquals("Compte ou mot de passe refusé.", list.getString("error"));

        // With no account at all, backupNow fails with a message about the missing portal account,
        // importScan reports sitesError, and no row was posted.
        hub.prefs.edit().remove("syncAccount").remove("syncPass").commit();
        assertTrue(backupNow().startsWith("Aucun compte du portail"));
        assertTrue(asyncJson("importScan", "", "onImportScan").has("sitesError"));
        assertTrue(portal.rows("erable", "Backup").isEmpty());
    }
}
