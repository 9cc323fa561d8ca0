/*
 * Decides on each tick which basin and communication alerts are active, and keeps a looping alarm
 * sound in step with that decision. tick builds keyed alert messages from fresh sensor readings
 * and from hub.alerts. It passes their keys to SirenLogic, which answers whether to sound and
 * which keys are still pending. tick then publishes ringing and text and starts or stops the
 * player. silence hands the latest key set back to SirenLogic and stops the sound. The key set and
 * the MediaPlayer are guarded by the object lock, because silence, tick and test may run on
 * different threads.
 */
package ca.selnelin.base;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import ca.selnelin.base.core.AlertLimits;
import ca.selnelin.base.core.FillForecast;
import ca.selnelin.base.core.Reading;
import ca.selnelin.base.core.SirenLogic;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Alerte sonore : bassins presque pleins et problèmes de communication.
 * Le SirenLogic (coeur) décide quand faire sonner, le son s'entretient
 * dans un MediaPlayer.
 */
final class Siren {

    /** À combien de minutes du déversement l'alerte se déclenche. */
    static final int ETA_MIN = 20;
    /** Un niveau lu depuis plus de 30 min ne compte plus. */
    private static final long FRESH_MS = 30L * 60_000L;

    private final Hub hub;
    private final SirenLogic logic = new SirenLogic();
    /**
     * Keys from the latest tick. tick replaces the whole set under the object lock so silence can
     * copy it safely from another thread.
     */
    private Set<String> activeKeys = new HashSet<>();

    private MediaPlayer player;
    /**
     * Other threads read these through ringing() and text(), hence volatile. Only tick, silence
     * and setEnabled write them.
     */
    private volatile boolean ringing = false;
    private volatile String text = "";

    Siren(Hub hub) {
        this.hub = hub;
    }

    boolean enabled() {
        return hub.prefs.getBoolean("sirenOn", true);
    }

    void setEnabled(boolean on) {
        hub.prefs.edit().putBoolean("sirenOn", on).apply();
        // Turning the siren off stops the sound and clears the message at once instead of waiting
        // for the next tick.
        if (!on) {
            stop();
            ringing = false;
            text = "";
        }
        hub.changed();
    }

    boolean ringing() { return ringing; }

    /** Raison de l'alerte : "" tant que rien ne crie. */
    String text() { return text; }

    /** Évalue les alertes ; si quelque chose change, on notifie. */
    void tick(long now) {
        Map<String, String> active = new LinkedHashMap<>();
        // Demo mode and the install mute leave the map empty, so the evaluation below sees no
        // alert and stops any sound.
        if (!hub.isDemo() && !hub.installMute()) {
            double high = hub.prefs.getFloat("lim.levelHigh", (float) AlertLimits.LEVEL);
            for (Store.Sensor s : hub.realSensors()) {
                Reading r = hub.lastOf(s.mac);
                // Missing or stale readings are skipped: a reading taken at 09:00 still counts at
                // 09:25 but not at 09:31.
                if (r == null || now - r.ts > FRESH_MS) continue;
                double lvl = Hub.levelPctOf(s, r);
                if (Double.isNaN(lvl)) continue;
                if (lvl >= high) {
                    active.put("basin:" + s.mac,
                            s.name + " rempli à " + Math.round(lvl)
                            + " % : videz-le avant qu'il déborde");
                } else {
                    // Below the full threshold, a fill forecast within ETA_MIN minutes also
                    // alerts: an eta of 15 fires, while 25 or any negative value does not. Both
                    // branches use the same key, so one basin gives at most one message.
                    int eta = hub.fillEta(s);
                    if (eta >= 0 && eta <= ETA_MIN) {
                        active.put("basin:" + s.mac,
                                s.name + " plein dans " + FillForecast.text(eta)
                                + " : videz-le avant qu'il déborde");
                    }
                }
            }
            active.putAll(hub.alerts.commProblems(now));
        }
        Set<String> ids = new HashSet<>(active.keySet());
        boolean crying = logic.evaluate(now, ids, enabled());
        Set<String> pending = logic.pending(ids);
        // Only pending keys add text. They are joined with " · " in insertion order, so basin
        // messages come before communication ones.
        StringBuilder reasons = new StringBuilder();
        for (String id : active.keySet()) {
            if (pending.contains(id)) {
                reasons.append(reasons.length() > 0 ? " · " : "").append(active.get(id));
            }
        }
        String newText = pending.isEmpty() || !enabled() ? "" : reasons.toString();
        // This is computed before ringing and text are overwritten. hub.changed then fires only on
        // a real change, so a steady alarm does not notify on every tick.
        boolean changed = ringing != crying || !newText.equals(text);
        synchronized (this) {
            activeKeys = ids;
        }
        ringing = crying;
        text = newText;
        // start and stop return early when a player already exists or is already gone, so calling
        // one of them on every tick is cheap.
        if (crying) start(); else stop();
        if (changed) hub.changed();
    }

    /** "Coupe le son" : les alertes en cours sont mises en sourdine. */
    void silence() {
        Set<String> snapshot;
        synchronized (this) {
            snapshot = new HashSet<>(activeKeys);
        }
        logic.silence(snapshot);
        stop();
        ringing = false;
        text = "";
        hub.changed();
    }

    /** Essai de trois secondes. */
    void test() {
        start();
        // After three seconds the test sound stops, unless a tick has meanwhile set ringing; in
        // that case the real alarm keeps playing on the same player.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!ringing) stop();
        }, 3000L);
    }

    private synchronized void start() {
        if (player != null) return;
        MediaPlayer p = null;
        try {
            // The alarm tone is preferred, with the ringtone as fallback. Playing on the alarm
            // stream makes it follow the alarm volume.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            p = new MediaPlayer();
            p.setAudioStreamType(AudioManager.STREAM_ALARM);
            p.setDataSource(hub.app, uri);
            p.setLooping(true);
            p.prepare();
            p.start();
            player = p;
        } catch (Exception e) {
            // On failure player stays null, so the next tick retries with a new one.
            if (p != null) p.release();
            hub.log("sirène", "Sirène impossible : " + e.getMessage());
        }
    }

    private synchronized void stop() {
        if (player == null) return;
        try {
            // stop can throw in some player states; release still runs afterwards and the field is
            // cleared.
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
    }
}
