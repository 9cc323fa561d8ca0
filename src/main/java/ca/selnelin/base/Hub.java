/*
 * Central singleton that connects a measurement source (a Bluetooth gateway link or a demo
 * simulator) to the local Store, the shared preferences and the portal uploader, and tells the
 * interface about changes through plain listener callbacks. Raw payloads enter through onPayload.
 * It decodes them per sensor type, keeps the newest reading per address in memory, throttles
 * database writes and calls changed(). Gateway cycle-end frames drive pollNext, which sends poll
 * commands to sensors in turn. Season mode, PIN, alert limits, relay setpoints and cached records
 * live under preference keys, and state() gathers all of it into one JSON object for the
 * interface. Background threads recompute sap runs and the season temperature record and merge
 * their results back while holding the Hub monitor.
 */
package ca.selnelin.base;

import android.content.Context;
import android.content.SharedPreferences;

import ca.selnelin.base.core.AlertLimits;
import ca.selnelin.base.core.Calibration;
import ca.selnelin.base.core.ExportReport;
import ca.selnelin.base.core.FillForecast;
import ca.selnelin.base.core.FrameParser;
import ca.selnelin.base.core.GatewayCommands;
import ca.selnelin.base.core.MetaMerge;
import ca.selnelin.base.core.NodeCommand;
import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.Pin;
import ca.selnelin.base.core.PortalCommands;
import ca.selnelin.base.core.PortalLink;
import ca.selnelin.base.core.Position;
import ca.selnelin.base.core.Reading;
import ca.selnelin.base.core.SapRuns;
import ca.selnelin.base.core.SeasonTemp;
import ca.selnelin.base.core.SensorCheck;
import ca.selnelin.base.core.SensorKind;
import ca.selnelin.base.core.SensorMeta;
import ca.selnelin.base.core.Simulator;
import ca.selnelin.base.core.Snapshot;
import ca.selnelin.base.core.SnapshotImport;
import ca.selnelin.base.core.TankModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cœur de l'application : sources de mesures, base locale, envoi portail et diffusion à
 * l'interface par simples notifications.
 */
final class Hub {

    /**
     * Callback that changed() runs on whatever thread caused the change; it carries no detail, so
     * a listener is expected to read state() again.
     */
    interface Listener { void onChanged(); }

    static final boolean IGNORE_STARTUP = false;

    /**
     * Reported unchanged to the interface as the sync URL inside state().
     */
    static final String PORTAL_API = "https://api.portail.example";

    /**
     * Minimum gap between two polls of the same sensor; pollNext compares it with the sensor's
     * entry in lastPoll.
     */
    private static final long POLL_EVERY_MS = 8000L;

    /**
     * Cap on in-memory log entries; log() drops the oldest ones once the deque grows past it.
     */
    private static final int LOG_MAX = 1200;

    /** Longueur maximale du nom d'une passerelle. */
    static final int NAME_MAX = 40;

    /**
     * One day in milliseconds (24 × 3,600,000).
     */
    static final long WARMUP_MS = 86_400_000L;

    /**
     * Five minutes; refreshSapRuns starts a new background computation at most once per interval.
     */
    private static final long SAP_EVERY_MS = 300_000L;

    /**
     * Record of a sensor address heard on the mesh but not registered. noteDetected fills it, and
     * state() lists it until the address is added or ignored.
     */
    static final class Detected {
        int mac;
        /**
         * Number of packets heard from this address since it was first recorded.
         */
        int count;
        long firstSeen;
        long lastSeen;
        /**
         * First byte of the packet's measurement data, or -1 when that data is empty.
         */
        int rssi;
        /**
         * Hex dump of the latest packet's measurement data, replaced on every packet.
         */
        String hex;
    }

    final Context app;
    final Store store;
    final SharedPreferences prefs;
    final Uploader uploader;
    final LocationHelper locator;
    final GatewayRadio radio;
    final Updater updater;
    final Telemetry telemetry;
    final AlertNotifier alerts;
    final InstallNotifier installNotifier;
    final Siren siren;
    final HelpSync help;
    final Backup backup;

    private static Hub instance;

    /**
     * Lazy creation under the class lock; only the application context is kept, so the Hub never
     * holds an activity.
     */
    static synchronized Hub get(Context c) {
        if (instance == null) instance = new Hub(c.getApplicationContext());
        return instance;
    }

    /**
     * Field initializers such as real, last and the log deque run before this body, so the maps
     * filled below already exist. Each helper receives this partly built Hub.
     */
    private Hub(Context c) {
        app = c;
        store = new Store(c);
        prefs = c.getSharedPreferences("base", Context.MODE_PRIVATE);
        uploader = new Uploader(this);
        locator = new LocationHelper(c);
        radio = new GatewayRadio(this);
        updater = new Updater(this);
        telemetry = new Telemetry(this);
        alerts = new AlertNotifier(this);
        installNotifier = new InstallNotifier(this);
        siren = new Siren(this);
        help = new HelpSync(this);
        // Backup receives the uploader directly, so it must be constructed after it.
        backup = new Backup(this, uploader);

        // Les capteurs connus et leur dernière mesure repartent de la base.
        for (Store.Sensor s : store.sensors()) {
            real.put(s.mac, s);
            Reading r = store.lastReading(s.mac);
            if (r != null) {
                last.put(s.mac, r);
                // Seeding the newest timestamp from the database lets state() report pending
                // uploads right after a restart, since it compares this value with the uploader's
                // last sent timestamp.
                newestRealTs = Math.max(newestRealTs, r.ts);
            }
        }
        store.prune(System.currentTimeMillis());
        // Les records d'un format antérieur sont effacés une fois.
        if (prefs.getInt("extremesV", 0) < 2) {
            // The version marker goes from below 2 to 2 in the same edit that removes the caches,
            // so the purge runs only on the first start that sees the old marker.
            prefs.edit().remove("seasonTemp").remove("sapRuns").putInt("extremesV", 2).apply();
        }
        // An absent or empty cache string goes through the same parse; when parsing yields no
        // record, has stays false and the record is rebuilt below.
        seasonTemp = SeasonTemp.parse(prefs.getString("seasonTemp", ""));
        // roll is given the current time in the device time zone before seedSeasonTemp reads
        // start, and the rebuild scans from that start.
        seasonTemp.roll(System.currentTimeMillis(), TimeZone.getDefault());
        // Sans record en cache, on le reconstruit depuis la base.
        if (!seasonTemp.has) seedSeasonTemp();
    }

    /**
     * Date à partir de laquelle les données d'un capteur comptent pour la saison. Vérifie au
     * passage si les réglages du capteur ont changé.
     */
    synchronized long settledFrom(int mac) {
        // Called on almost every path that reads history, so it doubles as the trigger for
        // checkSettings. The result is the later of the season start and this sensor's calibration
        // cut. For example, season.from = 1,000 and calCut.7 = 5,000 give 5,000, so readings taken
        // before the calibration change are ignored.
        Store.Sensor s = real.get(mac);
        if (s != null) checkSettings(s);
        return Math.max(seasonFrom(), prefs.getLong("calCut." + mac, 0L));
    }

    /**
     * Keeps two signatures per sensor in preferences: calibration (empty level, level mode,
     * temperature zero) and quantities (level range plus tank fields). The first call only records
     * them. A later mismatch in calibration records a cut at the current time and clears both
     * caches. A mismatch in quantities alone clears only the sap-run cache.
     */
    private void checkSettings(Store.Sensor s) {
        // Signature d'étalonnage et signature des quantités : un changement invalide les records.
        String cal = MetaMerge.norm("calEmpty", Double.toString(s.cal.emptyLevel))
                + "|" + s.meta.get("levelMode")
                + "|" + MetaMerge.norm("tempZero", Double.toString(s.cal.temperatureZero));
        // Level range belongs to the quantity signature rather than the calibration one, so
        // changing it reshapes sap runs without moving the calibration cut.
        StringBuilder q = new StringBuilder(
                MetaMerge.norm("calRange", Double.toString(s.cal.levelRange)));
        for (String k : new String[]{"tankGallons", "tankShape", "tankR1", "tankR2",
                "tankHeight", "gallonUnit", "levelUnit", "tankType"}) {
            // A missing meta key appends "null", so a key that becomes set, or becomes unset,
            // still changes the signature.
            q.append('|').append(s.meta.get(k));
        }
        String cKey = "calSig." + s.mac, qKey = "qtySig." + s.mac;
        String cOld = prefs.getString(cKey, null);
        String qOld = prefs.getString(qKey, null);
        boolean calChanged = false;
        SharedPreferences.Editor e = prefs.edit();
        // The first time a sensor is seen, signatures are only stored, so existing records survive
        // the first run after this check was added.
        if (cOld == null) e.putString(cKey, cal);
        else if (!cOld.equals(cal)) {
            // The cut written here is what settledFrom returns afterwards, which drops all earlier
            // readings from season figures for this sensor.
            e.putString(cKey, cal).putLong("calCut." + s.mac, System.currentTimeMillis());
            calChanged = true;
        }
        // Un changement d'étalonnage invalide aussi les coulées.
        boolean qtyChanged = calChanged;
        // First sight only records the quantity signature; a different stored value replaces it
        // and marks quantities changed.
        if (qOld == null) e.putString(qKey, q.toString());
        else if (!qOld.equals(q.toString())) { e.putString(qKey, q.toString()); qtyChanged = true; }
        // Persisted caches are dropped in the same editor as the new signatures, so they are
        // written together by apply().
        if (calChanged) e.remove("seasonTemp");
        if (qtyChanged) e.remove("sapRuns");
        e.apply();
        // Clearing the in-memory result and setting sapRunsAt to 0 makes the next refreshSapRuns
        // call recompute at once instead of waiting out the five-minute gap.
        if (qtyChanged) { sapRunsJson = null; sapRunsAt = 0; }
        if (calChanged) {
            // A fresh record is rolled to now and then rebuilt from the database. The rebuild
            // thread calls settledFrom again, but the signatures now match, so checkSettings does
            // not fire a second time.
            seasonTemp = new SeasonTemp();
            seasonTemp.roll(System.currentTimeMillis(), TimeZone.getDefault());
            log("capteur", "Étalonnage modifié sur " + s.name
                    + " : les records de température et de coulées repartent de maintenant.");
            seedSeasonTemp();
        } else if (qtyChanged) {
            log("capteur", "Quantités modifiées sur " + s.name
                    + " : les records de coulées sont recalculés.");
        }
    }

    /**
     * Registered sensors by address. Insertion order sets the listing order in state() and the
     * round-robin order in pollNext.
     */
    private final Map<Integer, Store.Sensor> real = new LinkedHashMap<>();
    /**
     * Sensors produced by the simulator; sensorMap() uses these instead of real while demo is on.
     */
    private final Map<Integer, Store.Sensor> demoSensors = new LinkedHashMap<>();
    /**
     * Newest decoded reading per address, shown by state(). In the real source it is reloaded from
     * the Store whenever a sensor's settings change.
     */
    private final Map<Integer, Reading> last = new LinkedHashMap<>();
    /**
     * Time of the last database write per address, used by onPayload to enforce STORE_EVERY_MS.
     */
    private final Map<Integer, Long> lastStored = new LinkedHashMap<>();
    private final Map<Integer, Detected> detected = new LinkedHashMap<>();
    /**
     * Newest entry first; each entry is a three-string array, with the timestamp kept as a decimal
     * string and parsed back in logJson.
     */
    private final ArrayDeque<String[]> log = new ArrayDeque<>(); // ts, kind, text

    /** Parcours sans verrou pendant que des abonnés s'ajoutent ou se retirent. */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Selects the demo or real sensor map and blocks edits, restore and uploads while true; it is
     * read and written under the monitor.
     */
    private boolean demo = false;

    /**
     * Set only through setLink; values used in this class include off, demo, none and connected.
     */
    volatile String linkStatus = "off";
    volatile String linkDetail = "";
    volatile long newestRealTs = 0;
    volatile long lastPacketTs = 0;
    /**
     * Every payload received, including cycle-end frames and frames that are not sensor packets.
     */
    volatile int packets = 0;
    /**
     * Only payloads that parsed as sensor packets; reset to 0 on each new connection, together
     * with polls and cycles.
     */
    volatile int nodePackets = 0;
    volatile long lastNodeTs = 0;
    volatile int polls = 0;
    volatile int cycles = 0;
    /**
     * True while a poll is being sent on its own thread; pollNext returns early until the finally
     * block clears it.
     */
    private volatile boolean pollBusy = false;
    /**
     * Round-robin cursor into the list of pollable sensors; changed only under the monitor in
     * pollNext.
     */
    private int pollIdx = 0;
    /**
     * Guarded by its own lock rather than the monitor, because the sending thread updates it
     * without holding the Hub. It is cleared on each connection so every sensor can be polled at
     * once.
     */
    private final Map<Integer, Long> lastPoll = new LinkedHashMap<>();
    /**
     * Message per address for packets too short to decode; a successful decode removes it.
     */
    private final Map<Integer, String> problems = new LinkedHashMap<>();
    /** Consommé par le prochain état que l'interface lit. */
    private volatile boolean openModeFlag;

    private Simulator simulator;
    private Thread demoThread;
    private BluetoothLink link;
    /**
     * Result of LegacyImport.detect, computed on first use by legacyInfo.
     */
    private JSONObject legacy;

    private static final long PIN_GRACE_MS = Pin.SESSION_MS;   // déverrouillage mémorisé (réglages)
    private static final long PIN_CODE_MS = 600_000L;    // code SMS/courriel → changer le NIP

