/*
 * Generates framed node packets for a fixed set of five fake sensors so the rest of the program
 * can run without radios. Each call to next() takes the next sensor in round-robin order, derives
 * slowly varying values from the simulated elapsed time, and builds the type's DATA bytes through
 * PacketBuilder before framing them with NodePacket. The seeded Random makes the noise repeatable
 * for a given seed and sequence of calls. The counters next and phaseNo persist between calls.
 */
package ca.selnelin.base.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Simulateur de paquets pour développer et démontrer sans matériel Smartrek
 * à portée.
 */
public final class Simulator {

    /** Capteur simulé, avec sa calibration pour que le décodage boucle bien. */
    public static final class Sim {
        public final int mac;
        public final int typeId;
        public final String name;
        public final Calibration cal;
        /**
         * Offset added to each sine's argument so sensors do not move in step; it also lowers the
         * simulated voltage by phase × 0.01.
         */
        final double phase;

        Sim(int mac, int typeId, String name, Calibration cal, double phase) {
            this.mac = mac;
            this.typeId = typeId;
            this.name = name;
            this.cal = cal;
            this.phase = phase;
        }
    }

    /**
     * Order here is the polling order of next(); index 0 is sent first.
     */
    private final List<Sim> sims = new ArrayList<Sim>();
    private final Random rnd;
    private int next = 0;
    private int phaseNo = 0;

    public Simulator(long seed) {
        rnd = new Random(seed);
        sims.add(new Sim(NodePacket.parseMac("0.1.40.40"), 0, "Vide ligne 1", new Calibration(), 0.0));
        sims.add(new Sim(NodePacket.parseMac("0.1.40.41"), 0, "Vide ligne 2", new Calibration(), 1.3));
        sims.add(new Sim(NodePacket.parseMac("0.1.40.42"), 0, "Vide pompe", new Calibration(), 2.1));
        // The pool sensor's decoded level uses emptyLevel 96, and the level decoder copies
        // levelRange 80 into data2.
        Calibration bassin = new Calibration();
        bassin.emptyLevel = 96.0;
        bassin.levelRange = 80.0;
        sims.add(new Sim(NodePacket.parseMac("0.1.50.10"), 1, "Bassin d'eau", bassin, 0.4));
        sims.add(new Sim(NodePacket.parseMac("0.1.60.5"), 22, "Température cabane", new Calibration(), 3.0));
    }

    public List<Sim> sensors() {
        // Returns the list next() cycles through, not a copy.
        return sims;
    }

    /** Produit le prochain paquet complet, cadré comme en vrai. elapsedMs pilote le temps simulé de l'oscillateur. */
    public byte[] next(long elapsedMs) {
        Sim s = sims.get(next);
        next = (next + 1) % sims.size();
        // A four-bit counter wrapping 15 to 0.
        phaseNo = (phaseNo + 1) & 0x0F;
        // 7 200 000 ms gives t = 2 hours.
        double t = elapsedMs / 3_600_000.0; // heures simulées
        double osc = Math.sin(0.9 * t + s.phase);
        // Uniform in 85..119.
        int baseRssi = 85 + rnd.nextInt(35);
        // Falls by 0.012 V per simulated day and resets every 30 days, e.g. t = 48 gives 4.30 -
        // 0.024 - phase × 0.01.
        double volts = 4.30 - (t / 24.0 % 30.0) * 0.012 - s.phase * 0.01;
        byte[] data;
        switch (s.typeId) {
            case 0: {
                // Oscillates around 22.5 by ±4.5, with up to ±0.3 of noise.
                double p1 = 22.5 + osc * 4.5 + (rnd.nextDouble() - 0.5) * 0.6;
                double temp = 1.5 + Math.sin(t / 3.8 + s.phase) * 4.0;
                // Only the first vacuum sensor sends a second port.
                Double port2 = (s.mac == NodePacket.parseMac("0.1.40.40")) ? (p1 - 0.8) : null;
                data = PacketBuilder.vacuum(baseRssi, p1, temp, volts, port2, null);
                break;
            }
            case 1: {
                double height = 48.0 + Math.sin(t / 2.2 + s.phase) * 26.0;
                // Inverts the level decoder's code-2 factor -19.5/156 = -0.125, e.g. height 48
                // gives (96 - 48) / 0.125 = 384, which decodes back to 48.
                int can = (int) Math.round((s.cal.emptyLevel - height) / 0.125);
                data = PacketBuilder.level(baseRssi, 2, can, 0, volts);
                break;
            }
            default: {
                // Reached only by the type-22 thermometer in the list, varying between -1 and 5
                // °C.
                double temp = 2.0 + Math.sin(t / 5.0 + s.phase) * 3.0;
                data = PacketBuilder.thermometer(baseRssi, volts, 0, temp);
                break;
            }
        }
        // Framed with the wrapped phase counter and a random value in 90..119.
        return NodePacket.build(phaseNo, 90 + rnd.nextInt(30), NodePacket.REPLY_MEASURE, s.mac, data);
    }
}
