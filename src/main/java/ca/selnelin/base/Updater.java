/*
 * Keeps this app up to date from a server. A version JSON is fetched and parsed into an
 * AppVersion, and when it is newer than the installed versionCode it is held in available until
 * install runs. Installing downloads the APK to a temporary file while hashing it, and publishes
 * it only after the SHA-256, package name and version code all agree. The file is then streamed
 * into a PackageInstaller session, and Android's verdict comes back through onInstallResult.
 * Checks and installs run on their own threads, sharing volatile fields that json reports and that
 * hub.changed signals after each change.
 */
package ca.selnelin.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import ca.selnelin.base.core.AppVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/** Self-update: checks the server for a newer version, downloads the APK, verifies its SHA-256,
 *  package name and version code, then hands it to the PackageInstaller.
 *
 *   idle ─tick/startupCheck/check()─► checking ─► available (or installs at once when allowed)
 *   available ─install()─► downloading ─► installing ─► {@link #onInstallResult}
 *   any error ─► {@link #error}
 */
final class Updater {

    /**
     * Action of the status broadcast built in commit; setPackage there limits the broadcast to
     * this app.
     */
    static final String ACTION_RESULT = "ca.selnelin.base.INSTALL_RESULT";
    static final String DEFAULT_URL = "https://downloads.example/dl";
    private static final String CHANNEL = "maj";
    /**
     * Every notification from notifyUser uses this one id, so a newer message replaces the
     * previous one instead of stacking.
     */
    private static final int NOTIF_ID = 2;
    private static final long CHECK_EVERY_MS = 6 * 3600 * 1000L;   // between two successful checks
    private static final long RETRY_MS = 10 * 60 * 1000L;           // at least this long between two attempts

    private final Hub hub;
    private final Context app;
    private final File apkFile;

    /**
     * These flags are written by worker threads and read by tick, check, install and json, hence
     * volatile; check and install test and set them under synchronized(this).
     */
    volatile boolean checking = false;
    volatile boolean downloading = false;
    /**
     * Runs from 0 to 100; download holds it at 99 or below until the file passes verification.
     */
    volatile int progress = 0;
    volatile boolean installing = false;
    /**
     * An empty string means no error; this field is set by manual check failures, install failures
     * and refused installs.
     */
    volatile String error = "";
    /**
     * Time of the last check whose version file parsed; 0 means never, which lets tick check at
     * once.
     */
    volatile long lastCheck = 0;
    /** True for two minutes after a startup check: an update found then installs even in the foreground. */
    volatile boolean startup = false;
    /**
     * Only read in this class, by json.
     */
    volatile String justUpdated = "";

    /**
     * Latest server version newer than the installed one, or null; check sets it, and tick,
     * install and json read it.
     */
    private volatile AppVersion available;
    /**
     * Time the last check started, whether it succeeded or not. It is not persisted, so after a
     * restart only lastCheck limits the next check.
     */
    private volatile long lastAttempt = 0;
    /**
     * True only once download has verified apkFile for the current target; check clears it when a
     * different version code appears.
     */
    private volatile boolean ready = false;

    Updater(Hub hub) {
        this.hub = hub;
        this.app = hub.app;
        // One fixed path in the cache directory, overwritten by each verified download.
        apkFile = new File(app.getCacheDir(), "selnelin-update.apk");
        // Restoring the saved time keeps the six-hour spacing across restarts.
        lastCheck = hub.prefs.getLong("updLastCheck", 0);
    }