    volatile boolean splashPending = true;
    volatile boolean foreground = false;
    /**
     * Kept in memory only, so a restart of the process requires the PIN again. pinCodeOkUntil is
     * the deadline for using a confirmation code.
     */
    private long pinOkUntil, pinCodeOkUntil;
    /**
     * Start time of the latest sap-run computation; refreshSapRuns refuses to start another within
     * SAP_EVERY_MS of it.
     */
    private volatile long sapRunsAt;
    private volatile boolean sapRunsBusy;
    /**
     * Latest sap-run summary published to state(); null until a computation finishes, or after a
     * reset or quantity change.
     */
    private volatile JSONObject sapRunsJson;
    /**
     * Season temperature record; read and written under the monitor by noteTemperature, the
     * rebuild thread and the reset paths.
     */
    private SeasonTemp seasonTemp;

    private static final long ETA_CACHE_MS = 30_000L;
    /**
     * Maps an address to a pair holding the computation time and the fill estimate in minutes;
     * guarded by its own lock.
     */
    private final Map<Integer, long[]> etaCache = new HashMap<>();
    /**
     * Maps a step name to the time its last error was logged.
     */
    private final Map<String, Long> tickErrorAt = new HashMap<>();
    /**
     * Ensures beginStartup runs its update check only once per process.
     */
    private boolean startupBegun;

    /** Seuils d'alerte, datés pour la synchro avec le portail. */
    JSONObject limitsJson() throws JSONException {
        // Unset limits fall back to the AlertLimits constants. An at value of 0 means the limits
        // were never set locally or received, and the portal sync compares this timestamp.
        return new JSONObject()
                .put("vac", prefs.getFloat("lim.vac", (float) AlertLimits.VAC))
                .put("bat", prefs.getFloat("lim.bat", (float) AlertLimits.BAT))
                .put("stale", prefs.getFloat("lim.stale", (float) AlertLimits.STALE))
                .put("levelHigh", prefs.getFloat("lim.levelHigh", (float) AlertLimits.LEVEL))
                .put("vacOn", prefs.getBoolean("lim.vacOn", false))
                .put("at", prefs.getLong("lim.at", 0L));
    }

    long limitsAt() { return prefs.getLong("lim.at", 0L); }

    /**
     * Any stored mode other than install, including the default, counts as active.
     */
    boolean seasonInstall() { return "install".equals(prefs.getString("season.mode", "active")); }
    long seasonFrom() { return prefs.getLong("season.from", 0L); }
    long installAt() { return prefs.getLong("season.installAt", 0L); }
    void setInstallAt(long at) { prefs.edit().putLong("season.installAt", at).apply(); }
    long installRemindAt() { return prefs.getLong("season.remindAt", 0L); }
    void setInstallRemindAt(long at) { prefs.edit().putLong("season.remindAt", at).apply(); }

    /** Levé ici, consommé par le prochain état lu par l'interface. */
    void requestOpenMode() { openModeFlag = true; changed(); }

    /** Vrai si un compte et un mot de passe du portail sont enregistrés. */
    boolean portalLinked() {
        // Both the account and the password must be non-empty; an account without a password
        // counts as unlinked.
        return prefs.getString("syncAccount", "").length() > 0
                && prefs.getString("syncPass", "").length() > 0;
    }

    /**
     * Mode dicté par le portail ; un retour en mode actif peut effacer les données
     * d'installation.
     */
    void portalModeApplied(String mode, long since, boolean reset) {
        // The reset is applied only when the portal returns to active with the reset flag. The
        // resetAt passed on is 0, so storeSeasonMode never applies a second reset.
        if ("active".equals(mode) && reset) applyReset(System.currentTimeMillis());
        storeSeasonMode(mode, since, 0, System.currentTimeMillis());
        markSeasonConfirmed();
    }

    /** Date de la dernière confirmation du mode de saison. */
    void markSeasonConfirmed() {
        // This timestamp feeds both seasonManaged (ten-minute window) and installMute (six-hour
        // window).
        prefs.edit().putLong("season.confirmed", System.currentTimeMillis()).apply();
    }

    // Le portail gère la saison quand un compte est lié et que le mode a été confirmé
    // dans les 10 dernières minutes.
    boolean seasonManaged() {
        return portalLinked()
                && System.currentTimeMillis() - prefs.getLong("season.confirmed", 0L) < 600_000;
    }

    /**
     * Mutes only in install mode. Muting stays on when the portal is unlinked, has never
     * confirmed, or confirmed within the last six hours. For example, a linked tablet confirmed
     * seven hours ago stops muting, even though it is still in install mode.
     */
    boolean installMute() {
        if (!seasonInstall()) return false;
        long confirmed = prefs.getLong("season.confirmed", 0L);
        return !portalLinked() || confirmed <= 0
                || System.currentTimeMillis() - confirmed <= 6 * 3_600_000L;
    }

    /** Change le mode de saison sur la tablette ; refusé quand le portail gère le mode. */
    synchronized String setSeasonLocal(String mode, boolean reset) {
        // While the portal manages the season, any local change is refused before the mode is even
        // validated.
        if (seasonManaged())
            return "Le mode est géré par le portail (mot de passe du propriétaire du compte).";
        if (!"install".equals(mode) && !"active".equals(mode)) return "Mode inconnu.";
        // Compares the requested mode with the current one. Asking for the mode already
        // in effect returns null without logging or resetting.
        if (mode.equals(seasonInstall() ? "install" : "active"))
            return null; // déjà dans ce mode
        // Switching to active sets season.from to now, so settledFrom excludes everything recorded
        // during installation. Switching to install leaves season.from unchanged.
        long now = System.currentTimeMillis();
        if ("active".equals(mode)) {
            // The optional reset runs before the new season start is written, deleting readings
            // older than now.
            if (reset) applyReset(now);
            prefs.edit().putString("season.mode", "active").putLong("season.from", now)
                    .putLong("season.installAt", 0).putLong("season.remindAt", 0).apply();
            log("saison", "Saison active démarrée" + (reset ? " : les données d'installation ont été effacées." : "."));
        } else {
            prefs.edit().putString("season.mode", "install").putLong("season.installAt", now)
                    .putLong("season.remindAt", 0).apply();
            log("saison", "Mode Installation : les mesures ne comptent pas dans la saison, "
                    + "notifications et sirène coupées.");
        }
        markSeasonConfirmed();
        changed();
        return null;
    }

    /** Remise à zéro autonome — pour une tablette hors portail. Refusée quand le portail
     *  gère les données. */
    synchronized String resetLocalData() {
        // Refused when the portal manages data. Otherwise readings before now are deleted and the
        // season restarts at now, so season figures start empty.
        if (seasonManaged())
            return "Le compte du portail gère les données : réinitialisez-les dans le portail (Mon compte).";
        long now = System.currentTimeMillis();
        applyReset(now);
        prefs.edit().putLong("season.from", now).apply();
        changed();
        return null;
    }

    // NIP local, haché avec sel dans les préférences.
    boolean pinIsSet() { return prefs.getString("pin.hash", "").length() > 0; }
    /**
     * Without a stored hash there is nothing to unlock, so this is always true in that case.
     */
    synchronized boolean pinUnlocked() {
        return !pinIsSet() || System.currentTimeMillis() < pinOkUntil;
    }
    /**
     * The remaining lock time in seconds is derived from the stored lock deadline and the current
     * time; zero means not locked.
     */
    int pinLockSec() { return Pin.lockSeconds(prefs.getLong("pin.lock", 0L), System.currentTimeMillis()); }

    /** 0 ok, 1 faux, 2 verrouillé. Cinq faux d'affilée bloquent dix minutes. */
    synchronized int pinCheck(String entered) {
        // The lock is checked before verifying, so nothing is verified while locked. A success
        // clears the failure counter and opens a grace period. A failure increments the counter;
        // reaching MAX_FAILS stores a lock deadline and resets the counter to 0. With MAX_FAILS of
        // 5, the fourth wrong entry returns 1 and the fifth returns 2.
        long now = System.currentTimeMillis();
        if (!pinIsSet()) return 0;
        if (pinLockSec() > 0) return 2;
        boolean ok = Pin.verify(prefs.getString("pin.salt", ""),
                prefs.getString("pin.hash", ""), entered);
        if (ok) {
            prefs.edit().putInt("pin.fails", 0).apply();
            pinOkUntil = now + PIN_GRACE_MS;
            return 0;
        }
        int f = prefs.getInt("pin.fails", 0) + 1;
        SharedPreferences.Editor e = prefs.edit();
        if (f >= Pin.MAX_FAILS) {
            e.putInt("pin.fails", 0).putLong("pin.lock", now + Pin.LOCK_MS);
            log("sécurité", "NIP refusé " + f + " fois : essais bloqués 10 minutes.");
        } else e.putInt("pin.fails", f);
        e.apply();
        return f < Pin.MAX_FAILS ? 1 : 2;
    }

    /**
     * Because the counter returns to 0 when a lock starts, this shows the full allowance again
     * once the lock is in place.
     */
    int pinTriesLeft() { return Math.max(0, Pin.MAX_FAILS - prefs.getInt("pin.fails", 0)); }

    /**
     * Validates format and guessability, then stores a fresh salt with the new hash, clears
     * failures and any lock, and opens the grace period. Callers are synchronized, so the monitor
     * is already held.
     */
    private String pinStore(String newPin) {
        if (!Pin.valid(newPin)) return "Le NIP doit faire exactement 4 chiffres.";
        if (Pin.tooEasy(newPin))
            return "Ce NIP est trop facile à deviner (0000, 1234…) : choisissez-en un autre.";
        String salt = Pin.newSalt();
        prefs.edit().putString("pin.salt", salt).putString("pin.hash", Pin.hash(salt, newPin))
                .putInt("pin.fails", 0).putLong("pin.lock", 0L).apply();
        pinOkUntil = System.currentTimeMillis() + PIN_GRACE_MS;
        return null;
    }

    /** Création initiale : déverrouille d'office. */
    synchronized String pinSetup(String newPin) {
        // Refused once a hash exists, so an existing PIN can only be replaced through pinChange or
        // a confirmation code.
        if (pinIsSet()) return "Un NIP est déjà choisi : changez-le dans Réglages.";
        String e = pinStore(newPin);
        if (e == null) { log("sécurité", "NIP choisi."); changed(); }
        return e;
    }

    /** Changement depuis Réglages : l'actuel doit être bon. */
    synchronized String pinChange(String current, String newPin) {
        // The current PIN goes through pinCheck, so a wrong entry uses up a try and can start the
        // lock. The lock message rounds minutes up by one: 61 s left gives 2 min, and 30 s gives 1
        // min.
        int c = pinCheck(current);
        if (c == 2) return "Trop d'essais : réessayez dans " + (pinLockSec() / 60 + 1)
                + " min, ou recevez un code par SMS ou courriel.";
        if (c != 0) return "NIP actuel incorrect (" + pinTriesLeft() + " essai(s) restant(s)).";
        String e = pinStore(newPin);
        if (e == null) { log("sécurité", "NIP changé."); changed(); }
        return e;
    }

    /** Nouveau NIP après un code de confirmation reçu par SMS ou courriel. */
    synchronized String pinSetAfterCode(String newPin) {
        // pinCodeOkUntil is 0 unless pinCodeAccepted ran within the last ten minutes. Resetting it
        // to 0 after success makes each accepted code usable for one change only.
        if (System.currentTimeMillis() > pinCodeOkUntil)
            return "Le code de confirmation n'est plus valable : demandez-en un nouveau.";
        String e = pinStore(newPin);
        if (e == null) {
            pinCodeOkUntil = 0;
            log("sécurité", "NIP changé avec un code de confirmation.");
            changed();
        }
        return e;
    }

    /**
     * Opens a ten-minute window during which pinSetAfterCode accepts a new PIN without the old
     * one.
     */
    void pinCodeAccepted() { pinCodeOkUntil = System.currentTimeMillis() + PIN_CODE_MS; }

    JSONObject pinJson() throws JSONException {
        return new JSONObject().put("set", pinIsSet())
                .put("unlocked", pinUnlocked())
                .put("lockSec", pinLockSec());
    }

    /** Enregistre le mode de saison ; une date de remise à zéro plus récente que la dernière
     *  efface l'historique antérieur. */
    void storeSeasonMode(String mode, long seasonFrom, long resetAt) {
        // An installSince of 0 means that entering install mode records the current time as its
        // start.
        storeSeasonMode(mode, seasonFrom, resetAt, 0);
    }

    /**
     * The install start is written only on the transition into install, so repeated portal updates
     * in install mode keep the original date. Leaving install clears both dates. A negative season
     * start is stored as 0.
     */
    void storeSeasonMode(String mode, long seasonFrom, long resetAt, long installSince) {
        boolean had = seasonInstall();
        boolean wants = "install".equals(mode);
        SharedPreferences.Editor e = prefs.edit()
                .putString("season.mode", wants ? "install" : "active")
                .putLong("season.from", Math.max(0, seasonFrom));
        if (wants && !had) e.putLong("season.installAt",
                installSince > 0 ? installSince : System.currentTimeMillis())
                .putLong("season.remindAt", 0);
        if (!wants) e.putLong("season.installAt", 0).putLong("season.remindAt", 0);
        e.apply();
        // The reset runs only when its date is newer than the last applied one, so the portal can
        // resend the same reset date without deleting data again.
        if (resetAt > prefs.getLong("season.reset", 0)) applyReset(resetAt);
        changed();
    }

