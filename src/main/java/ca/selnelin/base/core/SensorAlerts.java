package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Alertes par capteur : silence radio d'un nœud, passerelle muette, batterie et signal
 *  faibles. Calcul pur Java.
 *
 *  Le délai de silence est adaptatif : le plus long du réglage offlineMin et de trois
 *  intervalles appris, ces derniers plafonnés à une heure. Le signal faible ne s'annonce
 *  qu'après être resté sous le seuil pendant signalHoldMin (anti-rebond). */
public final class SensorAlerts {

    public static final class Config {
        public int offlineMin = 5;      // délai de base du silence, en minutes
        public int gatewayMin = 3;
        public int signalPct = 25;      // sous ce signal, la portée est trop juste
        public int signalHoldMin = 30;
        public int batteryPct = 15;
    }

    public static final class Item {
        public final String mac, name;
        public final long lastTs;
        public final int signalPct, batteryPct;
        public final long everyMs;      // intervalle appris, 0 si inconnu
        public Item(String mac, String name, long lastTs, int signalPct, int batteryPct) {
            this(mac, name, lastTs, signalPct, batteryPct, 0);
        }
        public Item(String mac, String name, long lastTs, int signalPct, int batteryPct, long everyMs) {
            this.mac = mac; this.name = name; this.lastTs = lastTs;
            this.signalPct = signalPct; this.batteryPct = batteryPct; this.everyMs = everyMs;
        }
    }

    public static final class Event {
        public final String key, kind, type, name;
        public final int detail;    // minutes, ou %
        Event(String key, String kind, String type, String name, int detail) {
            this.key = key; this.kind = kind; this.type = type; this.name = name; this.detail = detail;
        }
    }

    private static final class State { long since; boolean active; }

    public static final long MIN = 60_000L;
    /** Au-delà de deux semaines de silence, un capteur est considéré comme retiré :
     *  il ne déclenche plus d'alerte. */
    private static final long ABANDONED_MS = 14 * 86_400_000L;
    /** Plafond du délai tiré de l'intervalle appris. */
    public static final long SLOW_MAX_MS = 60 * MIN;
    private final Map<String, State> state = new HashMap<>();

    /** Délai tolérable avant de déclarer un nœud muet : le plus long du réglage offlineMin
     *  et de trois intervalles appris, ces derniers plafonnés à SLOW_MAX_MS. */
    public static long offlineAfterMs(Config cfg, long everyMs) {
        // Example: with offlineMin 5 and readings every 10 min, the delay is max(5, 30) = 30 min.
        // With readings every 40 min, it is capped at 60 min. With everyMs 0, it falls back to 5
        // min.
        return Math.max(cfg.offlineMin * MIN, Math.min(SLOW_MAX_MS, everyMs * 3));
    }

    /** Muet depuis au moins le délai tolérable, mais pas encore considéré comme abandonné. */
    public static boolean isOffline(long now, Item it, Config cfg) {
        // A lastTs of 0 or less gives a gap of -1, so a node that never reported is never offline.
        long gap = it.lastTs > 0 ? now - it.lastTs : -1;
        return gap >= offlineAfterMs(cfg, it.everyMs) && gap < ABANDONED_MS;
    }

    public static boolean gatewayDown(long now, boolean linked, long lastPacket, Config cfg) {
        // The gateway only counts as down while linked and after at least one packet has been
        // received.
        return linked && lastPacket > 0 && now - lastPacket >= cfg.gatewayMin * MIN;
    }

