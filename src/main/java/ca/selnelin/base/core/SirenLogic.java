package ca.selnelin.base.core;

import java.util.HashSet;
import java.util.Set;

/**
 * Cycle de la sirène : 5 minutes de sonnerie puis 10 minutes de pause
 * (300 000 / 600 000 ms) tant qu'au moins une alarme active n'est pas
 * acquittée. L'acquittement coupe la sirène ; la prochaine alarme non
 * acquittée arme un nouveau cycle complet.
 */
public final class SirenLogic {

    public static final long RING_MS = 300_000L;
    public static final long PAUSE_MS = 600_000L;

    private final Set<String> acknowledged = new HashSet<String>();
    private long cycleStart = 0;

    /**
     * @param now horloge en ms
     * @param active alarmes actives
     * @param automatic sirène automatique activée
     * @return true si la sirène doit sonner à l'instant donné
     */
    public synchronized boolean evaluate(long now, Set<String> active, boolean automatic) {
        // Dropping acks for cleared alarms means an alarm that comes back rings again.
        acknowledged.retainAll(active); // un retour au vert relâche l'accusé
        if (!automatic || !hasNew(active)) {
            cycleStart = 0; // rien à signaler : le prochain incident arme un cycle neuf
            return false;
        }
        // 0 is used as the no-cycle mark, so a clock reading of exactly 0 would re-arm on the next
        // call.
        if (cycleStart == 0) cycleStart = now;
        // Period of 900 000 ms: rings for 0..299 999 and is silent for 300 000..899 999, e.g. 320
        // 000 ms in gives silence.
        long t = (now - cycleStart) % (RING_MS + PAUSE_MS);
        return t < RING_MS;
    }

    /** Accusé de réception : mêmes clés que l'ensemble d'alarmes passé à evaluate. */
    public synchronized void silence(Set<String> active) {
        acknowledged.addAll(active);
        // Resets the cycle so the next unacknowledged alarm starts with a full 5-minute ring.
        cycleStart = 0;
    }

    private boolean hasNew(Set<String> active) {
        for (String key : active) {
            if (!acknowledged.contains(key)) return true;
        }
        return false;
    }

    /** Alarmes actives non encore acquittées. */
    public synchronized Set<String> pending(Set<String> active) {
        Set<String> pending = new HashSet<String>(active);
        pending.removeAll(acknowledged);
        return pending;
    }
}
