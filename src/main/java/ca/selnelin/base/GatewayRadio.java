/*
 * Reads a gateway module's radio registers over the Bluetooth link and writes its cycle (hops,
 * duty divider, phase) and its network/channel pair. Each public action claims the single busy
 * slot with begin, then runs a Job on a new thread through async, whose finally calls end;
 * failures land in error, results in info, and json exposes both. Every write first passes
 * requireGateway, which rereads when the cached read is missing or older than STALE_MS and refuses
 * unless the node type is 0. The saved normal rhythm, the installation deadline and the previous
 * channel live in SharedPreferences, and wanted() forces divider 5 while the installation window
 * is open.
 */
package ca.selnelin.base;

import android.content.SharedPreferences;

import ca.selnelin.base.core.GatewayCommands;
import ca.selnelin.base.core.RadioConfig;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lecture et réglage, par Bluetooth, du cycle radio et du canal de la passerelle.
 * Aucune écriture n'est faite tant que le module lu ne se présente pas comme
 * une passerelle (type 0).
 */
final class GatewayRadio {

    /**
     * Timeout for each exchange; readReg tries twice, so one register read can wait up to 5000 ms.
     */
    private static final long REPLY_MS = 2500;
    /**
     * 10 × 60 × 1000 = 600000 ms, the age after which requireGateway rereads the module before any
     * write.
     */
    private static final long STALE_MS = 10 * 60 * 1000;

    private final Hub hub;
    private final SharedPreferences prefs;

    GatewayRadio(Hub hub) {
        this.hub = hub;
        this.prefs = hub.prefs;
    }

    /**
     * Body run by async on a worker thread; an IOException thrown here becomes the message in
     * error.
     */
    private interface Job { void run() throws IOException; }

    // --- état --------------------------------------------------------------

    private volatile boolean busy = false;
    /**
     * Written by worker threads and read by json from other threads, hence volatile; error and
     * info are cleared only in begin, so they survive end until the next action starts.
     */
    private volatile String step = "";
    private volatile String error = "";
    private volatile String info = "";

    /**
     * Last decoded configuration: null until a doRead succeeds, set back to null by changeChannel
     * before it verifies.
     */
    private volatile RadioConfig read;
    /**
     * Stays -1 until a read; 0 is the only value requireGateway accepts before writing.
     */
    private volatile int nodeType = -1;
    private volatile long readAt = 0;
    /**
     * Both flags are -1 when not yet read or when their optional read failed; the log shows them
     * as "?".
     */
    private volatile int sniffFlags = -1;
    private volatile int notifFlags = -1;
    /**
     * Raw network and channel bytes, kept beside combo so they can be saved as a backup and
     * compared exactly after a change.
     */
    private volatile int rawNwk = -1;
    private volatile int rawCh = -1;

    /**
     * Falls back to 1 when nothing is read or the phase is outside 1 to 4; a read phase of 6 gives
     * 1.
     */
    int phaseIn() {
        RadioConfig r = read;
        return r != null && r.phaseIn >= 1 && r.phaseIn <= 4
                ? r.phaseIn : 1;
    }

    boolean isBusy() { return busy; }

    // --- préférences -------------------------------------------------------

    private RadioConfig normal() {
        // Until a rhythm has been saved, null is returned, which makes wanted() null and limits
        // maintain to a diagnostic read; the defaults below only matter if the flag is set but a
        // key is missing.
        if (!prefs.getBoolean("radioNormalSet", false)) return null;
        RadioConfig c = new RadioConfig();
        c.hops = prefs.getInt("radioHops", 8);
        c.dutyDiv = prefs.getInt("radioDiv", 20);
        c.phaseIn = prefs.getInt("radioIn", 1);
        // A stored combination that fails validate is treated as absent.
        return c.validate() == null ? c : null;
    }

    /**
     * 0 means no window; otherwise a deadline in epoch milliseconds.
     */
    private long installUntil() { return prefs.getLong("radioInstallUntil", 0); }

    /** Valeurs voulues, en tenant compte d'une éventuelle fenêtre d'installation. */
    private RadioConfig wanted(long now) {
        RadioConfig n = normal();
        if (n == null) return null;
        // The divider is forced on a copy so the stored normal values stay intact; saved 8 hops
        // ÷20 gives wanted 8 hops ÷5.
        if (installUntil() > now) {
            RadioConfig inst = n.copy();
            inst.dutyDiv = 5;
            return inst;
        }
        return n;
    }

