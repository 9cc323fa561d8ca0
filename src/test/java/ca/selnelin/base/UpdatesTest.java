/*
 * Exercises the app's updater, the help-guide refresh and the daily statistics ping against local
 * download and statistics servers, which are started before each launch and stopped after each
 * test. offer() serves an APK together with a version file naming it, with its size and SHA-256.
 * APKs are built by running aapt on the app's own manifest and resources. The check and install
 * run on threads named maj-verif and maj-install, so most steps call settle() to wait until
 * neither exists before reading the state. Install outcomes are simulated by broadcasting
 * Updater.ACTION_RESULT with a PackageInstaller status and then idling the main looper.
 */
package ca.selnelin.base;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import ca.selnelin.base.core.AppVersion;
import ca.selnelin.base.stubs.DownloadServer;
import ca.selnelin.base.stubs.StatsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

public class UpdatesTest extends AppTest {

    @Rule public TestName test = new TestName();
    private DownloadServer dl;
    private StatsServer stats;

    /**
     * Runs before the app launches, so anything served here is already in place for the app's own
     * start-up check.
     */
    @Override
    protected void beforeLaunch() throws Exception {
        dl = DownloadServer.start();
        stats = StatsServer.start();
        // The TestName rule holds the method name by now, and only
        // startupCheckInstallsAFoundUpdateEvenInTheForeground matches this prefix. That test gets
        // version 2 offered and installs allowed before launch.
        if (test.getMethodName().startsWith("startup")) {
            allowInstalls();
            offer(2, apk("new.apk", "--version-code", "2", "--replace-version"), null);
        }
    }

    @After
    public void stopServers() {
        dl.stop();
        stats.stop();
    }

    @Test
    public void updateCheckFindsNewerNoneWhenEqualAndShowsUnreadableFile() throws Exception {
        settle();
        // head is pure ASCII, and the optional "a" makes the é characters start at an odd byte
        // offset. For example, a 100-character head gets the "a", so the é pairs start at byte
        // 101, and bytes 4095 and 4096 form one é. A 4096-byte read therefore ends in its middle.
        // 2100 é give 4200 bytes, past the first read.
        String head = "{\"versionName\":\"2.0\",\"versionCode\":2,\"apk\":\"a.apk\",\"sha256\":\""
                + "0".repeat(64) + "\",\"notes\":\"";
        // Notes longer than one 4 KB read, byte 4096 inside an « é »: they must come back whole.
        String notes = (head.length() % 2 == 0 ? "a" : "") + "é".repeat(2100);
        dl.put("selnelin-version.json", (head + notes + "\"}").getBytes(UTF_8));
        JSONObject u = check();
        assertEquals(2, u.getJSONObject("available").getInt("code"));
        assertEquals(notes, u.getJSONObject("available").getString("notes"));
        assertEquals("", u.getString("error"));
        // This serves version code 1, equal to the installed one, so the next check must report no
        // "available" entry.
        offer(1, "apk".getBytes(UTF_8), null);
        assertFalse(check().has("available"));
        // An HTML body is not JSON, so the check reports the unreadable-version-file message
        // behind its "Vérification impossible" prefix.
        dl.put("selnelin-version.json", "<html>panne</html>".getBytes(UTF_8));
        assertEquals("Vérification impossible : Fichier de version illisible sur le serveur.",
                check().getString("error"));
    }