    /** Package info of this app as installed, or null. */
    private PackageInfo installed() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info, installedName gives "?" and installedCode gives 0.
            return null;
        }
    }

    String installedName() {
        PackageInfo pi = installed();
        return pi != null && pi.versionName != null ? pi.versionName : "?";
    }

    int installedCode() {
        PackageInfo pi = installed();
        return pi == null ? 0 : pi.versionCode;
    }

    boolean notifyEnabled() {
        return hub.prefs.getBoolean("updNotify", true);
    }

    boolean autoEnabled() {
        return hub.prefs.getBoolean("updAuto", true);
    }

    boolean checkEnabled() {
        return hub.prefs.getBoolean("updCheck", true);
    }

    /**
     * Both the version file and the APK URL are built from this base.
     */
    String baseUrl() {
        return DEFAULT_URL;
    }

    void saveSettings(boolean notify, boolean auto, boolean check) {
        hub.prefs.edit().putBoolean("updNotify", notify).putBoolean("updAuto", auto)
                .putBoolean("updCheck", check).apply();
        // Signals the hub so the saved flags show up in the next json snapshot.
        hub.changed();
    }

    /** Whether a network is connected; assumes yes when it cannot be asked. */
    private boolean online() {
        try {
            NetworkInfo ni = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (RuntimeException e) {
            // A failed query, such as a SecurityException, counts as online so checks still run; a
            // real outage then surfaces as an IOException in check.
            return true;
        }
    }

    /** Periodic work: installs a pending update while in the background, otherwise checks when due. */
    void tick(long now) {
        // Turning checks off also stops the background install of an update already found.
        if (checking || downloading || installing || !checkEnabled()) return;
        // A pending update installs without retry spacing, but only with auto on, the app in the
        // background and install permission granted.
        if (available != null && autoEnabled() && !hub.foreground && canInstall()) {
            install(false);
            return;
        }
        // Example: an attempt at time T blocks ticks until T + 600,000 ms, even when that attempt
        // failed.
        if (now - lastAttempt < RETRY_MS) return;
        // After a success at T, no new check runs before T + 21,600,000 ms; a lastCheck of 0 skips
        // this wait.
        if (lastCheck != 0 && now - lastCheck < CHECK_EVERY_MS) return;
        if (!online()) return;
        check(false);
    }

    /** Check at startup; {@link #startup} stays set for 2 min so a found update may install right away. */
    void startupCheck() {
        if (checkEnabled() && online()) {
            // Set before check starts, so the check thread sees it when it decides whether to
            // install.
            startup = true;
            check(false);
            new Thread(() -> {
                // An interrupt ends the sleep early and clears the window sooner.
                try { Thread.sleep(120 * 1000L); } catch (InterruptedException ignored) {}
                startup = false;
                hub.changed();
            }, "maj-garde").start();
        } else {
            startup = false;
        }
    }

    /** Asks the server for the latest version, in the background; installs or notifies when allowed. */
    void check(boolean manual) {
        // The test-and-set happens under the monitor, so two callers cannot both start a check
        // thread.
        synchronized (this) {
            if (checking || downloading || installing) return;
            checking = true;
            error = "";
        }
        // Recorded before the thread starts, so even a failing check spaces out tick's next
        // attempt.
        lastAttempt = System.currentTimeMillis();
        hub.changed();
        new Thread(() -> {
            try {
                // The timestamp makes each URL unique and keeps caches from serving an old version
                // file.
                String url = baseUrl() + "/selnelin-version.json?t=" + System.currentTimeMillis();
                AppVersion latest = AppVersion.parse(httpText(url));
                if (latest == null) throw new IOException("Fichier de version illisible sur le serveur.");
                // Set only after a successful parse, so failures retry after RETRY_MS rather than
                // after CHECK_EVERY_MS.
                lastCheck = System.currentTimeMillis();
                hub.prefs.edit().putLong("updLastCheck", lastCheck).apply();
                if (latest.newerThan(installedCode())) {
                    // A different code drops the verified flag so the old APK is never committed;
                    // the same code keeps the verified file for reuse.
                    if (available == null || available.code != latest.code) ready = false;
                    available = latest;
                    hub.log(CHANNEL, "Version " + latest.name + " disponible (installée : " + installedName() + ").");
                } else {
                    available = null;
                    ready = false;
                    hub.log(CHANNEL, "À jour (" + installedName() + ").");
                }
            } catch (IOException e) {
                // Only a manual check shows the error; the log always gets it
                error = manual ? "Vérification impossible : " + friendly(e) : "";
                hub.log(CHANNEL, "Vérification impossible : " + friendly(e));
            } finally {
                // Cleared before the install decision, so tick and another check may run again
                // while install works.
                checking = false;
                hub.changed();
            }
            // On failure available keeps its earlier value, so the steps below may still act on an
            // update found by a previous check.
            AppVersion update = available;
            // When no update exists, the startup window ends early.
            if (update == null) startup = false;
            // A manual check leaves installing to the user and sends no notification.
            if (update == null || manual) return;
            boolean background = !hub.foreground;
            // Example: with auto on and permission granted, an update found 30 s after startup
            // installs in the foreground; found at 5 min in the foreground, it only notifies.
            boolean auto = autoEnabled() && (startup || background) && canInstall();
            if (auto) {
                install(false);
            } else {
                startup = false;
                hub.changed();
            }
            if (auto || !notifyEnabled()) return;
            // updNotified stores the last announced code, so each version notifies once across
            // checks and restarts. Example: after code 42 is announced, later checks returning 42
            // stay silent, while 43 notifies.
            if (hub.prefs.getInt("updNotified", 0) == update.code) return;
            hub.prefs.edit().putInt("updNotified", update.code).apply();
            String body = update.notes.length() > 0 ? update.notes : "Ouvrez Selnelin pour l'installer.";
            notifyUser("Mise à jour " + update.name + " disponible", body, null);
        }, "maj-verif").start();
    }

    /** Message of the exception, or its class name when it has none. */
    private static String friendly(IOException e) {
        String m = e.getMessage();
        // An exception with a null or empty message yields its simple class name, so the text
        // shown is never empty.
        return m == null || m.length() == 0 ? e.getClass().getSimpleName() : m;
    }

    /** GET with timeouts; the body is limited to 64 KB. */
    private String httpText(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            // Any status other than 200 fails the check with the code in its message.
            if (code != 200) throw new IOException("le serveur répond HTTP " + code);
            InputStream in = c.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The total is checked before writing, so the first read that takes the body past
                // 65,536 bytes fails the check.
                if (total > 65536) throw new IOException("réponse trop grande");
                out.write(buf, 0, n);
            }
            // Décodé en une fois : une lettre accentuée coupée entre deux lectures reste entière.
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Downloads the available update if needed, then commits it to the PackageInstaller. */
    void install(boolean manual) {
        // A snapshot of available taken before locking; with no update found there is nothing to
        // do.
        AppVersion target = available;
        if (target == null) return;
        synchronized (this) {
            // Only download and install are excluded here, so an install may start while a check
            // is running.
            if (downloading || installing) return;
            downloading = true;
            progress = 0;
            error = "";
        }
        hub.changed();
        new Thread(() -> {
            try {
                // When the verified file is still present, it is reused; a retry after a refused
                // install skips the download.
                if (!ready || !apkFile.exists()) download(target);
                downloading = false;
                // Flags flip before commit so observers see the installing phase.
                installing = true;
                hub.changed();
                commit(target);
            } catch (IOException e) {
                error = friendly(e);
                // Any failure also ends the startup window.
                startup = false;
                hub.log(CHANNEL, "Échec : " + error);
                // A manual install shows the error through json only; an automatic one also
                // notifies.
                if (!manual) {
                    notifyUser("Mise à jour " + target.name + " non installée", error, null);
                }
            } finally {
                // commit returns once the session is handed to Android, so these flags clear
                // before the outcome arrives through onInstallResult.
                downloading = false;
                installing = false;
                hub.changed();
            }
        }, "maj-install").start();
    }

    /** Downloads the APK, verifies its SHA-256 and publishes it to {@link #apkFile} only if everything is good. */
    private void download(AppVersion target) throws IOException {
        // Cleared first, so an interrupted download never leaves the stored file marked verified.
        ready = false;
        // Bytes go to a separate .part file; apkFile only ever receives a file whose hash matched.
        File part = new File(app.getCacheDir(), "selnelin-update.part");
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + "/" + target.apk
                + "?t=" + System.currentTimeMillis()).openConnection();
        // The timestamp makes each URL unique, so caches do not serve a stale file.
        MessageDigest sha;
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 indisponible sur cet appareil.");
        }
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != 200) {
                throw new IOException("téléchargement refusé (HTTP " + c.getResponseCode() + ")");
            }
            // Uses Content-Length, falling back to the size in the version file; when both are 0
            // or less, progress stays unchanged.
            long total = c.getContentLength() > 0 ? c.getContentLength() : target.size;
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[16384];
                long got = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    got += n;
                    if (total > 0) {
                        // Example: 5,000,000 of 10,000,000 bytes gives 50; the final chunk would
                        // give 100 but is capped at 99.
                        int p = (int) Math.min(99, got * 100 / total);   // 100 only once the file is verified
                        // Only a changed percentage signals the hub, which keeps hub.changed to
                        // about a hundred calls per download.
                        if (p != progress) {
                            progress = p;
                            hub.changed();
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            c.disconnect();
        }
        // equals is case-sensitive, so target.sha256 must use the same letter case that
        // AppVersion.hex produces.
        if (!AppVersion.hex(sha.digest()).equals(target.sha256)) {
            part.delete();
            throw new IOException("Fichier corrompu ou incomplet (empreinte différente) : il n'est pas installé.");
        }
        // The old file is removed first, then the verified part takes its name in the same
        // directory.
        if (apkFile.exists()) apkFile.delete();
        if (!part.renameTo(apkFile)) {
            throw new IOException("Impossible d'enregistrer le fichier téléchargé.");
        }
        // The archive must be this app's package and newer than the installed version.
        PackageManager pm = app.getPackageManager();
        // Reads the manifest of the downloaded archive itself, not the version file's claims.
        PackageInfo pi = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        if (pi == null || !app.getPackageName().equals(pi.packageName)) {
            apkFile.delete();
            throw new IOException("Le fichier téléchargé n'est pas l'application Selnelin.");
        }
        // The APK's own versionCode must beat the installed one, whatever code the version file
        // announced.
        if (pi.versionCode <= installedCode()) {
            apkFile.delete();
            throw new IOException("Le fichier téléchargé n'est pas plus récent que la version installée.");
        }
        // Set only after the hash, package name and version code checks all pass.
        ready = true;
        progress = 100;
        hub.log(CHANNEL, "Version " + target.name + " téléchargée et vérifiée.");
    }

    /** Whether the app may draw over other apps (always true before Android 10). */
    boolean canRelaunch() {
        // Only reported through json in this class.
        return android.os.Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(app);
    }

    boolean canInstall() {
        // Before API 26 unknown-source installs follow a device-wide setting, so this returns
        // true; from 26 the per-app install permission decides.
        return android.os.Build.VERSION.SDK_INT < 26 || app.getPackageManager().canRequestPackageInstalls();
    }

    /** Writes {@link #apkFile} into a PackageInstaller session and commits it;
     *  the result arrives as an {@link #ACTION_RESULT} broadcast. */
    private void commit(AppVersion target) throws IOException {
        // Checked again here, since the permission can be revoked between the decision and the
        // commit.
        if (!canInstall()) {
            throw new IOException("Autorisez d'abord Selnelin à installer des applications (bouton « Autoriser l'installation »).");
        }
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());   // makes Android refuse any other package
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Ask for an install without user confirmation where Android allows it.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id doubles as the PendingIntent request code, giving each session its own
        // PendingIntent.
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            OutputStream out = session.openWrite("selnelin", 0, apkFile.length());
            InputStream in = new FileInputStream(apkFile);
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync flushes the written bytes to storage before the stream closes and the
                // session commits.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            Intent done = new Intent(ACTION_RESULT).setPackage(app.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(app, id, done, flags);
            // Marks a pending relaunch; cleared again if Android refuses the install.
            hub.prefs.edit().putBoolean("updRelaunch", true)
                    .apply();
            hub.log(CHANNEL, "Installation de " + target.name + " demandée à Android.");
            // Returns at once; the outcome arrives later as the ACTION_RESULT broadcast.
            session.commit(pending.getIntentSender());
        } catch (IOException e) {
            // Abandoning the session keeps a failed write from leaving it open in the installer.
            session.abandon();
            throw e;
        } catch (RuntimeException e) {
            session.abandon();
            // Runtime failures such as a SecurityException become IOExceptions, so install's catch
            // reports them like other failures.
            throw new IOException("Android a refusé l'installation (" + e.getMessage() + ").");
        } finally {
            // Closed in every case, after either a commit or an abandon.
            session.close();
        }
    }

    /** Handles the status broadcast of the install session. */
    void onInstallResult(Intent intent) {
        // A missing status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String said = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android wants a confirmation: show it now, or via a notification in the background.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent there is nothing to show, so the result is dropped.
            if (confirm == null) return;
            // NEW_TASK is required because the activity starts from an application context.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (hub.foreground) {
                app.startActivity(confirm);
            } else {
                notifyUser("Mise à jour prête", "Touchez pour confirmer l'installation.", confirm);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Success only logs; the updRelaunch flag set in commit stays true.
            hub.log(CHANNEL, "Mise à jour installée.");
        } else {
            // Clears the relaunch mark that commit set, since no update took place.
            hub.prefs.edit().putBoolean("updRelaunch", false).apply();
            startup = false;
            error = "Installation refusée par Android" + (said != null ? " : " + said : ".");
            hub.log(CHANNEL, error);
            hub.changed();
        }
    }

    /** Tells the user the update is installed; tapping reopens the app. */
    void notifyReopen() {
        // Reads the installed version at call time, so the text shows whatever the package manager
        // reports then.
        notifyUser("RÉSOTIK est à jour",
                "Version " + installedName() + " installée. Touchez pour rouvrir.", null);
    }

    /** Posts the update notification; tapping opens {@code tap}, or the main screen when null. */
    private void notifyUser(String title, String text, Intent tap) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists changes nothing, so this runs on every call.
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi;
        if (tap != null) {
            // Request code 1 for a custom tap intent and 0 for the main screen keep the two
            // PendingIntents from replacing each other under FLAG_UPDATE_CURRENT.
            pi = PendingIntent.getActivity(app, 1, tap, piFlags);
        } else {
            pi = PendingIntent.getActivity(app, 0,
                    new Intent(app, MainActivity.class), piFlags);
        }
        Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(app, CHANNEL)
                : new Notification.Builder(app);
        // Auto-cancel removes the notification once it is tapped.
        b.setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.ic_stat).setContentIntent(pi).setAutoCancel(true);
        nm.notify(NOTIF_ID, b.build());
    }

    /** State of the updater as JSON. */
    JSONObject json() throws JSONException {
        // Each field is read on its own, so the values may come from slightly different moments.
        JSONObject j = new JSONObject();
        j.put("currentName", installedName());
        j.put("currentCode", installedCode());
        j.put("checking", checking);
        j.put("downloading", downloading);
        j.put("installing", installing);
        j.put("progress", progress);
        j.put("ready", ready);
        j.put("error", error);
        j.put("lastCheck", lastCheck);
        j.put("notify", notifyEnabled());
        j.put("auto", autoEnabled());
        j.put("check", checkEnabled());
        j.put("startup", startup);
        j.put("justUpdated", justUpdated);
        j.put("overlay", canRelaunch());
        j.put("url", baseUrl());
        j.put("canInstall", canInstall());
        // Mirrors the API level at which commit requests an install without user action.
        j.put("silentCapable", android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S);
        // A local copy, so all four values come from the same AppVersion; the key is omitted when
        // no update is known.
        AppVersion update = available;
        if (update != null) {
            JSONObject a = new JSONObject();
            a.put("name", update.name);
            a.put("code", update.code);
            a.put("notes", update.notes);
            a.put("size", update.size);
            j.put("available", a);
        }
        return j;
    }
}