    /** Calcule et retourne les seuls changements d'état depuis le dernier appel.
     *  quiet : on suit les états, mais on n'annonce rien. */
    public List<Event> evaluate(long now, List<Item> items, boolean linked, long lastPacket,
            Config cfg, boolean quiet) {
        List<Event> events = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // When the gateway is down, every node condition is forced false. As a result, node alerts
        // that were active produce "recovered" events at that moment.
        boolean gdown = gatewayDown(now, linked, lastPacket, cfg);
        step(events, seen, now, "gateway", "gateway", "Passerelle", gdown, 0,
                (int) (lastPacket > 0 ? (now - lastPacket) / MIN : 0), quiet);
        for (Item it : items) {
            long gap = it.lastTs > 0 ? now - it.lastTs : -1;
            // A sensor silent past ABANDONED_MS counts as removed: its states are dropped below
            // without a "recovered" event.
            if (gap >= ABANDONED_MS) continue;
            boolean known = gap >= 0;
            boolean off = !gdown && isOffline(now, it, cfg);
            // For a node that never reported, the gap of -1 turns into a detail of 0 minutes.
            step(events, seen, now, "offline:" + it.mac, "offline", it.name, off, 0, (int) (gap / MIN), quiet);
            // A weak signal is not raised for an offline node. This condition must stay true for
            // signalHoldMin before it is announced.
            boolean weakSignal = !gdown && !off && known && it.signalPct >= 0 && it.signalPct < cfg.signalPct;
            step(events, seen, now, "signal:" + it.mac, "signal", it.name, weakSignal, cfg.signalHoldMin * MIN, it.signalPct, quiet);
            boolean lowBattery = !gdown && known && it.batteryPct >= 0 && it.batteryPct < cfg.batteryPct;
            step(events, seen, now, "battery:" + it.mac, "battery", it.name, lowBattery, 0, it.batteryPct, quiet);
        }
        // Keys not evaluated in this call are dropped without any "recovered" event, for example
        // when a sensor is removed from the list.
        for (Iterator<Map.Entry<String, State>> i = state.entrySet().iterator(); i.hasNext(); )
            if (!seen.contains(i.next().getKey())) i.remove();
        return events;
    }

    private void step(List<Event> out, Set<String> seen, long now, String key, String kind,
                      String name, boolean cond, long holdMs, int detail, boolean quiet) {
        seen.add(key);
        State st = state.get(key);
        if (cond) {
            // since records when the condition first became true. The hold is measured from that
            // time.
            if (st == null) { st = new State(); st.since = now; state.put(key, st); }
            if (!st.active && now - st.since >= holdMs) {
                st.active = true;
                // In quiet mode the alert still becomes active, so it is never announced later.
                // Its recovery is still announced if a later call is not quiet.
                if (!quiet) out.add(new Event(key, kind, "alert", name, detail));
            }
        } else if (st != null) {
            if (st.active && !quiet) out.add(new Event(key, kind, "recovered", name, detail));
            // The state is removed, so a later occurrence starts its hold delay over.
            state.remove(key);
        }
    }

    // Durée lisible : en minutes, puis "3 h 05", puis en jours
    public static String duration(int minutes) {
        // Examples: 89 gives "89 min", 185 gives "3 h 05", and 3000 gives 50 h, shown as "2 j".
        if (minutes < 90) return minutes + " min";
        int h = minutes / 60;
        return h < 48 ? h + " h " + String.format(Locale.ROOT, "%02d", minutes % 60)
                : (h / 24) + " j";
    }

    /** [titre, détail] d'une alerte, ou de son rétablissement. */
    public static String[] text(Event e) {
        boolean rec = "recovered".equals(e.type);
        if ("offline".equals(e.kind)) return new String[]{
                e.name + (rec ? " de retour en ligne" : " hors ligne"),
                rec ? "Le capteur envoie de nouveau."
                    : "Aucun rapport depuis " + duration(e.detail) + ". Vérifiez la pile, le signal et la distance avec la passerelle."};
        if ("gateway".equals(e.kind)) return new String[]{
                rec ? "Passerelle de retour" : "Passerelle déconnectée",
                rec ? "La liaison Bluetooth est rétablie."
                    : "Plus de liaison depuis " + duration(e.detail) + ". Vérifiez qu'elle est allumée et proche de la tablette."};
        if ("signal".equals(e.kind)) return new String[]{
                (rec ? "Signal rétabli : " : "Signal faible : ") + e.name,
                rec ? "Le signal est redevenu normal."
                    : "Signal à " + e.detail + " %. Rapprochez la passerelle ou ajoutez un répéteur."};
        // Any kind other than offline, gateway or signal is written as a battery message.
        return new String[]{(rec ? "Pile rétablie : " : "Pile faible : ") + e.name,
                rec ? "La pile est redevenue normale."
                    : "Pile à " + e.detail + " %. Remplacez-la bientôt."};
    }
}
