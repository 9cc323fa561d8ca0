package ca.selnelin.base.core;

/** Réglages radio de la passerelle. Pur Java. */
public final class RadioConfig {
    public static final int COMBO_COUNT = 16;
    public static final int SLOT_MS = 10;
    public static final int[] HOPS = {2, 3, 4, 5, 8, 10, 15, 20, 25, 31};
    public static final int[] DUTY_DIVS = {5, 10, 20, 40, 80, 160};
    public static final int[] BCAST_IN = {1, 2, 3};

    /** Nom convivial d'un rythme (diviseur), s'il correspond à un mode proposé. */
    public static String modeLabel(int divisor) {
        // The first matching mode wins. Divisors 80 and 160 pass validate() but have no mode, so
        // they return null.
        for (Mode m : MODES) if (m.dutyDiv == divisor) return m.label;
        return null;
    }

    public static final class Mode {
        public final String key, label, help;
        public final int dutyDiv;
        Mode(String key, String label, int dutyDiv, String help) {
            this.key = key; this.label = label; this.dutyDiv = dutyDiv; this.help = help;
        }
    }

    /** Modes proposés, chacun avec son rythme. */
    public static final Mode[] MODES = {
            new Mode("sleep", "Ultra économique", 40,
                    "Le moins de radio possible : piles du réseau ménagées, mesures plus espacées."),
            new Mode("eco", "Économique", 20,
                    "Réglage normal pour la saison, recommandé."),
            new Mode("fast", "Rapide", 10,
                    "Mesures plus fréquentes, un peu plus de consommation."),
            new Mode("install", "Installation", 5,
                    "Le plus rapide : pour poser et vérifier les capteurs en forêt. À remettre en économique ensuite.")
    };

    /** Combo canal 1-16 : nwk = combo % 8 (0-7), canal RF = combo % 6 (0-5). */
    public int combo = 0;
    public int phaseOut = 1;
    public int phaseIn = 1;
    public int hops = 8;
    /** Taille de la 5e phase : 0 = égale au nombre de sauts. */
    public int reduxSeq = 1;
    public boolean reduxEnable = false;
    /** Rythme : 1 slot actif toutes N slots (N = 5/10/20/40/80/160 -> pct = 100/N). */
    public int dutyDiv = 20;

    public int nwk() { return nwkOf(combo); }
    public int channel() { return channelOf(combo); }
    public static int nwkOf(int combo) { return combo % 8; }
    /**
     * With only 16 combos, some network/RF pairs never occur. For example, combo 8 gives network 0
     * and RF channel 2, while network 1 with RF channel 0 has no combo.
     */
    public static int channelOf(int combo) { return combo % 6; }
    public static int comboOf(int nwk, int channel) {
        // Returns the lowest combo that matches both values, or -1 when no combo from 0 to 15
        // produces that pair.
        for (int c = 0; c < COMBO_COUNT; c++) if (nwkOf(c) == nwk && channelOf(c) == channel) return c;
        return -1;
    }
    public static boolean contains(int[] values, int v) {
        for (int x : values) if (x == v) return true;
        return false;
    }

    /** Les 6 valeurs dynamiques, sans le canal. */
    public byte[] dynBytes() {
        // Each value is cut to its low 8 bits. readDyn reads them back as unsigned, so only values
        // from 0 to 255 survive the round trip. The order here must match readDyn.
        return new byte[]{(byte) phaseOut, (byte) phaseIn, (byte) hops, (byte) reduxSeq,
                (byte) (reduxEnable ? 1 : 0), (byte) dutyDiv};
    }

    /** Lit les 6 valeurs dynamiques ; false si incomplet. */
    public boolean readDyn(byte[] data, int offset) {
        // When the data is short, it returns false before touching any field, so the config keeps
        // its previous values.
        if (data == null || data.length < offset + 6) return false;
        phaseOut = data[offset] & 0xFF;
        phaseIn = data[offset + 1] & 0xFF;
        hops = data[offset + 2] & 0xFF;
        reduxSeq = data[offset + 3] & 0xFF;
        reduxEnable = data[offset + 4] != 0;
        dutyDiv = data[offset + 5] & 0xFF;
        return true;
    }

    public RadioConfig copy() {
        RadioConfig c = new RadioConfig();
        // Copies every field, including combo. A new field must be added here as well as to
        // sameDyn and dynBytes when it applies.
        c.combo = combo; c.phaseOut = phaseOut; c.phaseIn = phaseIn; c.hops = hops;
        c.reduxSeq = reduxSeq; c.reduxEnable = reduxEnable; c.dutyDiv = dutyDiv;
        return c;
    }

    /** Comparaison des 6 valeurs dynamiques seules (le canal compare à part). */
    public boolean sameDyn(RadioConfig o) {
        return phaseOut == o.phaseOut && phaseIn == o.phaseIn && hops == o.hops
                && reduxSeq == o.reduxSeq && reduxEnable == o.reduxEnable && dutyDiv == o.dutyDiv;
    }

    public long cycleMs() {
        // A reduxSeq of 0 means the fifth phase is as long as hops. It only counts when
        // reduxEnable is set.
        int redux = reduxEnable ? (reduxSeq == 0 ? hops : reduxSeq) : 0;
        // Example: with 8 hops, 1 in, 1 out, redux off and a rhythm of 20, the cycle is
        // (8*2+0)*20*10 = 3200 ms. With redux on and reduxSeq 0, it becomes (16+8)*20*10 = 4800
        // ms.
        return (long) (hops * (phaseIn + phaseOut) + redux) * dutyDiv * SLOT_MS;
    }

    /** Part de slots écoutés, en pourcent (plus c'est haut, plus le réseau consomme). */
    public double activePercent() {
        // Example: a rhythm of 20 gives 5 %. The check against 0 avoids a division by zero and
        // returns 0.
        return dutyDiv > 0 ? 100.0 / dutyDiv : 0.0;
    }

    /** null si utilisable, sinon le motif du refus. */
    public String validate() {
        // combo is stored from 0 to 15, while the message shows the user's range of 1 to 16.
        if (combo < 0 || combo >= COMBO_COUNT) return "Canal hors de la plage 1 à 16.";
        if (!contains(HOPS, hops)) return "Nombre de sauts non permis (" + hops + ").";
        if (!contains(DUTY_DIVS, dutyDiv)) return "Rythme non permis (" + dutyDiv + ").";
        if (!contains(BCAST_IN, phaseIn)) return "Nombre de diffusions entrantes non permis (" + phaseIn + ").";
        // Only a value of 1 is accepted for phaseOut.
        if (phaseOut != 1) return "Réglage de sortie non permis.";
        return null;
    }
}
