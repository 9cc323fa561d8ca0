package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import ca.selnelin.base.core.Calibration;
import ca.selnelin.base.core.ExportReport;
import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.PacketBuilder;
import ca.selnelin.base.core.Pin;
import ca.selnelin.base.core.Reading;
import ca.selnelin.base.core.SensorCheck;
import ca.selnelin.base.core.SensorKind;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AlertsTest extends AppTest {

    private static final long MIN = 60_000L, DAY = 86_400_000L;
    private static final String VAC = "0.1.40.40", BASIN = "0.1.50.10";

    /** A PIN is set (and locked) on every start; no update check or statistics leave the test. */
    @Override
    protected void beforeLaunch() {
        String salt = Pin.newSalt();
        RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE).edit()
                .putString("pin.salt", salt).putString("pin.hash", Pin.hash(salt, "2580"))
                .putBoolean("updCheck", false).putBoolean("telemetry", false).apply();
    }

    private void addSensor(String mac, int type, String name, String cal) throws Exception {
        assertTrue(call("addSensor", "{\"mac\":\"" + mac + "\",\"type\":" + type + ",\"name\":\"" + name
                + "\",\"cal\":" + cal + "}").getBoolean("ok"));
    }

    /** A vacuum sensor's packet as the gateway passes it on: signal byte 100 (83 %), pressure, volts. */
    private static byte[] vacuumPacket(String mac, double volts) {
        return NodePacket.build(1, 100, 0x9E, NodePacket.parseMac(mac),
                PacketBuilder.vacuum(100, 22.5, 3.0, volts, null, null));
    }

    private static Reading decode(byte[] packet, int type, Calibration cal, long ts) {
        return SensorKind.of(type).decode(NodePacket.parse(packet), cal, ts);
    }

    private NotificationManager nm() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Titles and texts of the notifications shown now. */
    private String shown() {
        StringBuilder b = new StringBuilder();
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            b.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return b.toString();
    }

    private Notification withText(String part) {
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(part)) return n;
        }
        return null;
    }

    private void unlock() throws Exception {
        assertTrue(call("pinCheck", "{\"pin\":\"2580\"}").getBoolean("ok"));
    }

    @Test
    public void silentSensorLowBatteryAndReturnAreNotified() throws Exception {
        assertTrue(call("saveLimits", "{\"vac\":25,\"bat\":20,\"stale\":30,\"levelHigh\":90}").getBoolean("ok"));
        addSensor(VAC, 0, "Vide ligne 1", "{}");
        long now = System.currentTimeMillis();
        // Silent for 45 min (over lim.stale 30), its battery at 3.4 V = 8 % (under lim.bat 20).
        hub.store.saveReading(decode(vacuumPacket(VAC, 3.4), 0, new Calibration(), now - 45 * MIN));
        MonitorService service = startMonitor();
        await("offline and battery alerts", () -> shown().contains("Vide ligne 1 hors ligne | Aucun rapport depuis 45 min")
                && shown().contains("Pile faible : Vide ligne 1 | Pile à 8 %"));
        Notification alert = withText("Aucun rapport depuis");
        assertEquals(R.drawable.ic_stat, alert.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());

        // The sensor speaks again, with a fresh battery: each recovery replaces its alert.
        hub.onPayload(vacuumPacket(VAC, 4.3), System.currentTimeMillis());
        service.tick(System.currentTimeMillis());
        String s = shown();
        assertTrue(s, s.contains("Vide ligne 1 de retour en ligne | Le capteur envoie de nouveau."));
        assertTrue(s, s.contains("Pile rétablie : Vide ligne 1"));
        assertFalse(s, s.contains("hors ligne") || s.contains("Pile faible"));
    }

    @Test
    public void aSensorSilentForOverTwoWeeksIsDroppedWithoutAReturnNotice() throws Exception {
        addSensor(VAC, 0, "Vide ligne 1", "{}");
        long now = System.currentTimeMillis();
        hub.store.saveReading(decode(vacuumPacket(VAC, 4.3), 0, new Calibration(), now - 3 * DAY));
        startMonitor();
        await("offline alert", () -> shown().contains("Vide ligne 1 hors ligne"));
        // Twelve days on, it counts as removed: its alert ends, and it is not "back online".
        hub.alerts.tick(now + 12 * DAY);
        String s = shown();
        assertTrue(s, s.contains("Vide ligne 1 hors ligne"));
        assertFalse(s, s.contains("de retour"));
    }

    @Test
    public void alertsStayQuietWhenTurnedOffOrInstalling() throws Exception {
        addSensor(VAC, 0, "Vide ligne 1", "{}");
        long now = System.currentTimeMillis();
        hub.store.saveReading(decode(vacuumPacket(VAC, 4.3), 0, new Calibration(), now - 2 * 60 * MIN));
        // Turning notifications off is a muting: refused until the PIN is given.
        assertEquals("pin", call("setAlertNotify", "{\"on\":false}").getString("error"));
        assertTrue(state().getBoolean("alertNotify"));
        unlock();
        assertTrue(call("setAlertNotify", "{\"on\":false}").getBoolean("ok"));
        assertFalse(state().getBoolean("alertNotify"));
        MonitorService service = startMonitor();
        service.tick(System.currentTimeMillis());
        assertFalse(shown(), shown().contains("hors ligne"));

        // Back on, but in install mode: a second sensor that goes silent stays quiet too.
        assertTrue(call("setAlertNotify", "{\"on\":true}").getBoolean("ok"));
        assertTrue(call("setSeasonLocal", "{\"mode\":\"install\"}").getBoolean("ok"));
        addSensor("0.1.40.41", 0, "Vide ligne 2", "{}");
        hub.onPayload(vacuumPacket("0.1.40.41", 3.4), System.currentTimeMillis() - 2 * 60 * MIN);
        service.tick(System.currentTimeMillis());
        String s = shown();
        assertTrue(s, s.contains("Mode Installation"));
        assertFalse(s, s.contains("hors ligne") || s.contains("Pile faible"));
    }

    @Test
    public void sirenRingsForAFullBasinAndAGatewayDown() throws Exception {
        final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The three-second test.
        assertTrue(call("testSiren", "").getBoolean("ok"));
        assertTrue(players.get(0).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Turning the siren off is PIN-gated.
        assertEquals("pin", call("setSiren", "{\"on\":false}").getString("error"));
        assertTrue(state().getJSONObject("siren").getBoolean("on"));

        // A basin at 95 % (76 in over a range of 80), over lim.levelHigh 90.
        addSensor(BASIN, 1, "Bassin nord", "{\"empty\":96,\"range\":80}");
        Calibration cal = new Calibration();
        cal.emptyLevel = 96;
        cal.levelRange = 80;
        hub.store.saveReading(decode(NodePacket.build(1, 100, 0x9E, NodePacket.parseMac(BASIN),
                PacketBuilder.level(100, 2, 160, 0, 4.3)), 1, cal, System.currentTimeMillis()));
        MonitorService service = startMonitor();
        await("ringing", () -> state().getJSONObject("siren").getBoolean("ringing")
                && players.size() == 2 && players.get(1).isPlaying());
        assertEquals("Bassin nord rempli à 95 % : videz-le avant qu'il déborde",
                state().getJSONObject("siren").getString("text"));

        // "Coupe le son" mutes the alert present now, for the next ticks too.
        assertTrue(call("silenceSiren", "").getBoolean("ok"));
        service.tick(System.currentTimeMillis());
        JSONObject siren = state().getJSONObject("siren");
        assertFalse(siren.getBoolean("ringing"));
        assertEquals("", siren.getString("text"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // A gateway chosen, whose last packet is 5 minutes old: a new alert rings.
        hub.prefs.edit().putString("btAddress", "00:11:22:33:44:55").apply();
        hub.onPayload(new byte[]{0x26, (byte) 0xFF, 0}, System.currentTimeMillis() - 5 * MIN);
        service.tick(System.currentTimeMillis());
        siren = state().getJSONObject("siren");
        assertTrue(siren.getBoolean("ringing"));
        assertEquals("Passerelle déconnectée depuis 5 min", siren.getString("text"));
        assertTrue(players.get(2).isPlaying());
    }

    @Test
    public void installModeRemindsAndTheTapOpensTheModeChoice() throws Exception {
        unlock();
        assertTrue(call("setSeasonLocal", "{\"mode\":\"install\"}").getBoolean("ok"));
        MonitorService service = startMonitor();
        long now = System.currentTimeMillis();
        service.tick(now);
        Notification ongoing = withText("Mode Installation : les mesures ne comptent pas");
        assertNotNull(shown(), ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(withText("Toujours en mode Installation"));

        service.tick(now + 3 * DAY + MIN);
        Notification reminder = withText("Toujours en mode Installation depuis 3 jours");
        assertNotNull(shown(), reminder);
        assertEquals(now + 3 * DAY + MIN, hub.installRemindAt());
        // The tap brings MainActivity back with the open-mode extra: the page is told once.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertTrue(state().getBoolean("openMode"));
        assertFalse(state().getBoolean("openMode"));

        // Season started: both notifications go away.
        assertTrue(call("setSeasonLocal", "{\"mode\":\"active\"}").getBoolean("ok"));
        service.tick(System.currentTimeMillis());
        assertFalse(shown(), shown().contains("Mode Installation"));
    }

    @Test
    public void locateReportsTheBestFixUntilStopped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(call("locateStart", "").getBoolean("ok"));
        assertEquals("{\"active\":true}", call("locateGet", "").toString());
        long at = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.81, -71.21, 6f, at));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.9, -71.3, 40f, at + 1000));
        await("fix", () -> call("locateGet", "").has("lat"));
        JSONObject got = call("locateGet", "");
        assertEquals(46.81, got.getDouble("lat"), 1e-9);
        assertEquals(-71.21, got.getDouble("lon"), 1e-9);
        assertEquals(6.0, got.getDouble("acc"), 1e-6);
        assertEquals(at, got.getLong("at"));

        assertTrue(call("locateStop", "").getBoolean("ok"));
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.0, -70.0, 3f, at + 2000));
        shadowOf(Looper.getMainLooper()).idle();
        got = call("locateGet", "");
        assertFalse(got.getBoolean("active"));
        assertEquals(46.81, got.getDouble("lat"), 1e-9);
    }

    private static Location fix(String provider, double lat, double lon, float acc, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        l.setTime(time);
        return l;
    }

    @Test
    public void locateReportsARefusalOrLocationOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(call("locateStart", "").getBoolean("ok"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject got = call("locateGet", "");
        assertFalse(got.getBoolean("active"));
        assertTrue(got.toString(), got.getString("error").startsWith("Accès à la position refusé"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        call("locateStart", "");
        got = call("locateGet", "");
        assertFalse(got.getBoolean("active"));
        assertTrue(got.toString(), got.getString("error").startsWith("Localisation désactivée"));
    }

    /** One vacuum sensor with a reading a day over the last 10 days, and one 20 days ago. */
    private void seedHistory() throws Exception {
        addSensor(VAC, 0, "Vide ligne 1", "{}");
        long now = System.currentTimeMillis();
        for (int k : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20}) {
            hub.store.saveReading(decode(vacuumPacket(VAC, 4.3), 0, new Calibration(), now - k * DAY - MIN));
        }
    }

    private JSONObject export(String period, String group, String format) throws Exception {
        JSONObject r = call("export", "{\"period\":\"" + period + "\",\"group\":\"" + group
                + "\",\"format\":\"" + format + "\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        String where = r.getString("where");
        assertTrue(where, where.startsWith("Stockage interne/Android/data/ca.selnelin.base/")
                && where.endsWith("/Download/" + r.getString("name")));
        return r;
    }

    private File exported(JSONObject r) throws Exception {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), r.getString("name"));
    }

    @Test
    public void exportWritesCsvAndPdfFromStoredReadings() throws Exception {
        // Shared storage as on a tablet: the app's folders sit under its root.
        File appDir = activity.getExternalFilesDir(null);
        while (!new File(appDir, "Android").isDirectory()) appDir = appDir.getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(appDir.toPath());
        seedHistory();
        // A second line on two of the same days.
        addSensor("0.1.40.41", 0, "Vide ligne 2", "{}");
        for (int k = 1; k <= 2; k++) {
            hub.store.saveReading(decode(vacuumPacket("0.1.40.41", 4.3), 0, new Calibration(),
                    System.currentTimeMillis() - k * DAY - MIN));
        }
        JSONObject days7 = export("7", "day", "csv");
        JSONObject days30 = export("30", "day", "csv");
        JSONObject weeks30 = export("30", "week", "csv");
        assertTrue(days7.getString("name").endsWith("-7j-jours.csv"));
        assertTrue(weeks30.getString("name").endsWith("-30j-semaines.csv"));
        assertTrue(days7.getInt("rows") >= 7 && days7.getInt("rows") < days30.getInt("rows"));
        assertTrue(weeks30.getInt("rows") < days30.getInt("rows"));
        List<String> lines = Files.readAllLines(exported(days30).toPath(), StandardCharsets.UTF_8);
        assertEquals(days30.getInt("rows") + 1, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains(";Vide ligne 1;Vide;22,5;"));
        for (String group : new String[]{"day", "week"}) {
            JSONObject season = export("season", group, "pdf");
            assertTrue(season.getInt("rows") > 0);
            byte[] pdf = Files.readAllBytes(exported(season).toPath());
            String text = new String(pdf, StandardCharsets.ISO_8859_1);
            assertTrue(text.startsWith("%PDF"));
            // One section a sensor, its periods in order under one title.
            for (String title : new String[]{"(Vide ligne 1  \\(Vide\\)) Tj", "(Vide ligne 2  \\(Vide\\)) Tj"}) {
                assertEquals(group + " " + title, text.indexOf(title), text.lastIndexOf(title));
                assertTrue(title, text.contains(title));
            }
        }
        // A series without a name, which rows() allows, still gets its section.
        SensorCheck.Series nameless = new SensorCheck.Series();
        nameless.name = null;
        nameless.category = "vacuum";
        nameless.obs.add(new SensorCheck.Obs());
        List<String> pdfLines = ExportReport.pdfLines("Titre", "", ExportReport.rows(
                Collections.singletonList(nameless), TimeZone.getDefault(), false), false);
        assertEquals(6, pdfLines.size());
        assertTrue(pdfLines.get(3), pdfLines.get(3).endsWith("  (Vide)"));
        // Two names that differ only in case, over two days: one section each.
        List<SensorCheck.Series> cased = new java.util.ArrayList<>();
        for (String name : new String[]{"Bassin", "bassin"}) {
            SensorCheck.Series s = new SensorCheck.Series();
            s.name = name;
            s.mac = cased.size() + 1;
            s.category = "vacuum";
            for (int k = 1; k <= 2; k++) {
                SensorCheck.Obs o = new SensorCheck.Obs();
                o.ts = System.currentTimeMillis() - k * DAY;
                s.obs.add(o);
            }
            cased.add(s);
        }
        pdfLines = ExportReport.pdfLines("Titre", "", ExportReport.rows(cased, TimeZone.getDefault(), false), false);
        assertEquals(2, pdfLines.stream().filter(l -> l.contains("  (Vide)")).count());

        // A file that cannot be written (a folder in its place) is reported, not thrown.
        File taken = exported(days7);
        assertTrue(taken.delete() && taken.mkdir());
        JSONObject fail = call("export", "{\"period\":\"7\",\"group\":\"day\",\"format\":\"csv\"}");
        assertFalse(fail.getBoolean("ok"));
        assertTrue(fail.getString("error").startsWith("Impossible d’enregistrer le fichier"));
    }

    @Test
    public void sensorCheckReportsOverStoredReadingsWithClampedDays() throws Exception {
        seedHistory();
        JSONObject r = call("sensorCheck", "{\"days\":1}");
        assertEquals(3, r.getInt("days"));
        assertEquals("Vide ligne 1", r.getJSONArray("sensors").getJSONObject(0).getString("name"));
        assertEquals(1, r.getInt("err") + r.getInt("warn") + r.getInt("ok"));
        assertEquals(90, call("sensorCheck", "{\"days\":500}").getInt("days"));
    }
}