    // --- états asynchrones -------------------------------------------------

    /** @return null si démarré, sinon un message d'erreur. */
    private synchronized String begin(String s) {
        if (hub.isDemo()) return "Le réglage de la passerelle n'est pas disponible en mode démonstration.";
        if (busy) return "Une opération est déjà en cours.";
        busy = true;
        step = s;
        error = "";
        info = "";
        hub.changed();
        return null;
    }

    private void end() {
        busy = false;
        step = "";
        hub.changed();
    }

    /**
     * The finally runs end on every outcome, including a RuntimeException, so busy is always
     * released.
     */
    private void async(final String name, final Job job) {
        new Thread(new Runnable() { public void run() {
            try {
                job.run();
            } catch (IOException e) {
                // An IOException without a message falls back to a generic text.
                error = e.getMessage() == null ? "Erreur de communication." : e.getMessage();
                hub.log("radio", "Échec : " + error);
            } catch (RuntimeException e) {
                error = "Erreur inattendue : " + e;
                hub.log("radio", error);
            } finally {
                end();
            }
        } }, "radio-" + name).start();
    }

    // --- primitives --------------------------------------------------------

    private BluetoothLink link() throws IOException {
        // Looked up again in each job, so a link that dropped since the action was requested fails
        // with a readable message.
        BluetoothLink l = hub.currentLink();
        if (l == null || !l.isConnected()) {
            throw new IOException("La passerelle n'est pas connectée en Bluetooth.");
        }
        return l;
    }

    /** Lecture d'un registre, avec une relecture possible sur perte de trame. */
    private byte[] readReg(BluetoothLink link, int addr, int reg, int len) throws IOException {
        // A null reply or one shorter than len + 4 counts as lost, since the data starts at byte
        // 4; reading 8 bytes needs at least 12.
        for (int attempt = 0; attempt < 2; attempt++) {
            byte[] reply = link.exchange(GatewayCommands.readRegister(addr, reg, len),
                    GatewayCommands.REPLY_READ, addr, reg, REPLY_MS);
            if (reply != null && reply.length >= len + 4) return reply;
        }
        throw new IOException("La passerelle ne répond pas (registre "
                + addr + "/0x" + Integer.toHexString(reg) + ").");
    }

    private void doRead() throws IOException {
        final BluetoothLink link = link();

        // Node type comes from address 0 register 7; if this read fails the whole doRead fails.
        byte[] t = readReg(link, 0, 7, 1);
        // Réseau maillé : octets 4 à 6, poids faible en premier. Lecture facultative.
        try {
            // Bytes 4, 5, 6 are assembled low first: 0x34, 0x12, 0x01 give 0x011234. A failure
            // here is swallowed so the required reads below still run.
            byte[] m = readReg(link, 0, 0, 8);
            hub.setGatewayMesh(((m[5] & 0xFF) << 8) | ((m[6] & 0xFF) << 16)
                    | (m[4] & 0xFF));
        } catch (IOException ignored) { /* réseau maillé non lu */ }
        // Network in register 3, channel in register 4, and 6 bytes of cycle data at address 1
        // register 2, decoded by readDyn from offset 4.
        byte[] nwk = readReg(link, 0, 3, 1);
        byte[] ch = readReg(link, 0, 4, 1);
        byte[] dyn = readReg(link, 1, 2, 6);

        RadioConfig c = new RadioConfig();
        if (!c.readDyn(dyn, 4)) throw new IOException("Cycle illisible.");
        int n = nwk[4] & 0xFF;
        int h = ch[4] & 0xFF;
        c.combo = RadioConfig.comboOf(n, h);
        rawNwk = n;
        rawCh = h;
        // State is published only after every required read succeeded, so a failed doRead leaves
        // the previous values in place.
        nodeType = t[4] & 0xFF;
        read = c;
        readAt = System.currentTimeMillis();

        // Diffusions et notifications spontanées. Pour une passerelle simple,
        // on attend 0 et 1.
        sniffFlags = readFlag(link, 16);
        notifFlags = readFlag(link, 17);

        hub.log("radio", "lu : réseau " + n + ", canal radio " + h
                + ", sauts " + c.hops + ", rythme ÷" + c.dutyDiv
                + ", type " + nodeType
                + ", diffusions sniff " + (sniffFlags < 0 ? "?" : String.valueOf(sniffFlags))
                + ", notifications " + (notifFlags < 0 ? "?" : String.valueOf(notifFlags))
                + "  (attendu pour une passerelle simple : 0 et 1)");
    }

