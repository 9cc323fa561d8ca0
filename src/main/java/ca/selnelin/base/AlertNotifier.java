/*
 * Turns the hub's sensor state into alert notifications, and into a live list of communication
 * problems for the siren. tick builds one item per real sensor from its last reading, reads the
 * gateway link and limits from preferences, and passes them with the last packet time to
 * SensorAlerts.evaluate. It then posts each returned event as a high-importance notification.
 * commProblems applies the gateway-down and offline checks directly and returns text instead of
 * notifying. Both stay silent when alerts are off, in demo mode, or under install mute. The static
 * builder, open and notify helpers are also used by InstallNotifier.
 */
package ca.selnelin.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ca.selnelin.base.core.AlertLimits;
import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.Reading;
import ca.selnelin.base.core.SensorAlerts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Notifications d'alerte des capteurs : capteur muet, passerelle déconnectée, pile et signal faibles. */
final class AlertNotifier {

    private static final String CHANNEL = "alertes";
    /** Une notification par clé d'alerte (étiquette) ; le rétablissement remplace l'alerte. */
    private static final int NOTIF_ID = 10;

    private final Hub hub;
    /**
     * A single instance is reused by every tick, so anything it keeps between evaluations lasts as
     * long as the notifier.
     */
    private final SensorAlerts alerts = new SensorAlerts();

    AlertNotifier(Hub hub) {
        this.hub = hub;
    }

    boolean enabled() {
        // Defaults to on when the preference has never been written.
        return hub.prefs.getBoolean("alertNotify", true);
    }

    void setEnabled(boolean on) {
        hub.prefs.edit().putBoolean("alertNotify", on).apply();
        hub.changed();
    }

    /** Évalue les capteurs ; chaque changement d'état devient une notification. */
    synchronized void tick(long now) {
        for (SensorAlerts.Event e : alerts.evaluate(now, items(now), linked(), hub.lastPacketTs,
                config(), quiet())) {
            String[] t = SensorAlerts.text(e);
            // Android identifies a notification by its tag and id together, so each event key gets
            // its own slot under the shared id, and a newer event for the same key replaces the
            // earlier one.
            notify(hub.app, CHANNEL, "Alertes des capteurs", NotificationManager.IMPORTANCE_HIGH, e.key, NOTIF_ID,
                    builder(hub.app, CHANNEL).setContentTitle(t[0]).setContentText(t[1])
                            .setStyle(new Notification.BigTextStyle().bigText(t[1]))
                            .setContentIntent(open(hub.app, false)).setAutoCancel(true));
        }
    }

    /** Problèmes de communication en cours, clé → texte, pour la sirène ; vide quand on se tait. */
    Map<String, String> commProblems(long now) {
        Map<String, String> out = new LinkedHashMap<>();
        // Returns an empty map rather than null, so callers can always iterate the result.
        if (quiet()) return out;
        SensorAlerts.Config cfg = config();
        long lastPacket = hub.lastPacketTs;
        // Passerelle muette : les capteurs ne comptent pas, comme dans SensorAlerts.
        if (SensorAlerts.gatewayDown(now, linked(), lastPacket, cfg)) {
            out.put("gateway", "Passerelle déconnectée depuis "
                    + SensorAlerts.duration((int) ((now - lastPacket) / SensorAlerts.MIN)));
            return out;
        }
        for (SensorAlerts.Item it : items(now)) {
            // Keys are "offline:" plus the MAC, and the LinkedHashMap keeps them in the hub's
            // sensor order.
            if (SensorAlerts.isOffline(now, it, cfg)) out.put("offline:" + it.mac, it.name
                    + " hors ligne depuis " + SensorAlerts.duration((int) ((now - it.lastTs) / SensorAlerts.MIN)));
        }
        return out;
    }

    private boolean quiet() {
        // Any one of the three conditions is enough to silence alerts.
        return !enabled() || hub.isDemo() || hub.installMute();
    }

    /** Une passerelle est choisie et la source n'est pas la démo. */
    private boolean linked() {
        // An empty stored address means no gateway has been chosen.
        return hub.prefs.getString("btAddress", "").length() > 0 && !hub.isDemo();
    }

    private SensorAlerts.Config config() {
        SensorAlerts.Config cfg = new SensorAlerts.Config();
        // Limits are stored as floats and rounded to whole numbers. Missing preferences fall back
        // to the AlertLimits defaults.
        cfg.offlineMin = Math.round(hub.prefs.getFloat("lim.stale", (float) AlertLimits.STALE));
        cfg.batteryPct = Math.round(hub.prefs.getFloat("lim.bat", (float) AlertLimits.BAT));
        return cfg;
    }

    private List<SensorAlerts.Item> items(long now) {
        List<SensorAlerts.Item> items = new ArrayList<>();
        for (Store.Sensor s : hub.realSensors()) {
            Reading r = hub.lastOf(s.mac);
            // A sensor with no reading gets a last time of 0 and -1 for both signal and battery.
            // Battery is also -1 when the reading has no battery value.
            Integer bat = r == null ? null : r.batteryPercent();
            items.add(new SensorAlerts.Item(NodePacket.macString(s.mac), s.name, r == null ? 0 : r.ts,
                    r == null ? -1 : r.signalPercent(), bat == null ? -1 : bat,
                    hub.reportEveryMs(s.mac, now)));
        }
        return items;
    }

    // ---- communs aux notifications de l'appli ----

    static Notification.Builder builder(Context c, String channel) {
        // The channel-aware constructor exists only from API 26.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        return b.setSmallIcon(R.drawable.ic_stat);
    }

    /** Ouvre l'appli ; openMode : la page ouvre le choix du mode de saison. */
    static PendingIntent open(Context c, boolean openMode) {
        Intent i = new Intent(c, MainActivity.class);
        if (openMode) i.putExtra(MainActivity.EXTRA_OPEN_MODE, true);
        // Deux codes de requête : sinon Android confondrait les deux intentions.
        return PendingIntent.getActivity(c, openMode ? 1 : 0, i, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    static void notify(Context c, String channel, String channelName, int importance, String tag, int id,
                       Notification.Builder b) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call. Recreating an existing channel id keeps the
        // importance the user already set.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                    new NotificationChannel(channel, channelName, importance));
        }
        nm.notify(tag, id, b.build());
    }
}