    @Test
    public void updateInstallCommitsTheVerifiedApkAndReadsTheResult() throws Exception {
        settle();
        allowInstalls();
        offer(2, apk("new.apk", "--version-code", "2", "--replace-version"), null);
        // The install acts on the version the last check found, so a check must come first.
        check();
        call("updateInstall", "");
        settle();
        JSONObject u = state().getJSONObject("update");
        assertTrue(u.getBoolean("ready"));
        assertEquals(100, u.getInt("progress"));
        // Exactly one installer session must exist, and it must be for the app's own package.
        List<PackageInstaller.SessionInfo> sessions = pm().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("ca.selnelin.base", sessions.get(0).getAppPackageName());
        assertTrue(log().contains("Installation de 2.0 demandée à Android."));
        // Robolectric's committed session answers at once, without a status (read as a failure).
        shadowOf(Looper.getMainLooper()).idle();
        // The first ACTION_RESULT broadcast is the one Robolectric sent on commit.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> Updater.ACTION_RESULT.equals(i.getAction())));
        // The next two results are sent by hand to cover both the success and the failure
        // branches.
        result(PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(log().contains("Mise à jour installée."));
        // The relaunch flag is set before the failure so the test can check that a refused install
        // clears it.
        hub.prefs.edit().putBoolean("updRelaunch", true).apply();
        result(PackageInstaller.STATUS_FAILURE_STORAGE, "espace insuffisant");
        assertEquals("Installation refusée par Android : espace insuffisant",
                state().getJSONObject("update").getString("error"));
        assertFalse(hub.prefs.getBoolean("updRelaunch", true));
    }

    // Robolectric keeps the first archive it parsed at a path for the whole test: one parsed APK per test.
    @Test
    public void installRefusesWrongHashAndAnotherPackage() throws Exception {
        settle();
        allowInstalls();
        // The hash of a one-byte array cannot match the served APK's hash, so the hash check
        // refuses the file.
        refused(apk("new.apk", "--version-code", "2", "--replace-version"), AppVersion.sha256Hex(new byte[1], 1),
                "Fichier corrompu ou incomplet (empreinte différente) : il n'est pas installé.");
        // With sha null, offer() writes the APK's real hash, so this refusal can only come from
        // the renamed package.
        refused(apk("other.apk", "--version-code", "2", "--replace-version", "--rename-manifest-package",
                "ca.selnelin.autre"), null, "Le fichier téléchargé n'est pas l'application Selnelin.");
    }

    @Test
    public void installRefusesAnApkNoNewerThanTheInstalledOne() throws Exception {
        settle();
        allowInstalls();
        // With no version-code option the APK keeps the manifest's own code, which the updater
        // finds no newer than the installed one.
        refused(apk("same.apk"), null, "Le fichier téléchargé n'est pas plus récent que la version installée.");
    }

    @Test
    public void updateSettingsSavedAndWithoutAutoEachVersionIsAnnouncedOnce() throws Exception {
        settle();
        // All three switches are turned off, then read back through state to check that they were
        // saved.
        call("updateSettings", "{\"notify\":false,\"auto\":false,\"check\":false}");
        JSONObject u = state().getJSONObject("update");
        assertFalse(u.getBoolean("notify") || u.getBoolean("auto") || u.getBoolean("check"));
        // Notify and periodic check are on while auto is off, so a found version should only be
        // announced, not installed.
        call("updateSettings", "{\"notify\":true,\"auto\":false,\"check\":true}");
        offer(2, "apk".getBytes(UTF_8), null);
        MonitorService service = startMonitor();
        long now = System.currentTimeMillis();
        // Explicit tick times drive the schedule. At 11 minutes in, the check finds 2.0 and posts
        // exactly one announcement.
        service.tick(now + 11 * 60_000L);
        settle();
        assertEquals(Arrays.asList("Mise à jour 2.0 disponible"), titles());
        // The notifications are cleared so that the lists compared below hold only titles posted
        // afterwards.
        nm().cancelAll();
        long checked = state().getJSONObject("update").getLong("lastCheck");
        // At 7 hours a new check runs, since lastCheck advances, but 2.0 was already announced, so
        // no notification appears.
        service.tick(now + 7 * 3_600_000L);
        settle();
        assertTrue(state().getJSONObject("update").getLong("lastCheck") > checked);
        assertEquals(new ArrayList<String>(), titles());
        // A higher code counts as a new version, so the 14-hour check announces 3.0 once.
        offer(3, "apk".getBytes(UTF_8), null);
        service.tick(now + 14 * 3_600_000L);
        settle();
        assertEquals(Arrays.asList("Mise à jour 3.0 disponible"), titles());
    }

    @Test
    public void startupCheckInstallsAFoundUpdateEvenInTheForeground() throws Exception {
        // The check's thread starts the install's, then ends: settle() alone may look in between.
        await("install", () -> log().contains("Installation de 2.0 demandée à Android."));
        // await() saw the install request in the log, and settle() then waits for the install
        // thread itself to finish.
        settle();
        // The install was requested even though the app is in the foreground.
        assertTrue(hub.foreground);
        assertTrue(log().contains("Version 2.0 disponible (installée : 1.0)."));
    }

    @Test
    public void afterReplacementReopensByNotificationOrRelaunch() throws Exception {
        // The package-replaced broadcast is limited to the app's own package so that only its
        // receiver gets it.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.getPackageName());
        // With the relaunch flag set and overlay drawing not allowed, the receiver posts the "up
        // to date" notification and clears the flag.
        hub.prefs.edit().putBoolean("updRelaunch", true).apply();
        activity.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles().contains("RÉSOTIK est à jour"));
        assertFalse(hub.prefs.getBoolean("updRelaunch", true));
        // Once overlays are allowed, the same broadcast starts MainActivity in a new task instead.
        ShadowSettings.setCanDrawOverlays(true);
        hub.prefs.edit().putBoolean("updRelaunch", true).apply();
        activity.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void helpRefreshKeepsTheServedGuideAndKeepsItOnServerError() throws Exception {
        // Before any refresh has succeeded, helpData answers an empty object.
        assertEquals("{}", bridge.call("helpData", ""));
        String guide = "{\"sections\":[{\"titre\":\"Capteurs\",\"texte\":\"Ajouter un capteur…\"}]}";
        dl.put("selnelin-help.json", guide.getBytes(UTF_8));
        JSONObject h = help();
        assertEquals("", h.getString("error"));
        assertTrue(h.getLong("lastOk") > 0);
        assertEquals(guide, bridge.call("helpData", ""));
        // Deleting the file makes the download server answer 404, so the refresh fails and the
        // guide already stored is kept.
        new File(dl.dir, "selnelin-help.json").delete();
        assertEquals("Guide non mis à jour : le serveur répond HTTP 404", help().getString("error"));
        assertEquals(guide, bridge.call("helpData", ""));
    }

    @Test
    public void telemetryPingsOnceADayWithVersionSensorTypesAndIdButNotWhenOff() throws Exception {
        // A type-1 sensor is counted in the ping under "Niveau de bassin".
        call("addSensor", "{\"mac\":\"0.1.40.40\",\"type\":1}");
        MonitorService service = startMonitor();
        // The first ping is sent when the monitor starts, and telemetryAt records when it was
        // sent.
        await("first ping", () -> hub.prefs.getLong("telemetryAt", 0) != 0);
        long at = hub.prefs.getLong("telemetryAt", 0);
        JSONObject p = new JSONObject(stats.pings.get(0));
        assertEquals("1.0", p.getString("version"));
        assertEquals(1, p.getJSONObject("sensorTypes").getInt("Niveau de bassin"));
        // The install id is 32 lowercase hex digits and matches the one kept in preferences.
        assertTrue(p.getString("installId").matches("[0-9a-f]{32}"));
        assertEquals(hub.prefs.getString("installId", ""), p.getString("installId"));
        // One hour after the first ping, no second ping is due.
        service.tick(at + 3_600_000L);
        call("setTelemetry", "{\"on\":false}");
        assertFalse(state().getBoolean("telemetry"));
        // At 25 hours a ping would be due, but telemetry is off, so nothing is sent.
        service.tick(at + 25 * 3_600_000L);
        call("setTelemetry", "{\"on\":true}");
        // With telemetry back on, a tick at the same time sends the next day's ping, and
        // telemetryAt becomes that tick time.
        service.tick(at + 25 * 3_600_000L);
        await("next day's ping", () -> hub.prefs.getLong("telemetryAt", 0) == at + 25 * 3_600_000L);
        // The total is two pings, from the start and from 25 hours, none from the off period.
        assertEquals(2, stats.pings.size());
    }

    // ---- aides

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static PackageManager pm() {
        return app().getPackageManager();
    }

    private static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void allowInstalls() {
        shadowOf(pm()).setCanRequestPackageInstalls(true);
    }

    /** The app's own manifest packed by aapt, with the given options. */
    private static byte[] apk(String name, String... options) throws Exception {
        // The APK is written under target, and -f lets aapt overwrite a file left by an earlier
        // run.
        File out = new File("target", name);
        // This needs aapt on the PATH and the framework resources at that path. The APK packs only
        // the manifest and resources.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()));
        cmd.addAll(Arrays.asList(options));
        // A non-zero aapt exit fails the test before any bytes are read.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return Files.readAllBytes(out.toPath());
    }

    /** Serves an APK and the version file naming it, with its SHA-256 unless another is given. */
    private void offer(int code, byte[] apk, String sha) throws Exception {
        // Files are named by version code, so version 2 is served as selnelin-2.apk.
        dl.put("selnelin-" + code + ".apk", apk);
        // The version name is the code plus ".0", so code 2 gives "2.0". size is the APK's byte
        // count, and sha256 is its real hash unless sha is given.
        dl.put("selnelin-version.json", ("{\"versionName\":\"" + code + ".0\",\"versionCode\":" + code
                + ",\"apk\":\"selnelin-" + code + ".apk\",\"size\":" + apk.length + ",\"sha256\":\""
                + (sha != null ? sha : AppVersion.sha256Hex(apk, apk.length)) + "\"}").getBytes(UTF_8));
    }

    /** Offers the APK as version 2, asks to install it: refused with this error, nothing committed. */
    private void refused(byte[] apk, String sha, String error) throws Exception {
        offer(2, apk, sha);
        check();
        call("updateInstall", "");
        settle();
        JSONObject u = state().getJSONObject("update");
        assertEquals(error, u.getString("error"));
        assertFalse(u.getBoolean("ready"));
        // No installer session exists, so nothing reached Android.
        assertTrue(pm().getPackageInstaller().getAllSessions().isEmpty());
    }

    private JSONObject check() throws Exception {
        call("updateCheck", "");
        settle();
        return state().getJSONObject("update");
    }

    private JSONObject help() throws Exception {
        call("helpRefresh", "");
        // The help refresh is not one of the two threads settle() watches, so this waits for the
        // busy flag to drop instead.
        await("guide", () -> !state().getJSONObject("help").getBoolean("busy"));
        return state().getJSONObject("help");
    }

    /** Waits until the updater's check and install threads are done. */
    private static void settle() throws Exception {
        // settle() only sees threads that exist. One that a finished thread has not yet started
        // passes unnoticed, as the startup test notes.
        await("updater", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getName().equals("maj-verif") || t.getName().equals("maj-install")));
    }

    /**
     * The result goes to the app's own package, and idling the main looper runs its receiver
     * before this returns.
     */
    private void result(int status, String message) {
        activity.sendBroadcast(new Intent(Updater.ACTION_RESULT).setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String log() throws Exception {
        return bridge.call("log", "");
    }

    private static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            String t = n.extras.getString(Notification.EXTRA_TITLE);
            // Notifications titled "Selnelin" are left out, so the comparisons only see the other
            // titles.
            if (!"Selnelin".equals(t)) out.add(t);
        }
        return out;
    }
}