    private int readFlag(BluetoothLink link, int reg) {
        try {
            byte[] r = link.exchange(GatewayCommands.readRegister(0, reg, 1),
                    GatewayCommands.REPLY_READ, 0, reg, REPLY_MS);
            // Needs 5 bytes: the 4-byte header plus the one value byte.
            return r != null && r.length >= 5 ? r[4] & 0xFF : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Garde-fou : ne jamais écrire tant qu'on n'a pas l'assurance que c'est une passerelle. */
    private void requireGateway() throws IOException {
        // A fresh enough cache is trusted as is; when doRead runs and throws, the job stops before
        // any write.
        if (read == null || System.currentTimeMillis() - readAt > STALE_MS) doRead();
        if (nodeType != 0) {
            throw new IOException("Ce module n'est pas une passerelle (type "
                    + nodeType + ") : rien n'est modifié.");
        }
    }

    private void writeReg(BluetoothLink link, int reg, int value) throws IOException {
        byte[] r = link.exchange(GatewayCommands.writeRegister(reg, value),
                GatewayCommands.REPLY_WRITE, -1, -1, REPLY_MS);
        // Only a missing reply counts as failure; its content is not checked.
        if (r == null) {
            throw new IOException("La passerelle n'a pas confirmé l'écriture du registre 0x"
                    + Integer.toHexString(reg) + ".");
        }
    }

    /** Écrit le cycle puis le relit pour vérifier qu'il a bien été pris en compte. */
    private void writeDyn(BluetoothLink link, RadioConfig c) throws IOException {
        byte[] r = link.exchange(GatewayCommands.writeDyn(c),
                GatewayCommands.REPLY_DYN, -1, -1, REPLY_MS);
        // An acknowledged write is not enough: the cycle is reread and compared with sameDyn, and
        // a mismatch throws.
        if (r == null) {
            throw new IOException("La passerelle n'a pas confirmé le nouveau cycle.");
        }
        byte[] dyn = readReg(link, 1, 2, 6);
        RadioConfig back = new RadioConfig();
        back.readDyn(dyn, 4);
        if (!back.sameDyn(c)) {
            throw new IOException("Relecture différente de ce qui a été écrit : "
                    + "le cycle n'a pas été pris en compte.");
        }
        // The cache is updated from the same reread bytes, so maintain's comparison sees the new
        // cycle without another full read.
        if (read != null) read.readDyn(dyn, 4);
        hub.log("radio", "cycle appliqué : sauts " + c.hops + ", rythme ÷" + c.dutyDiv);
    }

    // --- actions -----------------------------------------------------------

    /** Lecture manuelle. */
    String readNow() {
        String e = begin("Lecture de la passerelle…");
        // A non-null value means nothing started; a null means the outcome will appear later in
        // info or error.
        if (e != null) return e;
        async("lecture", new Job() { public void run() throws IOException {
            doRead();
            info = "Configuration lue.";
        } });
        return null;
    }

    /** Enregistre les valeurs de fonctionnement normales et les applique. */
    String setNormal(final int hops, final int dutyDiv, final int phaseIn) {
        RadioConfig c = new RadioConfig();
        c.hops = hops;
        c.dutyDiv = dutyDiv;
        c.phaseIn = phaseIn;
        // Validated before claiming busy, so bad input returns without touching any state.
        String err = c.validate();
        if (err != null) return err;
        String e = begin("Application du nouveau rythme…");
        if (e != null) return e;
        final RadioConfig target = c;
        async("rythme", new Job() { public void run() throws IOException {
            requireGateway();
            BluetoothLink link = link();
            // Starting from a copy of the read configuration keeps every field other than hops,
            // divider and phase as the module reported them.
            RadioConfig to = read.copy();
            to.hops = target.hops;
            // Si une fenêtre d'installation est en cours, on n'applique PAS le
            // rythme normal : c'est la fin de la fenêtre qui le rétablira.
            to.dutyDiv = installUntil() > System.currentTimeMillis()
                    ? 5 : target.dutyDiv;
            to.phaseIn = target.phaseIn;
            writeDyn(link, to);
            // Saved only after writeDyn has verified the write, and the target divider is stored
            // even when ÷5 was written, so the end of the window restores it.
            prefs.edit().putBoolean("radioNormalSet", true)
                    .putInt("radioHops", target.hops)
                    .putInt("radioDiv", target.dutyDiv)
                    .putInt("radioIn", target.phaseIn).apply();
            info = "Rythme appliqué : " + target.hops + " sauts, "
                    + RadioConfig.modeLabel(target.dutyDiv)
                    + ". Il sera réappliqué à chaque connexion.";
        } });
        return null;
    }

    /** Passe en rythme installation pour une durée donnée. */
    String startInstall(final int minutes) {
        // Accepts 5 to 480 minutes, that is up to eight hours.
        if (minutes < 5 || minutes > 480) return "Durée non permise.";
        String e = begin("Passage en mode installation…");
        if (e != null) return e;
        async("installation", new Job() { public void run() throws IOException {
            requireGateway();
            BluetoothLink link = link();
            RadioConfig n = normal();
            if (n == null) {
                // Aucun rythme enregistré : on retient tout ce qui a été lu,
                // sauts compris, pourvu que ce ne soit pas déjà le rythme
                // d'installation.
                n = read.copy();
                // The read values are only adopted as normal when their divider is a known one
                // other than 5; otherwise the window's end would have no economical rhythm to
                // return to.
                if (!RadioConfig.contains(RadioConfig.DUTY_DIVS, n.dutyDiv)
                        || n.dutyDiv == 5) {
                    throw new IOException("Réglez d'abord un rythme normal (économique) avant de passer en mode installation.");
                }
                prefs.edit().putBoolean("radioNormalSet", true)
                        .putInt("radioHops", n.hops)
                        .putInt("radioDiv", n.dutyDiv)
                        .putInt("radioIn", n.phaseIn).apply();
            }
            RadioConfig to = read.copy();
            to.hops = n.hops;
            to.phaseIn = n.phaseIn;
            to.dutyDiv = 5;
            writeDyn(link, to);
            // minutes × 60_000L is computed as a long: 30 minutes puts the deadline 1800000 ms
            // ahead. It is written only once the ÷5 cycle has been verified.
            prefs.edit().putLong("radioInstallUntil",
                    System.currentTimeMillis() + minutes * 60_000L).apply();
            info = "Mode installation actif pendant " + minutes + " min, puis "
                    + "retour automatique au rythme normal.";
        } });
        return null;
    }

    /** Termine tout de suite la fenêtre d'installation. */
    String endInstall() {
        String e = begin("Retour au rythme normal…");
        if (e != null) return e;
        async("fin-installation", new Job() { public void run() throws IOException {
            requireGateway();
            // The window is cleared before the saved rhythm is checked, so without one the
            // deadline disappears, nothing is written and the job reports an error.
            prefs.edit().remove("radioInstallUntil").apply();
            RadioConfig n = normal();
            if (n == null) throw new IOException("Aucun rythme normal enregistré.");
            RadioConfig to = read.copy();
            to.hops = n.hops;
            to.phaseIn = n.phaseIn;
            to.dutyDiv = n.dutyDiv;
            writeDyn(link(), to);
            info = "Retour au rythme normal : " + RadioConfig.modeLabel(n.dutyDiv) + ".";
        } });
        return null;
    }

    /**
     * 1) Termine une fenêtre d'installation échue, 2) remet le rythme enregistré
     * si la passerelle en a un autre. On n'écrit que si quelque chose diffère.
     */
    void maintain(boolean manual) {
        // Returns silently in demo mode or while another action runs.
        if (hub.isDemo() || busy) return;
        long now = System.currentTimeMillis();
        // An expired deadline is removed first so that wanted() below yields the normal values.
        if (installUntil() != 0 && installUntil() <= now) {
            prefs.edit().remove("radioInstallUntil").apply();
        }
        // With no saved rhythm, a manual call only performs a diagnostic read and an automatic
        // call does nothing.
        if (normal() == null) {
            if (manual) {
                String e = begin("Lecture de la passerelle…");
                if (e == null) async("diagnostic", new Job() {
                    public void run() throws IOException { doRead(); }
                });
            }
            return;
        }
        final RadioConfig want = wanted(now);
        if (want == null) return;
        // Automatic calls skip the Bluetooth round trip when the cached read already matches;
        // manual calls and a missing cache always go on to a fresh read.
        if (!manual && read != null && read.hops == want.hops
                && read.dutyDiv == want.dutyDiv && read.phaseIn == want.phaseIn) return;
        // A refused begin is ignored here, since this path has no caller waiting for a message.
        if (begin("Mise en place du réglage enregistré…") != null) return;
        async("maintien", new Job() { public void run() throws IOException {
            BluetoothLink link = link();
            // A forced doRead rather than requireGateway, so the comparison below uses the
            // module's current values.
            doRead();
            // A non-gateway module ends the job quietly, with no error and no write.
            if (nodeType != 0) return;   // par prudence
            RadioConfig live = read;
            if (live.hops == want.hops && live.dutyDiv == want.dutyDiv
                    && live.phaseIn == want.phaseIn) {
                info = "Le cycle de la passerelle est déjà celui qui est enregistré.";
                return;
            }
            RadioConfig to = live.copy();
            to.hops = want.hops;
            to.dutyDiv = want.dutyDiv;
            to.phaseIn = want.phaseIn;
            writeDyn(link, to);
            info = "Réglage enregistré réappliqué à la passerelle.";
        } });
    }

    // --- canal radio --------------------------------------------------------

    /**
     * Change le canal radio (combo 0 à 15, affiché 1 à 16). Les registres sont
     * écrits, enregistrés, le module redémarre, puis on relit pour confirmer et
     * on réapplique le cycle voulu. Le canal précédent est gardé pour un retour
     * manuel si les capteurs ne retrouvent pas la passerelle.
     */
    String setChannel(final int combo) {
        // Valid combos run from 0 to COMBO_COUNT − 1 and are shown to the user as combo + 1.
        if (combo < 0 || combo >= RadioConfig.COMBO_COUNT) return "Canal hors de la plage 1 à 16.";
        String e = begin("Changement de canal…");
        if (e != null) return e;
        async("canal", new Job() { public void run() throws IOException {
            requireGateway();
            // The raw values just confirmed by requireGateway are saved before anything changes,
            // replacing any earlier backup.
            prefs.edit().putInt("radioBackNwk", rawNwk)
                    .putInt("radioBackCh", rawCh)
                    .putLong("radioBackAt", System.currentTimeMillis()).apply();
            changeChannel(RadioConfig.nwkOf(combo), RadioConfig.channelOf(combo));
            info = "Canal " + (combo + 1) + " appliqué et enregistré. Les capteurs "
                    + "doivent être sur le même canal pour être entendus.";
        } });
        return null;
    }

    /** Ré-applique le canal précédent, pour le cas où la passerelle ne revient pas. */
    String revertChannel() {
        // Only the key's presence is checked here; -1 values are rejected inside the job.
        if (!prefs.contains("radioBackNwk")) return "Aucun canal précédent à rétablir.";
        String e = begin("Retour au canal précédent…");
        if (e != null) return e;
        async("canal-retour", new Job() { public void run() throws IOException {
            requireGateway();
            int n = prefs.getInt("radioBackNwk", -1);
            int c = prefs.getInt("radioBackCh", -1);
            if (n < 0 || c < 0) throw new IOException("Canal précédent inconnu.");
            changeChannel(n, c);
            // The backup is dropped only after changeChannel has verified the restored values.
            prefs.edit().remove("radioBackNwk").remove("radioBackCh")
                    .remove("radioBackAt").apply();
            info = "Canal précédent rétabli.";
        } });
        return null;
    }

    /**
     * Order matters: write the changed registers, save them with the 4000 ms timeout, reset,
     * pause, force a reread, check node type and raw values, then reapply the wanted cycle.
     */
    private void changeChannel(int nwk, int ch) throws IOException {
        BluetoothLink link = link();
        step = "Écriture du canal…";
        hub.changed();
        // Compared with the last read, so unchanged registers are skipped, while the save and
        // reset still run even when both match.
        if (rawNwk != nwk) writeReg(link, 3, nwk);
        if (rawCh != ch) writeReg(link, 4, ch);
        step = "Enregistrement dans la passerelle…";
        hub.changed();
        byte[] r = link.exchange(GatewayCommands.saveToEeprom(),
                GatewayCommands.REPLY_TRANSFER, -1, -1, 4000);
        if (r == null) {
            throw new IOException("La passerelle n'a pas confirmé l'enregistrement du canal.");
        }
        step = "Redémarrage de la passerelle…";
        hub.changed();
        // Sans confirmation du redémarrage, on relit quand même.
        if (link.exchange(GatewayCommands.reset(),
                GatewayCommands.REPLY_RESET, -1, -1, 4000) == null) {
            hub.log("radio", "Pas de confirmation du redémarrage : relecture quand même.");
        }
        // A fixed pause gives the module time to restart; an interrupt is recorded again and the
        // check goes on.
        try { Thread.sleep(2500); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }

        step = "Vérification…";
        hub.changed();
        // Clearing the cache means a failed verification read shows no stale configuration and
        // forces the next requireGateway to read again.
        read = null;
        doRead();
        if (nodeType != 0) {
            throw new IOException("Après le changement, le module ne se présente plus comme une passerelle (type " + nodeType + ").");
        }
        // The backup stays in prefs here, so revertChannel can still restore the previous pair.
        if (rawNwk != nwk || rawCh != ch) {
            throw new IOException("Après le changement, la passerelle indique réseau "
                    + rawNwk + " / canal radio " + rawCh + " au lieu de " + nwk + " / " + ch
                    + ". Utilisez « Revenir au canal précédent »."); 
        }
        // Réapplique le cycle voulu après le redémarrage.
        RadioConfig want = wanted(System.currentTimeMillis());
        // Without a saved rhythm the cycle is left as the module reports it.
        if (want != null) {
            RadioConfig to = read.copy();
            to.hops = want.hops;
            to.dutyDiv = want.dutyDiv;
            to.phaseIn = want.phaseIn;
            writeDyn(link, to);
        }
    }

    // --- sérialisation -----------------------------------------------------

    JSONObject json() throws JSONException {
        // Snapshot for display; the read, normal, installUntil and backup objects appear only when
        // present, and since fields are read one by one, a running job may mix old and new values.
        JSONObject o = new JSONObject();
        long now = System.currentTimeMillis();
        o.put("busy", busy);
        o.put("step", step);
        o.put("error", error);
        o.put("info", info);
        BluetoothLink l = hub.currentLink();
        o.put("connected", l != null && l.isConnected());

        RadioConfig r = read;
        if (r != null) {
            JSONObject c = new JSONObject();
            c.put("nwk", rawNwk);
            c.put("channel", rawCh);
            c.put("combo", r.combo);
            c.put("hops", r.hops);
            c.put("dutyDiv", r.dutyDiv);
            c.put("phaseIn", r.phaseIn);
            c.put("nodeType", nodeType);
            c.put("sniff", sniffFlags);
            c.put("notif", notifFlags);
            c.put("cycleMs", r.cycleMs());
            c.put("active", r.activePercent());
            String mode = RadioConfig.modeLabel(r.dutyDiv);
            // modeLabel can return null for a divider it does not know; that case is sent as JSON
            // null.
            c.put("mode", mode == null ? JSONObject.NULL : mode);
            c.put("readAt", readAt);
            o.put("read", c);
        }
        RadioConfig n = normal();
        if (n != null) {
            JSONObject c = new JSONObject();
            c.put("hops", n.hops);
            c.put("dutyDiv", n.dutyDiv);
            c.put("phaseIn", n.phaseIn);
            c.put("cycleMs", n.cycleMs());
            c.put("active", n.activePercent());
            o.put("normal", c);
        }
        // An expired deadline still in prefs is not reported.
        if (installUntil() > now) o.put("installUntil", installUntil());
        if (prefs.contains("radioBackNwk")) {
            JSONObject b = new JSONObject();
            int backNwk = prefs.getInt("radioBackNwk", -1);
            int backCh = prefs.getInt("radioBackCh", -1);
            b.put("nwk", backNwk);
            b.put("channel", backCh);
            // The combo is recomputed from the saved raw pair so the backup can be shown on the
            // same 1 to 16 scale.
            b.put("combo", RadioConfig.comboOf(backNwk, backCh));
            b.put("at", prefs.getLong("radioBackAt", 0));
            o.put("backup", b);
        }
        return o;
    }
}