    /**
     * Deletes readings older than the cutoff, remembers the cutoff for storeSeasonMode, and drops
     * both persisted record caches and their in-memory copies, so the season figures restart
     * empty.
     */
    private synchronized void applyReset(long cutoff) {
        store.deleteReadingsBefore(cutoff);
        prefs.edit().putLong("season.reset", cutoff).remove("seasonTemp").remove("sapRuns").apply();
        seasonTemp = new SeasonTemp(); seasonTemp.roll(System.currentTimeMillis(), TimeZone.getDefault());
        sapRunsJson = null; sapRunsAt = 0;
        log("saison", "Données réinitialisées depuis le portail : l'historique de la tablette repart de maintenant.");
    }

    // Préférences d'affichage (thème, langue), datées pour la synchro.
    JSONObject uiPrefsJson() throws JSONException {
        // Empty theme or language means no preference; at dates the pair for sync.
        return new JSONObject()
                .put("theme", prefs.getString("ui.theme", ""))
                .put("lang", prefs.getString("ui.lang", ""))
                .put("at", prefs.getLong("ui.at", 0L));
    }

    long uiPrefsAt() { return prefs.getLong("ui.at", 0L); }

    /**
     * Only the theme changes; the stored language is passed back unchanged. forceNext makes the
     * next upload carry it.
     */
    void setUiTheme(String v) { storeUiPrefs(v, prefs.getString("ui.lang", ""), System.currentTimeMillis()); uploader.forceNext = true; }
    /**
     * Values outside light/dark and fr/en are stored as empty strings. Portal values keep their
     * own timestamp through at.
     */
    void storeUiPrefs(String theme, String language, long at) {
        if (!"light".equals(theme) && !"dark".equals(theme)) theme = "";
        if (!"fr".equals(language) && !"en".equals(language)) language = "";
        prefs.edit().putString("ui.theme", theme).putString("ui.lang", language).putLong("ui.at", at).apply();
        changed();
    }

    /** Seuils saisis sur la tablette : datés maintenant et envoyés au prochain passage. */
    void setLimits(double vac, double bat, double stale, double lvl, boolean vacOn) {
        // Tablet edits are dated now, while storeLimits also takes the portal's own date when
        // applying remote limits.
        storeLimits(vac, bat, stale, lvl, vacOn, System.currentTimeMillis());
        uploader.forceNext = true;
    }

    /**
     * Each limit passes through the matching AlertLimits helper before being stored as a float.
     */
    void storeLimits(double vac, double bat, double stale, double lvl, boolean vacOn, long at) {
        prefs.edit()
                .putBoolean("lim.vacOn", vacOn)
                .putFloat("lim.vac", (float) AlertLimits.vac(vac))
                .putFloat("lim.bat", (float) AlertLimits.bat(bat))
                .putFloat("lim.stale", (float) AlertLimits.stale(stale))
                .putFloat("lim.levelHigh", (float) AlertLimits.level(lvl))
                .putLong("lim.at", at).apply();
        changed();
    }

    /** Relance en arrière-plan, au plus toutes les 5 minutes, le calcul des coulées. */
    private void refreshSapRuns() {
        // Called from state(), so it runs each time the interface reads the state. It skips demo
        // mode, install mode, a computation already running, and any call within five minutes of
        // the last start. sapRunsAt is set before the thread starts, so a failed computation also
        // waits out the interval.
        long now = System.currentTimeMillis();
        if (demo || seasonInstall() || sapRunsBusy || now - sapRunsAt < SAP_EVERY_MS) return;
        sapRunsBusy = true; sapRunsAt = now;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { computeSapRuns(); }
                catch (Exception e) { log("coulées", "Calcul des coulées impossible : " + e); }
                finally { sapRunsBusy = false; }
            }
        }, "sapRuns");
        t.setDaemon(true);
        t.start();
    }

    /** Une coulée en JSON. */
    private static JSONObject runJson(SapRuns.Run r) throws JSONException {
        // Volume is written only when it was computed, so readers must treat it as optional.
        JSONObject o = new JSONObject().put("mac", r.mac).put("name", r.name)
                .put("start", r.start).put("end", r.end).put("durationMin", r.durationMin)
                .put("gainPct", r.gainPct).put("startPct", r.startPct).put("endPct", r.endPct);
        if (r.volume != null) o.put("volume", r.volume.longValue());
        return o;
    }

    /** Ajoute une coulée en cache si elle n'est pas déjà dans la liste (même capteur, même début). */
    private static void addNew(List<SapRuns.Run> runs, SapRuns.Run c) {
        // Identity is the sensor address plus the start time, so a cached record detected again is
        // not counted twice.
        for (SapRuns.Run r : runs) if (r.mac == c.mac && r.start == c.start) return;
        runs.add(c);
    }

    /**
     * Reverse of runJson. Missing numeric fields give 0 or NaN from the opt getters, and volume
     * stays null unless the key is present.
     */
    private static SapRuns.Run runOf(JSONObject o) {
        SapRuns.Run r = new SapRuns.Run();
        r.mac = o.optInt("mac");
        r.name = o.optString("name", "");
        r.start = o.optLong("start");
        r.end = o.optLong("end");
        r.durationMin = o.optInt("durationMin");
        r.gainPct = o.optDouble("gainPct");
        r.startPct = o.optDouble("startPct");
        r.endPct = o.optDouble("endPct");
        if (o.has("volume")) r.volume = o.optLong("volume");
        return r;
    }

    /**
     * Scans from the later of the season start and 90 days ago. For each calibrated level sensor
     * on a sap tank (or with no tank type), it converts levels to percent, detects runs, keeps
     * those that ended at least GAP_MS ago, and sizes them with the tank model. The previous
     * extremes cached for the same season are merged in, so a record survives after its data
     * leaves the window. The new extremes are then stored and published.
     */
    private void computeSapRuns() throws JSONException {
        long now = System.currentTimeMillis();
        long season = SeasonTemp.seasonStart(now, TimeZone.getDefault());
        long scanFrom = Math.max(season, now - 90L * 86_400_000L);
        List<Store.Sensor> sensors = realSensors();
        // Vérifie les réglages de chaque capteur avant de lire l'historique.
        for (Store.Sensor s : sensors) settledFrom(s.mac);
        List<SapRuns.Run> runs = new ArrayList<>();
        String gallonUnit = "gal US";
        for (Store.Sensor s : sensors) {
            SensorKind k = SensorKind.of(s.type);
            String tankKind = s.meta.get("tankType");
            // Seuls les capteurs de niveau étalonnés, sur réservoir de sève ou de type non précisé.
            if (k == null || !"level".equals(k.category)
                    || (tankKind != null && tankKind.length() > 0 && !"seve".equals(tankKind))
                    || !(s.cal.levelRange > 0)) continue;
            // The start is pushed forward to the calibration cut, so runs measured under an old
            // calibration are not detected again.
            List<Store.Point> pts = store.history(s.mac, Math.max(scanFrom, settledFrom(s.mac)), Integer.MAX_VALUE);
            long[] t = new long[pts.size()];
            double[] lvl = new double[pts.size()];
            for (int i = 0; i < t.length; i++) {
                Reading r = pts.get(i).reading;
                t[i] = pts.get(i).ts;
                // Percent is data1 over the range, clamped to 0–100. For example, 30 over a range
                // of 120 gives 25 %, and 150 gives 100 %. A missing value becomes NaN for
                // SapRuns.detect.
                lvl[i] = r.data1 == null ? Double.NaN
                        : Math.max(0, Math.min(100, r.data1 / s.cal.levelRange * 100.0));
            }
            for (SapRuns.Run run : SapRuns.detect(t, lvl)) {
                // Seules les coulées terminées depuis au moins 3 h comptent.
                if (now - run.end < SapRuns.GAP_MS) continue;
                run.mac = s.mac; run.name = s.name;
                Long v0 = TankModel.gallons(s.meta, null, run.startPct);
                Long v1 = TankModel.gallons(s.meta, null, run.endPct);
                // Volume is the gallon difference between the end and start levels, kept only when
                // it is positive.
                if (v0 != null && v1 != null && v1 > v0) run.volume = v1 - v0;
                runs.add(run);
                // The unit switches to imperial as soon as one kept run comes from a sensor set to
                // imperial gallons, and it applies to the whole summary.
                if ("imp".equals(s.meta.get("gallonUnit"))) gallonUnit = "gal imp";
            }
        }
        // Les records gardés en cache pour cette saison restent candidats.
        JSONObject cache;
        // A corrupt or missing cache behaves like an empty one.
        try { cache = new JSONObject(prefs.getString("sapRuns", "{}")); }
        catch (JSONException e) { cache = new JSONObject(); }
        // A cache from another season is ignored and overwritten below, so each season starts its
        // records from scratch.
        if (cache.optLong("season") == season) {
            if (cache.optJSONObject("lo") != null) addNew(runs, runOf(cache.optJSONObject("lo")));
            if (cache.optJSONObject("hi") != null) addNew(runs, runOf(cache.optJSONObject("hi")));
        }
        // extremes returns the smallest run at index 0 and the largest at index 1; either can be
        // null, for instance when no runs exist.
        SapRuns.Run[] ex = SapRuns.extremes(runs);
        // "count" includes the up to two cached candidates added above that were not detected
        // again.
        JSONObject out = new JSONObject().put("count", runs.size()).put("unit", gallonUnit);
        JSONObject cacheOut = new JSONObject().put("season", season);
        if (ex[0] != null) { out.put("small", runJson(ex[0])); cacheOut.put("lo", runJson(ex[0])); }
        if (ex[1] != null) { out.put("large", runJson(ex[1])); cacheOut.put("hi", runJson(ex[1])); }
        // Only the extremes and the season key are cached; the full run list is recomputed each
        // time.
        prefs.edit().putString("sapRuns", cacheOut.toString()).apply();
        sapRunsJson = out;
        changed();
    }

    /** Séries d'observations par capteur depuis une date, communes au contrôle d'état et à
     *  l'export ; chaque capteur part au plus tôt de sa date de saison. */
    List<SensorCheck.Series> series(long cutoff) {
        // Sensors whose type has no SensorKind are skipped. Each remaining sensor starts at the
        // later of the cutoff and its settled date, so readings before a calibration change never
        // reach checks or exports.
        List<Store.Sensor> sensors = realSensors();
        List<SensorCheck.Series> out = new ArrayList<>();
        for (Store.Sensor s : sensors) {
            SensorKind k = SensorKind.of(s.type);
            if (k == null) continue;
            SensorCheck.Series sr = new SensorCheck.Series();
            sr.mac = s.mac; sr.name = s.name; sr.category = k.category;
            long from = Math.max(cutoff, settledFrom(s.mac));
            for (Store.Point p : store.history(s.mac, from, Integer.MAX_VALUE)) {
                Reading r = p.reading;
                SensorCheck.Obs o = new SensorCheck.Obs();
                o.ts = p.ts;
                int pc = r.portCount();
                if (pc > 0) {
                    o.vac = new double[pc];
                    for (int i = 0; i < pc; i++) {
                        // Port 1 is read from PRESSURE and later ports from PRESSURE2, PRESSURE3
                        // and so on; a missing port value is recorded as 0.
                        Double v = r.ext.get(i == 0 ? "PRESSURE" : "PRESSURE" + (i + 1));
                        o.vac[i] = v == null ? 0 : v;
                    }
                }
                Double t = r.ext.get("TEMPERATURE"); if (t != null) o.temp = t;
                // A negative signal percent means no signal value, so the observation leaves it
                // unset.
                int sig = r.signalPercent(); if (sig >= 0) o.signal = (double) sig;
                Integer bat = r.batteryPercent(); if (bat != null) o.battery = (double) bat.intValue();
                // Unlike levelPctOf, this percent is not clamped, so readings above the range stay
                // above 100 for the checks.
                if ("level".equals(k.category) && r.data1 != null && s.cal.levelRange > 0)
                    o.level = r.data1 / s.cal.levelRange * 100.0;
                sr.obs.add(o);
            }
            out.add(sr);
        }
        return out;
    }

    /** Export des mesures par jour ou par semaine, en CSV ou en PDF. */
    JSONObject export(String period, boolean perWeek, String format) throws JSONException {
        // Only "season" selects the season window; "30" means 30 days and any other period means
        // 7. Save failures come back as ok=false with the message, while JSON errors propagate to
        // the caller.
        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        long cutoff; String label;
        if ("season".equals(period)) {
            // Début de la saison courante : 1er août.
            cal.set(cal.get(Calendar.YEAR), Calendar.AUGUST, 1, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // When 1 August of this calendar year is still ahead, the previous year's date is
            // used. In March, for instance, the cutoff is last August, and the label names the
            // year after it, which is the current year.
            if (cal.getTimeInMillis() > now) cal.add(Calendar.YEAR, -1);
            cutoff = cal.getTimeInMillis();
            label = "saison " + (cal.get(Calendar.YEAR) + 1);
        } else {
            int days = "30".equals(period) ? 30 : 7;
            cutoff = now - days * 86_400_000L;
            label = days + " derniers jours";
        }
        List rows = ExportReport.rows(series(cutoff), tz, perWeek);

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        fmt.setTimeZone(tz);
        boolean pdf = "pdf".equals(format);
        // The file name combines today's date, the period, the grouping and the extension, so two
        // exports of the same kind on the same day share a name.
        String name = "acmesap-" + fmt.format(new Date(now))
                + "-" + ("season".equals(period) ? "saison" : period + "j")
                + (perWeek ? "-semaines" : "-jours") + (pdf ? ".pdf" : ".csv");
        byte[] bytes = pdf
                ? ExportReport.pdf(ExportReport.pdfLines("ACMESAP MONITORING · Résumé des mesures · " + gatewayName(),
                        "Période : " + label + " · par " + (perWeek ? "semaine" : "jour")
                        + " · du " + fmt.format(new Date(cutoff))
                        + " au " + fmt.format(new Date(now)),
                        rows, perWeek))
                : ExportReport.csv(rows);
        try {
            String where = Exporter.save(app, name, pdf ? "application/pdf" : "text/csv", bytes);
            log("export", "Export " + name + " : " + rows.size() + " lignes.");
            return new JSONObject().put("ok", true).put("name", name)
                    .put("where", where).put("rows", rows.size());
        } catch (IOException e) {
            return new JSONObject().put("ok", false)
                    .put("error", "Impossible d’enregistrer le fichier : " + e.getMessage());
        }
    }

    /** Niveau en %, borné entre 0 et 100 ; NaN sans mesure ou sans étalonnage. */
    static double levelPctOf(Store.Sensor s, Reading r) {
        // For example, data1 60 with a range of 80 gives 75; data1 100 with the same range is
        // clamped to 100. A null reading, a null value or a range of 0 gives NaN.
        return r != null && r.data1 != null && s.cal.levelRange > 0
                ? Math.max(0, Math.min(100, r.data1 / s.cal.levelRange * 100.0))
                : Double.NaN;
    }

    /** Minutes avant le plein, d'après les 45 dernières minutes ; mis en cache 30 s. */
    int fillEta(Store.Sensor s) {
        // The cache is checked under its own lock, but the forecast is computed without it, so two
        // callers may compute at the same time and the last one overwrites the entry. Negative
        // results are cached too, and state() shows only non-negative ones. The window is cut at
        // settledFrom, so a fresh calibration shortens the history available.
        long now = System.currentTimeMillis();
        synchronized (etaCache) {
            long[] hit = etaCache.get(s.mac);
            if (hit != null && now - hit[0] < ETA_CACHE_MS) return (int) hit[1];
        }
        List<Store.Point> pts = store.history(s.mac, Math.max(now - FillForecast.WINDOW_MS,
                settledFrom(s.mac)), Integer.MAX_VALUE);
        long[] t = new long[pts.size()]; double[] v = new double[pts.size()];
        for (int i = 0; i < t.length; i++) { t[i] = pts.get(i).ts; v[i] = levelPctOf(s, pts.get(i).reading); }
        int eta = FillForecast.minutesTo(t, v, now, 100.0);
        synchronized (etaCache) { etaCache.put(s.mac, new long[]{now, eta}); }
        return eta;
    }

    /** Rapport d'état des capteurs sur 3 à 90 jours. */
    JSONObject sensorCheck(int days) throws JSONException {
        // The day count is clamped to 3–90, so 1 becomes 3 and 365 becomes 90. Alert limits come
        // from preferences, with AlertLimits defaults. Any status other than err or warn is
        // counted as ok.
        long now = System.currentTimeMillis();
        int d = Math.max(3, Math.min(90, days));
        long cutoff = now - d * 86_400_000L;
        List<SensorCheck.Series> series = series(cutoff);
        float levelHighPct = prefs.getFloat("lim.levelHigh", (float) AlertLimits.LEVEL);
        float vacLimit = prefs.getFloat("lim.vac", (float) AlertLimits.VAC);
        List<SensorCheck.Result> results = SensorCheck.analyze(series, TimeZone.getDefault(), levelHighPct, vacLimit);
        JSONArray arr = new JSONArray();
        int err = 0, warn = 0, ok = 0;
        for (SensorCheck.Result r : results) {
            JSONObject o = new JSONObject().put("mac", r.mac).put("name", r.name)
                    .put("category", r.category).put("status", r.status);
            JSONArray probs = new JSONArray();
            for (SensorCheck.Problem p : r.problems) {
                JSONObject pj = new JSONObject().put("code", p.code).put("topic", p.topic)
                        .put("level", p.level).put("days", p.days).put("of", p.of);
                // A since of 0 or less means no start date, so the key is left out.
                if (p.since > 0) pj.put("since", p.since);
                // JSON n'accepte pas NaN : une valeur absente est omise.
                if (!Double.isNaN(p.value)) pj.put("value", p.value);
                if (!Double.isNaN(p.volts)) pj.put("volts", p.volts);
                if (!Double.isNaN(p.min)) pj.put("min", p.min);
                if (!Double.isNaN(p.max)) pj.put("max", p.max);
                if (!Double.isNaN(p.limit)) pj.put("limit", p.limit);
                if (!Double.isNaN(p.offset)) pj.put("offset", p.offset);
                if (!Double.isNaN(p.gap)) pj.put("gap", p.gap);
                if (!Double.isNaN(p.badPct)) pj.put("badPct", p.badPct);
                // An empty hint is left out rather than sent as an empty string.
                if (p.hint.length() > 0) pj.put("hint", p.hint);
                // Motifs du classement.
                if (p.reasonPeer) pj.put("peer", true);
                if (p.reasonLow) pj.put("low", true);
                if (p.reasonBad) pj.put("bad", true);
                if (p.now) pj.put("now", true);
                probs.put(pj);
            }
            o.put("problems", probs);
            arr.put(o);
            // Counts feed the summary totals sent next to the per-sensor list.
            if ("err".equals(r.status)) err++; else if ("warn".equals(r.status)) warn++; else ok++;
        }
        return new JSONObject().put("days", d).put("from", cutoff).put("to", now)
                .put("sensors", arr).put("err", err).put("warn", warn).put("ok", ok);
    }

    /**
     * Ignores readings without temperature, readings in install mode and readings older than the
     * sensor's settled date. roll runs first, so a reading after a season change lands in the new
     * record. The record is persisted only when it moved or was rolled.
     */
    private synchronized void noteTemperature(Reading r) {
        Double t = r.ext.get("TEMPERATURE");
        if (t == null || seasonInstall() || r.ts < settledFrom(r.mac)) return;
        boolean rolled = seasonTemp.roll(System.currentTimeMillis(), TimeZone.getDefault());
        if (seasonTemp.offer(r.ts, t) || rolled) {
            prefs.edit().putString("seasonTemp", seasonTemp.serialize()).apply();
        }
    }

    /** Reconstruit le record de température de la saison depuis la base, en arrière-plan. */
    private void seedSeasonTemp() {
        // start is captured here, under the caller's view of the record, and the scan runs without
        // the monitor. The fresh minimum and maximum are then offered to the live record, so
        // extremes noted by noteTemperature during the scan are kept. Listeners are notified even
        // when nothing changed.
        final long since = seasonTemp.start;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                SeasonTemp fresh = new SeasonTemp();
                fresh.start = since;
                // Date de départ de chaque capteur, lue avant le parcours de la base.
                Map<Integer, Long> from = new HashMap<>();
                // Settled dates are read before the scan. Each call may run checkSettings, which
                // waits for the monitor.
                for (Store.Sensor s : realSensors()) from.put(s.mac, settledFrom(s.mac));
                store.scanTemperatures(since, fresh, from);
                if (!fresh.has) return;
                boolean dirty;
                synchronized (Hub.this) {
                    dirty = seasonTemp.offer(fresh.minTs, fresh.min);
                    dirty |= seasonTemp.offer(fresh.maxTs, fresh.max);
                    if (dirty) {
                        prefs.edit().putString("seasonTemp", seasonTemp.serialize()).apply();
                    }
                }
                changed();
            }
        }, "seasonTemp");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The set is copy-on-write, so adding or removing a listener while changed() is iterating does
     * not disturb that pass.
     */
    void addListener(Listener l) { listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Listeners run synchronously on the caller's thread, which from synchronized methods means
     * while the Hub monitor is held.
     */
    void changed() { for (Listener l : listeners) l.onChanged(); }

    /**
     * New entries go at the head, and the tail is trimmed to LOG_MAX under the deque's own lock.
     */
    void log(String kind, String text) {
        synchronized (log) {
            log.addFirst(new String[]{String.valueOf(System.currentTimeMillis()), kind, text});
            while (log.size() > LOG_MAX) log.removeLast();
        }
    }

    /** Au plus une trace par étape toutes les 15 minutes, avec l'emplacement de l'erreur. */
    void noteTickError(String step, Throwable t) {
        // Throttled per step name: a second error in the same step within 15 minutes is dropped.
        // Only the top stack frame is added to the message.
        long now = System.currentTimeMillis();
        synchronized (tickErrorAt) {
            Long lastAt = tickErrorAt.get(step);
            if (lastAt != null && now - lastAt < 15 * 60_000L) return;
            tickErrorAt.put(step, now);
        }
        StackTraceElement[] st = t.getStackTrace();
        log("erreur", "Étape « " + step + " » interrompue : " + t
                + (st.length > 0 ? "  (" + st[0] + ")" : ""));
    }

    // Au plus une mesure enregistrée par capteur toutes les 30 s.
    private static final long STORE_EVERY_MS = 30_000L;

    /**
     * Always stops the previous source and clears the last readings first. In demo mode the
     * simulator's sensors fill demoSensors, and a daemon thread feeds onPayload every 1.5 s until
     * interrupted. Otherwise the last readings are reloaded from the Store, and a link is opened
     * only when a gateway address is stored; without one the status becomes none.
     */
    synchronized void startSource() {
        // Stopping first sets the status to off, which the demo or connection status below then
        // replaces.
        stopSource();
        last.clear();
        if ("demo".equals(prefs.getString("source", "bluetooth"))) {
            demo = true;
            simulator = new Simulator(System.currentTimeMillis());
            demoSensors.clear();
            for (Simulator.Sim sim : simulator.sensors()) {
                Store.Sensor s = new Store.Sensor();
                s.mac = sim.mac; s.name = sim.name; s.type = sim.typeId; s.cal = sim.cal;
                demoSensors.put(s.mac, s);
            }
            setLink("demo", "Données fictives");
            demoThread = new Thread(new Runnable() { public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    long now = System.currentTimeMillis();
                    // Simulated payloads follow the same onPayload path as real ones; the demo
                    // flag keeps them out of the database and the temperature record.
                    onPayload(simulator.next(now), now);
                    try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
                }
            }}, "demo");
            demoThread.setDaemon(true);
            demoThread.start();
        } else {
            demo = false;
            for (Store.Sensor s : real.values()) {
                Reading r = store.lastReading(s.mac);
                if (r != null) last.put(s.mac, r);
            }
            String address = prefs.getString("btAddress", "");
            if (address.length() == 0) {
                setLink("none", "Aucune passerelle choisie");
                return;
            }
            link = new BluetoothLink(this, address);
            link.start();
        }
    }

    synchronized void stopSource() {
        // Interrupting ends the demo loop, either at its loop check or when sleep throws.
        if (demoThread != null) { demoThread.interrupt(); demoThread = null; }
        if (link != null) { link.shutdown(); link = null; }
        setLink("off", "");
    }

    /**
     * Identical status and detail are ignored, so nothing is logged or broadcast twice. A new
     * connected status resets the packet, poll and cycle counters and clears lastPoll, so every
     * sensor becomes pollable at once, then asks the radio to maintain its settings.
     */
    void setLink(String status, String detail) {
        if (status.equals(linkStatus) && detail.equals(linkDetail)) return;
        linkStatus = status;
        linkDetail = detail;
        log("lien", status + (detail.length() > 0 ? " : " + detail : ""));
        changed();
        if ("connected".equals(status)) {
            nodePackets = 0;
            polls = 0;
            cycles = 0;
            synchronized (lastPoll) { lastPoll.clear(); }
            radio.maintain(true);
        }
    }

    synchronized boolean isDemo() { return demo; }
    synchronized BluetoothLink currentLink() { return link; }

    synchronized boolean hasSensor(int mac) { return sensorMap().containsKey(mac); }

    /**
     * Not synchronized itself, so callers hold the monitor before using the returned map.
     */
    private Map<Integer, Store.Sensor> sensorMap() { return demo ? demoSensors : real; }

    /**
     * Processing order: count the payload; treat a cycle end as the signal to poll; try to parse a
     * sensor packet; otherwise report a gateway register reply or a raw frame; record unknown
     * addresses; decode with the sensor's kind and calibration; update memory, then storage. Every
     * branch ends with changed() except the cycle end, which only polls.
     */
    void onPayload(byte[] data, long ts) {
        lastPacketTs = ts;
        packets++;
        if (NodeCommand.isCycleEnd(data)) {
            // Only the first cycle end is logged; later ones just increment the counter and
            // trigger a poll.
            if (cycles++ == 0) log("cycle", "La passerelle signale la fin de ses cycles (26 FF 00), "
                    + "environ toutes les quelques secondes : non journalisé ensuite.");
            pollNext(ts);
            return;
        }
        NodePacket p = NodePacket.parse(data);
        if (p == null) {
            // Lecture d'un registre de la passerelle : banque, registre, puis la valeur.
            if (data.length >= 4 && (data[0] & 0xff) == GatewayCommands.REPLY_READ) {
                log("passerelle", "registre banque " + (data[1] & 0xff) + " reg 0x"
                        + Integer.toHexString(data[2] & 0xff) + " = " + FrameParser.hex(data, 4, data.length - 4));
                changed();
                return;
            }
            log("trame", FrameParser.hex(data) + "  (pas un paquet de capteur)");
            changed();
            return;
        }
        boolean inDemo;
        Store.Sensor s;
        // The map and the demo flag are read together under the monitor, so a source switch cannot
        // mix demo sensors with real storage.
        synchronized (this) {
            inDemo = demo;
            s = sensorMap().get(p.mac);
            nodePackets++;
            lastNodeTs = ts;
        }
        String macStr = NodePacket.macString(p.mac);
        if (s == null) {
            // Capteur inconnu : mémorisé parmi les détectés.
            noteDetected(p, ts);
            log("inconnu", macStr + "  " + FrameParser.hex(data));
            changed();
            return;
        }
        SensorKind kind = SensorKind.of(s.type);
        // A type with no SensorKind, or a packet too short for its kind, yields null and is
        // reported as a problem on the sensor.
        Reading r = kind == null ? null : kind.decode(p, s.cal, ts);
        if (r == null) {
            log("court", macStr + "  paquet trop court pour " + (kind == null ? "?" : kind.labelFr)
                    + "  " + FrameParser.hex(data));
            synchronized (this) { problems.put(p.mac, "Paquets reçus de ce capteur ("
                    + p.data.length + " octets de mesure), mais trop courts pour un « "
                    + (kind == null ? "?" : kind.labelFr) + " ». Vérifiez le type du capteur."); }
            changed();
            return;
        }
        synchronized (this) {
            last.put(p.mac, r);
            problems.remove(p.mac);
        }
        // Relais : état lu sur l'appareil.
        if (!inDemo && s.type == 2) adoptRelayState(s, r);
        // Mémorise le plus grand nombre d'entrées vues sur ce capteur.
        if (!inDemo && s.type == 0
                && r.portCount() > prefs.getInt("ports." + p.mac, 0)) {
            prefs.edit().putInt("ports." + p.mac, r.portCount()).apply();
        }

        if (!inDemo) {
            noteTemperature(r);
            Long lastTs = lastStored.get(p.mac);
            // At most one stored reading per sensor every 30 s. Stored at 0 s, a packet at 20 s is
            // only kept in memory, and one at 35 s is stored and becomes the new reference.
            if (lastTs == null || ts - lastTs >= STORE_EVERY_MS) {
                store.saveReading(r);
                lastStored.put(p.mac, ts);
            }
            newestRealTs = Math.max(newestRealTs, ts);
        }
        log("mesure", macStr + " " + s.name + "  " + summary(r)
                + (p.replyType == NodePacket.REPLY_MEASURE ? "" : "  (réponse 0x" + Integer.toHexString(p.replyType) + ")")
                + "  " + FrameParser.hex(data));
        changed();
    }

    /**
     * À chaque fin de cycle de la passerelle, appelle le prochain capteur interrogeable : un
     * seul appel en vol à la fois, au plus un appel toutes les 8 secondes par capteur.
     */
    private void pollNext(long now) {
        // Cheap checks happen before locking. Under the monitor, the pollable real sensors are
        // listed in insertion order, and the scan starts at pollIdx for the first one not polled
        // within eight seconds. With sensors A, B and C, pollIdx 1, B polled 3 s ago and C 10 s
        // ago, C is chosen and pollIdx becomes 0. The command is built outside the lock and sent
        // on its own thread.
        final BluetoothLink l;
        Store.Sensor s;
        if (pollBusy || !"connected".equals(linkStatus) || radio.isBusy()) return;
        synchronized (this) {
            if (demo) return;
            l = link;
            List<Store.Sensor> sensors = new ArrayList<>();
            for (Store.Sensor c : real.values()) {
                if (!NodeCommand.pollable(c.type)) continue;
                sensors.add(c);
            }
            if (l == null || sensors.isEmpty()) return;
            // Tour de rôle : le prochain capteur qui n'a pas été appelé depuis 8 s.
            s = null;
            for (int i = 0; i < sensors.size() && s == null; i++) {
                Store.Sensor c = sensors.get((pollIdx + i) % sensors.size());
                Long lastAt;
                synchronized (lastPoll) { lastAt = lastPoll.get(c.mac); }
                if (lastAt == null || now - lastAt >= POLL_EVERY_MS) {
                    pollIdx = (pollIdx + i + 1) % sensors.size();
                    s = c;
                }
            }
            if (s == null) return;
        }
        final byte[] cmd;
        if (s.type == 2) {
            // Relay polls carry the stored setpoints; only a stored 1 turns an output on, so a
            // value of -1 (never set) is sent as off.
            cmd = NodeCommand.pollRelay(s.mac, relayWanted(s.mac, 1) == 1, relayWanted(s.mac, 2) == 1,
                    radio.phaseIn());
        } else {
            cmd = NodeCommand.poll(s.mac, s.type, s.cal, radio.phaseIn());
        }
        // A null command means the builder produced nothing for this sensor, so nothing is sent
        // and pollBusy stays false.
        if (cmd == null) return;
        pollBusy = true;
        final Store.Sensor target = s;
        new Thread(new Runnable() { public void run() {
            try {
                // lastPoll is updated only after a successful send, so a failed send leaves the
                // sensor eligible at the next cycle end.
                if (l.send(cmd)) {
                    polls++;
                    synchronized (lastPoll) { lastPoll.put(target.mac, now); }
                    log("appel", NodePacket.macString(target.mac) + " " + target.name
                            + "  " + FrameParser.hex(cmd));
                    changed();
                }
            } finally { pollBusy = false; }
        }}, "appel").start();
    }

    /**
     * A one-line summary of the value, temperature, voltage and signal, in that order; absent
     * values are skipped.
     */
    private static String summary(Reading r) {
        StringBuilder b = new StringBuilder();
        if (r.data1 != null) b.append(r.data1);
        if (r.temperature != null) b.append(b.length() > 0 ? " | " : "").append(r.temperature).append(" °C");
        if (r.volts != null) b.append(" | ").append(r.volts).append(" V");
        if (r.nodeRssi >= 0) b.append(" | signal ").append(r.nodeRssi);
        return b.toString();
    }

    /**
     * The first sighting sets firstSeen; every packet updates the count, lastSeen, the signal byte
     * and the hex dump.
     */
    private synchronized void noteDetected(NodePacket p, long ts) {
        Detected d = detected.get(p.mac);
        if (d == null) {
            d = new Detected();
            d.mac = p.mac;
            d.firstSeen = ts;
            detected.put(p.mac, d);
        }
        d.count++;
        d.lastSeen = ts;
        d.rssi = p.data.length > 0 ? p.data[0] & 0xff : -1;
        d.hex = FrameParser.hex(p.data);
    }

    synchronized Reading lastOf(int mac) { return last.get(mac); }

    /** Copie des capteurs réels (hors démo). */
    synchronized List<Store.Sensor> realSensors() { return new ArrayList<>(real.values()); }

    /**
     * Applique une commande du portail à son capteur : nom, étalonnage, position et
     * consignes de sortie des relais.
     */
    synchronized void applyCommand(PortalCommands.Command c) {
        // Ignored for unknown addresses. The name must be 1–60 characters and different from the
        // current one. The empty level is accepted in −250…250, and negatives are stored as 0, so
        // −30 becomes 0. The range must be in (0, 1000]. Coordinates arrive in millionths of a
        // degree, so 45123456 becomes 45.123456, and accuracy is cleared. When nothing applies,
        // nothing is saved or uploaded.
        int mac = c.mac();
        Store.Sensor s = real.get(mac);
        if (s == null) {
            log("portail", "Commande du portail ignorée : capteur inconnu (ligne " + c.rowId + ").");
            return;
        }
        boolean setsAnything = false;
        if (c.name != null && c.name.length() > 0 && c.name.length() <= 60
                && !c.name.equals(s.name)) { s.name = c.name; setsAnything = true; }
        double dEmpty = PortalCommands.number(c, "EMPTYLVL");
        double dRange = PortalCommands.number(c, "LVLRANGE");
        if (!Double.isNaN(dEmpty) && dEmpty >= -250 && dEmpty <= 250)
            { s.cal.emptyLevel = Math.max(0, dEmpty); setsAnything = true; }
        if (!Double.isNaN(dRange) && dRange > 0 && dRange <= 1000)
            { s.cal.levelRange = dRange; setsAnything = true; }
        if (c.latMicro != null && c.lonMicro != null) {
            double lat = c.latMicro / 1e6, lon = c.lonMicro / 1e6;
            if (Position.valid(lat, lon))
                { s.lat = lat; s.lon = lon; s.acc = Double.NaN; setsAnything = true; }
        }
        // Consignes des sorties du relais.
        for (int ch = 1; ch <= 2; ch++) {
            // Only type 2 sensors have output setpoints, so for any other type the loop ends
            // before reading a channel.
            if (s.type != 2) break;
            String v = c.cfg.get("XPCH" + ch);
            if (v != null && (v.equals("0") || v.equals("1"))) {
                int want = v.equals("1") ? 1 : 0;
                prefs.edit().putInt("relay." + s.mac + ".ch" + ch, want).apply();
                log("relais", s.name + " CH" + ch + " : " + (want == 1 ? "allumer" : "éteindre")
                        + " (demandé par le portail)");
                setsAnything = true;
            }
        }
        if (!setsAnything) return;
        s.dirty = true;
        s.metaAt = System.currentTimeMillis();
        store.saveSensor(s, false);
        // The in-memory reading is replaced with the one from the Store after saving, so state()
        // shows what the database now returns for this sensor.
        last.remove(s.mac); Reading r = store.lastReading(s.mac); if (r != null) last.put(s.mac, r);
        uploader.forceNext = true;
        log("portail", "Commande du portail appliquée : " + s.name);
        changed();
    }

    /**
     * Reprend dans les consignes l'état lu sur le relais : quand aucune consigne n'existe
     * encore pour la sortie, ou quand le relais signale un forçage.
     */
    private void adoptRelayState(Store.Sensor s, Reading r) {
        // For each channel present in the reading, the setpoint is skipped when one already exists
        // and the relay is not forced; otherwise the reported state is adopted if it differs. For
        // example, with no setpoint and CH1 = 1, the setpoint becomes 1; with setpoint 0, FORCECFG
        // = 1 and CH1 = 1, it is overwritten with 1. All changes go in one editor, and the upload
        // is forced only if something changed.
        Double force = r.ext.get("FORCECFG");
        int forced = force != null && force == 1.0 ? 1 : 0;
        SharedPreferences.Editor edit = null;
        for (int ch = 1; ch <= 2; ch++) {
            Double value = r.ext.get("CH" + ch);
            if (value == null) continue;
            if (relayWanted(s.mac, ch) >= 0 && forced == 0) continue;
            int state = value == 1.0 ? 1 : 0;
            if (relayWanted(s.mac, ch) == state) continue;
            if (edit == null) edit = prefs.edit();
            edit.putInt("relay." + s.mac + ".ch" + ch, state);
            log("relais", s.name + " CH" + ch + " : état lu sur le relais ("
                    + (state == 1 ? "allumée" : "éteinte") + ")");
        }
        if (edit != null) { edit.apply(); uploader.forceNext = true; }
    }

    /** Dernier vouloir mémorisé d'une sortie du relais : 1, 0, ou -1 jamais commandé. */
    int relayWanted(int mac, int ch) { return prefs.getInt("relay." + mac + ".ch" + ch, -1); }

    /** Une seule fois pendant l'écran de démarrage : repère une mise à jour installée, puis
     *  lance la vérification des mises à jour. */
    synchronized void beginStartup() {
        // Runs once per process and only while the splash is showing. A stored code of 0 means
        // first run, so no update notice appears. A higher installed code marks the app as just
        // updated, and the stored code is replaced before the update check starts.
        if (!splashPending || startupBegun) return;
        startupBegun = true;
        int code = updater.installedCode();
        int prev = prefs.getInt("lastRunCode", 0);
        if (prev != 0 && prev < code) updater.justUpdated = updater.installedName();
        prefs.edit().putInt("lastRunCode", code).apply();
        updater.startupCheck();
    }

    void endStartup() {
        splashPending = false;
        // Clearing justUpdated here means the update notice is visible only during the splash.
        updater.justUpdated = "";
        changed();
    }

    /** Consigne de sortie d'un relais, enregistrée localement puis envoyée au portail. */
    synchronized String setRelay(int mac, int ch, boolean on) {
        // Only real sensors of type 2 with channel 1 or 2 are accepted. The setpoint is stored
        // locally and the upload forced, and pollNext sends it to the relay on its next poll.
        Store.Sensor s = real.get(mac);
        if (s == null || s.type != 2) return "Ce capteur n'est pas un relais.";
        if (ch < 1 || ch > 2) return "Sortie inconnue.";
        prefs.edit().putInt("relay." + mac + ".ch" + ch, on ? 1 : 0).apply();
        log("relais", s.name + " CH" + ch + " : " + (on ? "allumer" : "éteindre") + " (demandé sur la tablette)");
        uploader.forceNext = true;
        changed();
        return null;
    }

    // -------- gestion des capteurs --------

    synchronized String deleteSensor(int mac) {
        // Refused in demo mode. Removes the sensor from memory, from the Store, and its firstSeen
        // preference and last reading; a packet from the same address afterwards makes it show up
        // as detected.
        if (demo) return "Le mode démonstration ne permet pas de supprimer les capteurs.";
        Store.Sensor s = real.remove(mac);
        if (s == null) return "Capteur introuvable.";
        store.deleteSensor(mac);
        prefs.edit().remove("firstSeen." + mac).apply();
        last.remove(mac);
        log("capteur", "supprimé : " + s.name);
        changed();
        return null;
    }

    /**
     * Removal is not permanent: the next packet from that address records it again through
     * noteDetected.
     */
    synchronized void ignoreDetected(int mac) {
        detected.remove(mac);
        changed();
    }

    /** Mesures récentes d'un capteur (240 au plus), en JSON pour l'interface. */
    JSONArray history(int mac, int hours) throws JSONException {
        // Demo mode returns an empty array, because simulated readings are never stored. Missing
        // values become JSON null so the interface sees every key.
        JSONArray arr = new JSONArray();
        if (isDemo()) return arr;
        long cutoff = System.currentTimeMillis() - hours * 3_600_000L;
        for (Store.Point p : store.history(mac, cutoff, 240)) {
            JSONObject o = new JSONObject();
            o.put("ts", p.ts);
            o.put("d1", p.reading.data1 == null ? JSONObject.NULL : p.reading.data1);
            o.put("t", p.reading.temperature == null ? JSONObject.NULL : p.reading.temperature);
            o.put("v", p.reading.volts == null ? JSONObject.NULL : p.reading.volts);
            JSONObject ext = new JSONObject();
            for (Map.Entry<String, Double> e : p.reading.ext.entrySet()) ext.put(e.getKey(), e.getValue());
            o.put("ext", ext);
            arr.put(o);
        }
        return arr;
    }

    /** Demande sa configuration à la passerelle liée. */
    void queryGateway() {
        // The link is read under the monitor, but the query runs outside it, so a slow link does
        // not block other Hub calls.
        BluetoothLink cur;
        synchronized (this) { cur = link; }
        if (cur == null) {
            log("passerelle", "Pas de liaison avec une passerelle : rien à interroger.");
            return;
        }
        cur.queryConfig();
    }

    /** Choix de la source et de la passerelle, puis redémarrage de la source. */
    void chooseSource(String source, String address, String name) {
        // A null address or name keeps the stored value. The source restarts at once, which ends
        // the demo thread or the old link.
        SharedPreferences.Editor e = prefs.edit();
        e.putString("source", source);
        if (address != null) e.putString("btAddress", address);
        if (name != null) e.putString("btName", name);
        e.apply();
        startSource();
        changed();
    }

    // -------- liaison portail --------

    /**
     * Liaison au portail par code QR : compte et mot de passe enregistrés, synchro activée
     * et connexion immédiate.
     */
    String linkPortal(String raw) {
        // A parse error is returned as is. Otherwise the credentials are stored with sync on, and
        // the document id and etag are cleared so the uploader binds anew, before it is reset and
        // asked to connect.
        PortalLink p = PortalLink.parse(raw);
        if (p.error != null) return p.error;
        prefs.edit()
                .putString("syncAccount", p.account).putString("syncPass", p.password)
                .putBoolean("syncOn", true)
                .remove("syncDocId").remove("syncEtag").apply();
        log("portail", "Compte lié par code QR : " + p.account);
        uploader.reset();
        changed();
        uploader.connectNow();
        return null;
    }

    /** Saisie manuelle du compte ; sans mot de passe, garde celui enregistré pour le même compte. */
    String connectAccount(String account, String password) {
        // An empty password is allowed only when the same account already has a stored password,
        // which is then kept along with the document binding. A new account, or a new password,
        // clears the document id and etag.
        String a = account == null ? "" : account.trim();
        if (a.length() == 0) return "Saisissez le nom d'utilisateur du portail.";
        boolean sameAccount = a.equals(prefs.getString("syncAccount", ""));
        if ((password == null || password.length() == 0)
                && (!sameAccount || prefs.getString("syncPass", "").length() == 0)) {
            return "Saisissez le mot de passe, ou scannez le code QR du portail.";
        }
        SharedPreferences.Editor edit = prefs.edit().putString("syncAccount", a).putBoolean("syncOn", true);
        if (password != null && password.length() > 0) edit.putString("syncPass", password);
        if (!sameAccount || (password != null && password.length() > 0)) {
            edit.remove("syncDocId").remove("syncEtag");
        }
        edit.apply();
        uploader.reset();
        log("portail", "Compte enregistré : " + a);
        changed();
        uploader.connectNow();
        return null;
    }

    void disconnectPortal() {
        // Credentials and document binding are removed, and sync is turned off, so syncEnabled
        // becomes false.
        prefs.edit().remove("syncAccount").remove("syncPass")
                .remove("syncDocId").remove("syncEtag").putBoolean("syncOn", false).apply();
        uploader.reset();
        log("portail", "Liaison avec le portail coupée.");
        changed();
    }

    void setSyncInterval(int minutes) {
        // Clamped to 1–120 minutes: 0 becomes 1 and 500 becomes 120.
        prefs.edit().putInt("syncMin", Math.max(1, Math.min(120, minutes))).apply();
        changed();
    }

    int syncIntervalMin() { return prefs.getInt("syncMin", 1); }
    /**
     * Demo mode always reports sync off, whatever the stored flag says.
     */
    boolean syncEnabled() { return prefs.getBoolean("syncOn", false) && !isDemo(); }
    String pref(String key, String def) { return prefs.getString(key, def); }

    /** Instantané de la table pour l'envoi. */
    synchronized List<Snapshot.Node> snapshotNodes() {
        // Each node holds the same Calibration and Reading objects as the sensor map, not copies.
        // Relay setpoints are filled only for type 2.
        List<Snapshot.Node> nodes = new ArrayList<>();
        for (Store.Sensor s : real.values()) {
            Snapshot.Node n = new Snapshot.Node();
            n.mac = s.mac; n.name = s.name; n.typeId = s.type; n.cal = s.cal;
            n.lat = s.lat; n.lon = s.lon;
            n.levelMode = s.meta.containsKey("levelMode") ? s.meta.get("levelMode") : "";
            // Consignes des sorties du relais.
            if (s.type == 2) {
                n.wantCh1 = relayWanted(s.mac, 1);
                n.wantCh2 = relayWanted(s.mac, 2);
            }
            n.last = last.get(s.mac);
            nodes.add(n);
        }
        return nodes;
    }

    private synchronized JSONObject legacyInfo() {
        // Detection runs on first use and its result is cached; a null result is retried on the
        // next call.
        if (legacy == null) legacy = LegacyImport.detect(app);
        return legacy;
    }

    // -------- commandes de l'interface --------

    /**
     * Contenu d'une sauvegarde : site, capteurs, passerelle, radio, synchro et préférences,
     * sans les mesures ni le mot de passe du portail.
     */
    synchronized JSONObject backupContent() throws JSONException {
        // Format 1 describes the site, each sensor with calibration, position, meta and relay
        // setpoints, the gateway, the radio, sync, UI and update preferences. Readings and the
        // portal password are left out. A stored UI blob that fails to parse is saved as an empty
        // object.
        JSONObject b = new JSONObject()
                .put("format", 1)
                .put("app", updater.installedName())
                .put("site", new JSONObject()
                        .put("name", gatewayName()).put("tableId", tableId())
                        .put("mesh", NodePacket.macString(gatewayMac())));
        JSONArray sensors = new JSONArray();
        for (Store.Sensor s : real.values()) {
            JSONObject o = new JSONObject()
                    .put("mac", NodePacket.macString(s.mac))
                    .put("name", s.name).put("type", s.type)
                    .put("cal", new JSONObject().put("empty", s.cal.emptyLevel)
                            .put("range", s.cal.levelRange)
                            .put("zero1", s.cal.pressureZero[0]).put("zero2", s.cal.pressureZero[1])
                            .put("zero3", s.cal.pressureZero[2]).put("tzero", s.cal.temperatureZero));
            if (Position.valid(s.lat, s.lon)) {
                o.put("lat", s.lat).put("lon", s.lon);
                if (!Double.isNaN(s.acc)) o.put("acc", s.acc);
            }
            JSONObject meta = new JSONObject();
            for (Map.Entry<String, String> e : s.meta.entrySet()) meta.put(e.getKey(), e.getValue());
            o.put("meta", meta);
            if (s.type == 2)
                o.put("relay", new JSONObject().put("ch1", relayWanted(s.mac, 1))
                        .put("ch2", relayWanted(s.mac, 2)));
            sensors.put(o);
        }
        b.put("sensors", sensors);
        // En démo, la source sauvegardée reste bluetooth.
        b.put("gateway", new JSONObject()
                .put("btName", prefs.getString("btName", ""))
                .put("btAddress", prefs.getString("btAddress", ""))
                .put("source", demo ? "bluetooth" : prefs.getString("source", "bluetooth")));
        b.put("radio", new JSONObject()
                .put("set", prefs.getBoolean("radioNormalSet", false))
                .put("hops", prefs.getInt("radioHops", 8))
                .put("div", prefs.getInt("radioDiv", 20))
                .put("in", prefs.getInt("radioIn", 1)));
        b.put("sync", new JSONObject().put("intervalMin", syncIntervalMin()));
        b.put("prefs", uiPrefsJson());
        b.put("updates", new JSONObject()
                .put("notify", updater.notifyEnabled()).put("auto", updater.autoEnabled()));
        String ui = prefs.getString("uiBlob", "");
        try { b.put("ui", ui.length() > 0 ? new JSONObject(ui) : new JSONObject()); }
        catch (JSONException e) { b.put("ui", new JSONObject()); }
        return b;
    }

    /**
     * Restaure une sauvegarde : capteurs ajoutés ou remplacés (marqués à envoyer), puis
     * réglages du site, de la passerelle, de la radio, de la synchro et de l'interface. La
     * source redémarre si une passerelle est restaurée.
     */
    synchronized String restoreContent(JSONObject b) {
        // Refused in demo mode, for any format other than 1, or without a sensor array. Entries
        // with an unreadable address or unknown type are skipped. Other sensors are added or fully
        // replaced: meta is cleared before the backup's meta is applied, an invalid position is
        // cleared, and each is marked for upload. Site, gateway, radio, sync, update and UI
        // settings follow in one editor, then theme and language.
        if (demo) return "La restauration n'est pas disponible en mode démonstration.";
        if (b.optInt("format", 0) != 1) return "Cette sauvegarde vient d'une version trop récente ou n'est pas reconnue.";
        JSONArray sensors = b.optJSONArray("sensors");
        if (sensors == null) return "La sauvegarde ne contient pas de capteurs.";
        long now = System.currentTimeMillis();
        int restored = 0;
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject o = sensors.optJSONObject(i);
            if (o == null) continue;
            int mac = NodePacket.parseMac(o.optString("mac"));
            int type = o.optInt("type", -1);
            if (mac <= 0 || SensorKind.of(type) == null) continue;
            Store.Sensor s = real.get(mac);
            boolean isNew = s == null;
            if (isNew) { s = new Store.Sensor(); s.mac = mac; }
            String n = SensorMeta.text(o.optString("name"));
            // A blank name after cleaning falls back to the type label followed by the address.
            s.name = n.length() > 0 ? n : SensorKind.of(type).labelFr + " " + NodePacket.macString(mac);
            s.type = type;
            s.cal = calFromJson(o.optJSONObject("cal"));
            s.lat = o.optDouble("lat", Double.NaN);
            s.lon = o.optDouble("lon", Double.NaN);
            s.acc = o.optDouble("acc", Double.NaN);
            if (!Position.valid(s.lat, s.lon)) { s.lat = s.lon = s.acc = Double.NaN; }
            s.meta.clear();
            JSONObject meta = o.optJSONObject("meta");
            if (meta != null) applyMeta(s, meta);
            s.dirty = true;
            s.metaAt = now;
            store.saveSensor(s, isNew);
            real.put(mac, s);
            detected.remove(mac);
            JSONObject relay = o.optJSONObject("relay");
            if (relay != null && s.type == 2) {
                SharedPreferences.Editor ed = prefs.edit();
                for (int ch = 1; ch <= 2; ch++) {
                    int want = relay.optInt("ch" + ch, -1);
                    if (want >= 0) ed.putInt("relay." + mac + ".ch" + ch, want);
                }
                ed.apply();
            }
            Reading r = store.lastReading(mac);
            if (r != null) last.put(mac, r);
            restored++;
        }
        SharedPreferences.Editor edit = prefs.edit();
        JSONObject site = b.optJSONObject("site");
        if (site != null) {
            edit.putString("gwName", cleanName(site.optString("name")));
            // Autre identifiant de table : le document de synchro est oublié.
            int tableId = site.optInt("tableId", -1);
            // A different table id means another table, so the document id and etag are cleared
            // and the uploader binds to a new document.
            if (tableId >= 0 && tableId != tableId()) {
                edit.putInt("tableId", tableId).remove("syncDocId").remove("syncEtag");
            }
        }
        boolean gatewayChanged = false;
        JSONObject gw = b.optJSONObject("gateway");
        // Only a backup with a gateway address changes the gateway, and it forces the Bluetooth
        // source; startSource runs after everything else is stored.
        if (gw != null && gw.optString("btAddress").length() > 0) {
            edit.putString("btName", gw.optString("btName"))
                    .putString("btAddress", gw.optString("btAddress"))
                    .putString("source", "bluetooth");
            gatewayChanged = true;
        }
        JSONObject radio = b.optJSONObject("radio");
        // Radio settings are restored only when the backup marks them as set, with the same
        // defaults that backupContent reads.
        if (radio != null && radio.optBoolean("set")) {
            edit.putBoolean("radioNormalSet", true)
                    .putInt("radioHops", radio.optInt("hops", 8))
                    .putInt("radioDiv", radio.optInt("div", 20))
                    .putInt("radioIn", radio.optInt("in", 1));
        }
        JSONObject sync = b.optJSONObject("sync");
        if (sync != null) edit.putInt("syncMin", Math.max(1, Math.min(120, sync.optInt("intervalMin", 1))));
        JSONObject upd = b.optJSONObject("updates");
        if (upd != null) {
            edit.putBoolean("updNotify", upd.optBoolean("notify", true))
                    .putBoolean("updAuto", upd.optBoolean("auto", false));
        }
        JSONObject ui = b.optJSONObject("ui");
        if (ui != null) edit.putString("uiBlob", ui.toString());
        // La restauration compte comme accueil terminé.
        edit.putBoolean("welcomeDone", true);
        edit.apply();
        JSONObject prefsJson = b.optJSONObject("prefs");
        // Theme and language are applied only when at least one is non-empty, so a backup without
        // preferences keeps the current ones.
        if (prefsJson != null && (prefsJson.optString("theme", "").length() > 0
                || prefsJson.optString("lang", "").length() > 0))
            storeUiPrefs(prefsJson.optString("theme", ""),
                    prefsJson.optString("lang", ""), now);
        log("sauvegarde", "Sauvegarde restaurée : " + restored + " capteur" + (restored > 1 ? "s" : "") + ".");
        uploader.forceNext = true;
        if (gatewayChanged) startSource();
        changed();
        return null;
    }

    /**
     * Reprend les capteurs d'un instantané : ajout pur, rien d'existant n'est touché.
     */
    synchronized int importSensors(List<SnapshotImport.Item> items, String gatewayName) {
        // Add-only: existing addresses, non-positive addresses and unknown types are skipped, so
        // nothing already registered changes. The gateway name is taken only when none is set.
        // Returns the number of sensors added; demo mode adds none.
        if (demo) return 0;
        int added = 0;
        long now = System.currentTimeMillis();
        for (SnapshotImport.Item it : items) {
            if (it.mac <= 0 || SensorKind.of(it.type) == null || real.containsKey(it.mac)) continue;
            Store.Sensor s = new Store.Sensor();
            s.mac = it.mac;
            s.type = it.type;
            s.name = it.name.length() > 0 ? it.name : SensorKind.of(it.type).labelFr + " " + NodePacket.macString(it.mac);
            s.cal.emptyLevel = it.emptyLevel;
            s.cal.levelRange = it.levelRange;
            s.lat = it.lat;
            s.lon = it.lon;
            s.dirty = true;
            s.metaAt = now;
            store.saveSensor(s, true);
            real.put(s.mac, s);
            detected.remove(s.mac);
            added++;
        }
        if (gatewayName().length() == 0 && gatewayName != null && gatewayName.length() > 0) {
            prefs.edit().putString("gwName", cleanName(gatewayName)).apply();
        }
        // L'import compte comme accueil terminé.
        prefs.edit().putBoolean("welcomeDone", true).apply();
        log("capteur", "Capteurs repris : " + added);
        uploader.forceNext = true;
        changed();
        return added;
    }

    /** Nom de la passerelle choisi par l'utilisateur. */
    String gatewayName() { return prefs.getString("gwName", ""); }

    // Caractères de contrôle remplacés par des espaces, blancs réduits, NAME_MAX caractères au plus.
    static String cleanName(String s) {
        // Control characters, including DEL, become spaces, whitespace runs collapse to one space,
        // and the ends are trimmed. "  North\t\tcamp  " becomes "North camp". A result longer than
        // NAME_MAX is cut and trimmed again, so a cut that ends on a space gives 39 characters.
        if (s == null) return "";
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            clean.append(c < 0x20 || c == 0x7F ? ' ' : c);
        }
        s = clean.toString().replaceAll("\\s+", " ").trim();
        return s.length() > NAME_MAX ? s.substring(0, NAME_MAX).trim() : s;
    }

    String setGatewayName(String raw) {
        // Vide permis : c'est « effacer ».
        String name = cleanName(raw);
        // An empty cleaned name is stored as is, which clears the name.
        prefs.edit().putString("gwName", name).apply();
        log("passerelle", name.length() > 0 ? "Nom de la passerelle : " + name : "Nom de la passerelle effacé.");
        uploader.forceNext = true;
        changed();
        // Envoi immédiat du nouveau nom.
        if (syncEnabled()) new Thread(new Runnable() { public void run() { uploader.pushNow(); }}, "envoi-nom").start();
        return null;
    }

    /**
     * Identifiant de la table, tiré une fois au hasard ; 0 si la synchro avait déjà un
     * document ou un envoi réussi.
     */
    int tableId() {
        // Chosen on first call and then fixed. A tablet that already had a sync document or a
        // successful upload gets 0. Otherwise the id is random in [100,000, 2,000,100,000), which
        // fits in an int.
        if (prefs.contains("tableId")) return prefs.getInt("tableId", 0);
        boolean established = prefs.getString("syncDocId", "").length() > 0
                || prefs.getLong("syncLastOk", 0L) > 0;
        int id = established ? 0 : 100000 + new Random().nextInt(2000000000);
        prefs.edit().putInt("tableId", id).apply();
        return id;
    }

    /** Adresse maillée de la passerelle, apprise de sa réponse (0 = pas encore lue). */
    void setGatewayMesh(int mesh) {
        // Zero or negative values are ignored, and the stored value is written only when it
        // changes.
        if (mesh > 0 && mesh != prefs.getInt("gwMesh", 0)) prefs.edit().putInt("gwMesh", mesh).apply();
    }

    /** Identité de la passerelle : l'adresse apprise ; à défaut, déduite de l'adresse Bluetooth
     *  et du bloc des capteurs ; sinon 1. */
    int gatewayMac() {
        // A learned mesh address wins. Otherwise an address with six colon-separated parts
        // supplies its last two bytes as the low 16 bits; the top byte comes from the first
        // registered sensor's address, or from the address's fourth byte when none exists. For
        // AA:BB:CC:DD:EE:FF without sensors, the result is 0xDDEEFF. Any other format, or a
        // non-hex part, gives 1.
        int cached = prefs.getInt("gwMesh", 0);
        if (cached > 0) return cached;
        String[] parts = prefs.getString("btAddress", "").split(":");
        if (parts.length != 6) return 1;
        try {
            int addr = Integer.parseInt(parts[4], 16) << 8 | Integer.parseInt(parts[5], 16);
            for (Store.Sensor s : real.values()) return (s.mac & 0xff0000) | addr;
            return Integer.parseInt(parts[3], 16) << 16 | addr;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // -------- lecture par l'interface --------

    synchronized JSONObject state() throws JSONException {
        // Built under the monitor so maps, flags and counters are read together. Reading the state
        // also starts a sap-run refresh when due and consumes the open-mode flag, so only the
        // first read after requestOpenMode sees it as true.
        JSONObject out = new JSONObject();
        out.put("now", System.currentTimeMillis());
        out.put("version", updater.installedName());
        out.put("demo", demo);
        out.put("packets", packets);
        JSONObject gw = new JSONObject();
        gw.put("name", gatewayName());
        gw.put("tableId", tableId());
        gw.put("mesh", NodePacket.macString(gatewayMac()));
        out.put("gateway", gw);
        out.put("nodePackets", nodePackets);
        out.put("polls", polls);
        out.put("cycles", cycles);
        out.put("lastNode", lastNodeTs);
        out.put("source", prefs.getString("source", "bluetooth"));

        JSONObject l = new JSONObject();
        l.put("status", linkStatus);
        l.put("detail", linkDetail);
        l.put("device", prefs.getString("btName", ""));
        l.put("address", prefs.getString("btAddress", ""));
        l.put("lastPacket", lastPacketTs);
        out.put("link", l);

        out.put("limits", limitsJson());

        refreshSapRuns();
        // The sap-run summary is published only when a smallest run exists, so an empty season
        // sends no block.
        if (sapRunsJson != null && sapRunsJson.has("small")) out.put("sapRuns", sapRunsJson);
        if (seasonTemp.has) out.put("seasonTemp", new JSONObject()
                .put("min", seasonTemp.min).put("minTs", seasonTemp.minTs)
                .put("max", seasonTemp.max).put("maxTs", seasonTemp.maxTs)
                .put("start", seasonTemp.start));

        JSONArray sensors = new JSONArray();
        for (Store.Sensor s : sensorMap().values()) {
            SensorKind k = SensorKind.of(s.type);
            JSONObject o = new JSONObject();
            o.put("mac", s.mac);
            o.put("macStr", NodePacket.macString(s.mac));
            o.put("name", s.name);
            o.put("type", s.type);
            String typeLabel = k == null ? "?" : k.labelFr;
            // Capteur de vide : le libellé suit le plus grand nombre d'entrées vues.
            if (k != null && s.type == 0) {
                Reading rr = last.get(s.mac);
                int ports = Math.max(rr == null ? 0 : rr.portCount(),
                        demo ? 0 : prefs.getInt("ports." + s.mac, 0));
                if (ports > 0) typeLabel = "Capteur vide "
                        + (ports == 1 ? "simple" : ports == 2 ? "double" : "triple") + " Smartrek";
            }
            o.put("typeLabel", typeLabel);
            o.put("category", k == null ? "other" : k.category);
            o.put("decodable", k != null && k.isDecodable());
            o.put("vendor", k == null ? "" : k.vendor);

            JSONObject cal = new JSONObject();
            cal.put("empty", s.cal.emptyLevel);
            cal.put("range", s.cal.levelRange);
            cal.put("zero1", s.cal.pressureZero[0]);
            cal.put("zero2", s.cal.pressureZero[1]);
            cal.put("zero3", s.cal.pressureZero[2]);
            cal.put("tzero", s.cal.temperatureZero);
            o.put("cal", cal);
            JSONObject metaO = new JSONObject();
            for (Map.Entry<String, String> e : s.meta.entrySet()) metaO.put(e.getKey(), e.getValue());
            o.put("meta", metaO);
            o.put("dirty", s.dirty);
            // Consignes des sorties du relais.
            if (s.type == 2) {
                JSONObject want = new JSONObject();
                want.put("ch1", relayWanted(s.mac, 1)); want.put("ch2", relayWanted(s.mac, 2));
                o.put("wanted", want);
            }
            o.put("synced", s.remoteAt);
            if (Position.valid(s.lat, s.lon)) {
                JSONObject pos = new JSONObject();
                pos.put("lat", s.lat); pos.put("lon", s.lon);
                if (!Double.isNaN(s.acc)) pos.put("acc", s.acc);
                pos.put("quality", Position.quality(s.acc));
                pos.put("manual", Position.manual(s.acc));
                o.put("pos", pos);
            }
            // A decoding problem takes priority; otherwise, outside demo mode, a type with no poll
            // support gets a fixed notice.
            if (problems.containsKey(s.mac)) {
                o.put("problem", problems.get(s.mac));
            } else if (!demo && !NodeCommand.pollable(s.type)) {
                o.put("problem", "Ce type de capteur n’est pas encore interrogé par "
                        + "l’application (bêta) : aucune mesure ne sera reçue.");
            }

            Reading r = last.get(s.mac);
            if (r != null) {
                JSONObject lj = Store.toJson(r);
                Integer bat = r.batteryPercent();
                if (bat != null) lj.put("battery", bat.intValue());
                lj.put("bars", r.signalBars());
                lj.put("signal", r.signalPercent());
                o.put("last", lj);
                if (k != null && "level".equals(k.category) && r.data1 != null) {
                    // A percent exists only with a positive range and is clamped to 0–100; the
                    // tank model receives both the raw value and the percent.
                    Double levelPct = s.cal.levelRange > 0
                            ? Math.max(0, Math.min(100, r.data1 / s.cal.levelRange * 100.0)) : null;
                    Long gallons = TankModel.gallons(s.meta, r.data1, levelPct);
                    int eta = fillEta(s);
                    // The fill estimate is shown only when it is non-negative and the tank is
                    // below 100 %.
                    if (eta >= 0 && levelPct != null && levelPct < 100) o.put("fillEta", eta);
                    if (gallons != null) {
                        o.put("gallons", gallons.longValue());
                        o.put("gallonUnit", "imp".equals(s.meta.get("gallonUnit")) ? "gal imp" : "gal US");
                    }
                }
            }
            sensors.put(o);
        }
        out.put("sensors", sensors);

        JSONArray det = new JSONArray();
        for (Detected d : detected.values()) {
            // Addresses registered since detection are skipped here, even if ignoreDetected was
            // never called for them.
            if (sensorMap().containsKey(d.mac)) continue;
            JSONObject o = new JSONObject();
            o.put("mac", d.mac);
            o.put("macStr", NodePacket.macString(d.mac));
            o.put("count", d.count);
            o.put("firstSeen", d.firstSeen);
            o.put("lastSeen", d.lastSeen);
            o.put("rssi", d.rssi);
            o.put("hex", d.hex);
            det.put(o);
        }
        out.put("detected", det);

        JSONArray kinds = new JSONArray();
        for (SensorKind k : SensorKind.all()) {
            // Gateway kinds are not offered in the type list, so they cannot be chosen for a
            // sensor.
            if (k.category.equals("gateway")) continue;
            JSONObject o = new JSONObject();
            o.put("id", k.id); o.put("label", k.labelFr); o.put("category", k.category);
            o.put("vendor", k.vendor); o.put("decodable", k.isDecodable());
            kinds.put(o);
        }
        out.put("kinds", kinds);

        JSONObject sync = new JSONObject();
        sync.put("enabled", prefs.getBoolean("syncOn", false));
        sync.put("url", PORTAL_API);
        sync.put("account", prefs.getString("syncAccount", ""));
        sync.put("hasPassword", prefs.getString("syncPass", "").length() > 0);
        sync.put("intervalMin", syncIntervalMin());
        sync.put("busy", uploader.busy);
        sync.put("lastOk", uploader.lastOk);
        sync.put("lastAttempt", uploader.lastAttempt);
        sync.put("lastError", uploader.lastError);
        // État de la synchro des réglages capteurs.
        sync.put("metaOk", uploader.sync.lastOk);
        sync.put("metaError", uploader.sync.lastError);
        // Pending is true when the newest stored real reading is later than the last timestamp the
        // uploader sent; demo mode never has pending data.
        sync.put("pending", !demo && newestRealTs > uploader.lastSentTs);
        out.put("sync", sync);
        JSONObject bk = new JSONObject();
        bk.put("lastOk", backup.lastOk);
        bk.put("error", backup.lastError);
        bk.put("busy", backup.busy);
        out.put("backup", bk);

        // First run means the welcome was never finished, no sensor is registered and no portal
        // account is stored.
        out.put("firstRun", !prefs.getBoolean("welcomeDone", false) && real.isEmpty()
                && prefs.getString("syncAccount", "").length() == 0);
        out.put("legacy", legacyInfo());
        out.put("radio", radio.json());
        out.put("splash", splashPending);
        out.put("telemetry", telemetry.enabled());
        out.put("alertNotify", alerts.enabled());
        out.put("uiPrefs", uiPrefsJson());
        out.put("season", new JSONObject().put("mode", seasonInstall() ? "install" : "active")
                .put("from", seasonFrom()).put("managed", seasonManaged()).put("linked", portalLinked()));
        out.put("pin", pinJson());
        out.put("openMode", openModeFlag);
        openModeFlag = false; // consommé
        out.put("siren", new JSONObject().put("on", siren.enabled()).put("ringing", siren.ringing())
                .put("text", siren.text()));
        out.put("update", updater.json());
        out.put("help", help.json());
        return out;
    }

    /**
     * Entries come out newest first, copied under the deque's lock.
     */
    JSONArray logJson() throws JSONException {
        JSONArray arr = new JSONArray();
        synchronized (log) {
            for (String[] e : log) {
                JSONObject o = new JSONObject();
                o.put("ts", Long.parseLong(e[0]));
                o.put("kind", e[1]);
                o.put("text", e[2]);
                arr.put(o);
            }
        }
        return arr;
    }

    // -------- implanter un capteur --------

    private static double num(JSONObject o, String key) { return o.optDouble(key, 0.0); }

    /**
     * Reads the nested cal object; a body without it gives a default Calibration.
     */
    private static Calibration calOf(JSONObject o) { return calFromJson(o.optJSONObject("cal")); }

    /**
     * Empty level and range are clamped to 0 or more; the zero offsets can be negative. Missing
     * keys read as 0.
     */
    private static Calibration calFromJson(JSONObject cal) {
        Calibration c = new Calibration();
        if (cal == null) return c;
        c.emptyLevel = Math.max(0, num(cal, "empty"));
        c.levelRange = Math.max(0, num(cal, "range"));
        c.pressureZero[0] = num(cal, "zero1");
        c.pressureZero[1] = num(cal, "zero2");
        c.pressureZero[2] = num(cal, "zero3");
        c.temperatureZero = num(cal, "tzero");
        return c;
    }

    /** Lit une position validée ; à défaut, elle reste absente. */
    private static void readPos(JSONObject body, Store.Sensor s) {
        // Latitude and longitude must both be valid; otherwise all three fields, accuracy
        // included, are cleared to NaN.
        JSONObject pos = body.optJSONObject("pos");
        if (pos != null && Position.valid(pos.optDouble("lat", Double.NaN), pos.optDouble("lon", Double.NaN))) {
            s.lat = pos.optDouble("lat"); s.lon = pos.optDouble("lon");
            s.acc = pos.optDouble("acc", Double.NaN);
        } else { s.lat = Double.NaN; s.lon = Double.NaN; s.acc = Double.NaN; }
    }

    /**
     * Refused in demo mode, for an unreadable or already registered address, or an unknown type. A
     * blank name falls back to the type label and address. The sensor is marked for upload, saved
     * as new, and dated in firstSeen, and any matching detected entry is removed.
     */
    synchronized String addSensor(JSONObject body) {
        if (demo) return "Le mode démonstration ne permet pas d'ajouter de capteur.";
        int mac = NodePacket.parseMac(body.optString("mac"));
        if (mac <= 0) return "Adresse illisible. Exemple : 0.1.40.40";
        if (real.containsKey(mac)) return "Ce capteur est déjà dans la liste.";
        int type = body.optInt("type", -1);
        if (SensorKind.of(type) == null) return "Choisissez le type de capteur.";
        String name = body.optString("name").trim();

        Store.Sensor s = new Store.Sensor();
        s.mac = mac;
        s.type = type;
        s.name = name.length() > 0 ? name : SensorKind.of(type).labelFr + " " + NodePacket.macString(mac);
        s.cal = calOf(body);
        readPos(body, s);
        applyMeta(s, body.optJSONObject("meta"));
        // Marqué à envoyer au portail.
        s.dirty = true;
        s.metaAt = System.currentTimeMillis();
        store.saveSensor(s, true);
        prefs.edit().putLong("firstSeen." + mac, System.currentTimeMillis()).apply();
        real.put(mac, s);
        detected.remove(mac);
        log("capteur", "ajouté : " + s.name + " (" + NodePacket.macString(mac) + ")");
        changed();
        return null;
    }

    /**
     * Calibration is always rebuilt from the body, so a body without cal resets it to defaults,
     * while the position changes only when pos is present. The sensor is marked for upload only
     * when a field compared by shared() changed. Changing the type alone, which shared() does not
     * include, saves the sensor without marking it.
     */
    synchronized String updateSensor(JSONObject body) {
        if (demo) return "Le mode démonstration ne permet pas de modifier les capteurs.";
        Store.Sensor s = real.get(body.optInt("mac"));
        if (s == null) return "Capteur introuvable.";

        String sharedBefore = shared(s);
        String name = body.optString("name").trim();
        if (name.length() > 0) s.name = name;
        int type = body.optInt("type", s.type);
        if (SensorKind.of(type) != null) s.type = type;
        s.cal = calOf(body);
        if (body.has("pos")) readPos(body, s);
        applyMeta(s, body.optJSONObject("meta"));

        if (!shared(s).equals(sharedBefore)) { s.dirty = true; s.metaAt = System.currentTimeMillis(); uploader.forceNext = true; }
        store.saveSensor(s, false);
        last.remove(s.mac); Reading r = store.lastReading(s.mac); if (r != null) last.put(s.mac, r);
        log("capteur", "modifié : " + s.name);
        changed();
        return null;
    }

    /** Ce qui compte pour la convergence avec le portail, hors date locale. */
    private static String shared(Store.Sensor s) {
        // Every synced field: name, meta, zeros, empty level and range, position.
        return s.name + "|" + s.meta + "|" + s.cal.pressureZero[0] + "," + s.cal.pressureZero[1]
                + "," + s.cal.pressureZero[2] + "," + s.cal.temperatureZero
                + "|" + s.cal.emptyLevel + "," + s.cal.levelRange + "|" + s.lat + "," + s.lon;
    }

    /**
     * Only keys listed in SensorMeta.FIELDS and present in the body are cleaned and merged; other
     * stored keys stay as they were.
     */
    private static void applyMeta(Store.Sensor s, JSONObject body) {
        if (body == null) return;
        // Édition partielle : seules les clés présentes changent.
        Map<String, String> present = new LinkedHashMap<>();
        for (String f : SensorMeta.FIELDS) if (body.has(f)) present.put(f, body.optString(f, ""));
        s.meta.putAll(SensorMeta.clean(present));
    }

    // -------- réconciliation portail --------

    Map<String, String> metaMap(Store.Sensor s) {
        // Builds the local side of a portal comparison: each synced key normalized with
        // MetaMerge.norm. An invalid position becomes two empty strings, so it matches a portal
        // that has no position.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("name", SensorMeta.text(s.name));
        for (String f : SensorMeta.FIELDS) out.put(f, MetaMerge.norm(f, s.meta.get(f)));
        double[] zeros = {s.cal.pressureZero[0], s.cal.pressureZero[1], s.cal.pressureZero[2], s.cal.temperatureZero};
        for (int i = 0; i < SensorMeta.ZERO_FIELDS.length; i++)
            out.put(SensorMeta.ZERO_FIELDS[i], MetaMerge.norm(SensorMeta.ZERO_FIELDS[i], Double.toString(zeros[i])));
        boolean hasPos = Position.valid(s.lat, s.lon);
        out.put("lat", hasPos ? MetaMerge.norm("lat", Double.toString(s.lat)) : "");
        out.put("lon", hasPos ? MetaMerge.norm("lon", Double.toString(s.lon)) : "");
        out.put("calEmpty", MetaMerge.norm("calEmpty", Double.toString(s.cal.emptyLevel)));
        out.put("calRange", MetaMerge.norm("calRange", Double.toString(s.cal.levelRange)));
        return out;
    }

    /**
     * A field missing on the portal node is normalized from an empty string, so it matches local
     * values that normalize the same way.
     */
    Map<String, String> remoteMap(JSONObject node) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String f : SensorMeta.allSynced()) out.put(f, MetaMerge.norm(f, node.optString(f, "")));
        return out;
    }

    /**
     * An empty zero, empty level or range string means 0; negative levels and ranges are stored as
     * 0. Two empty coordinates clear the position, unparsable ones keep it, and a valid new pair
     * replaces it and clears accuracy. The sensor is then marked as matching the portal, saved,
     * and the upload is forced.
     */
    synchronized void applyMap(Store.Sensor s, Map<String, String> m) {
        String name = SensorMeta.text(m.get("name"));
        if (name.length() > 0) s.name = name;
        Map<String, String> metaOnly = new LinkedHashMap<>();
        for (String f : SensorMeta.FIELDS) if (m.containsKey(f)) metaOnly.put(f, m.get(f));
        s.meta.putAll(SensorMeta.clean(metaOnly));
        for (int i = 0; i < SensorMeta.ZERO_FIELDS.length; i++) {
            String raw = m.get(SensorMeta.ZERO_FIELDS[i]);
            if (raw == null) continue;
            // Keys absent from the map leave the sensor's value untouched, unlike an empty string,
            // which sets 0.
            double v = raw.length() == 0 ? 0 : Double.parseDouble(raw);
            if (i < 3) s.cal.pressureZero[i] = v; else s.cal.temperatureZero = v;
        }
        String lat = m.get("lat"), lon = m.get("lon");
        if (lat != null && lon != null) {
            if (lat.length() == 0 && lon.length() == 0) { s.lat = Double.NaN; s.lon = Double.NaN; s.acc = Double.NaN; }
            else try {
                double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
                if (Position.valid(la, lo) && (la != s.lat || lo != s.lon)) { s.lat = la; s.lon = lo; s.acc = Double.NaN; }
            } catch (NumberFormatException ignored) { /* valeur gardée */ }
        }
        if (m.get("calEmpty") != null) s.cal.emptyLevel = m.get("calEmpty").length() == 0 ? 0
                : Math.max(0, Double.parseDouble(m.get("calEmpty")));
        if (m.get("calRange") != null) s.cal.levelRange = m.get("calRange").length() == 0 ? 0
                : Math.max(0, Double.parseDouble(m.get("calRange")));
        s.dirty = false;
        store.saveSensor(s, false);
        last.remove(s.mac); Reading r = store.lastReading(s.mac); if (r != null) last.put(s.mac, r);
        uploader.forceNext = true;
        log("portail", "Réglages repris du portail : " + s.name);
        changed();
    }

    /** Corps JSON des clés données. */
    JSONObject metaBody(Map<String, String> values) throws JSONException {
        // Copies the pairs in the map's iteration order into a new JSON object.
        JSONObject body = new JSONObject();
        for (Map.Entry<String, String> entry : values.entrySet()) body.put(entry.getKey(), entry.getValue());
        return body;
    }

    /**
     * Saved under the monitor so the write does not interleave with edits to the same sensor.
     */
    synchronized void saveSync(Store.Sensor s) { store.saveSensor(s, false); }

    /** Pas médian entre mesures sur les 3 dernières heures (40 mesures au plus) ; 0 sous quatre mesures. */
    long reportEveryMs(int mac, long now) {
        // Takes up to 40 points from the last three hours and returns the median gap between
        // consecutive points. Timestamps 0, 60, 120 and 300 s give gaps 60, 60 and 180, so the
        // result is 60 s. With an even number of gaps, the upper middle one is used. Fewer than
        // four points returns 0.
        List<Store.Point> points = store.history(mac, now - 3L * 3_600_000L, 40);
        if (points.size() < 4) return 0;
        long[] steps = new long[points.size() - 1];
        for (int i = 1; i < points.size(); i++) steps[i - 1] = points.get(i).ts - points.get(i - 1).ts;
        Arrays.sort(steps);
        return steps[steps.length / 2];
    }
}
