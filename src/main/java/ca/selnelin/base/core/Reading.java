package ca.selnelin.base.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Une mesure décodée d'un capteur, avec son heure et son type. */
public final class Reading {
    public long ts;            // epoch ms
    public int typeId;
    public final Map<String, Double> ext = new LinkedHashMap<>();  // valeurs décodées, par nom
    public boolean supported = true;   // typeId reconnu ? false -> brut seulement
    public Double data1;
    public Double data2;
    public byte[] raw;         // payload brut
    public int phase;
    public Double temperature; // °C ou null
    public Double volts;       // pile, s'il est connu
    public Integer power;      // état de charge, s'il est connu
    public int errorCode = -1; // -1 = valeur OK ; sinon code d'erreur du capteur
    public int baseRssi;       // RSSI vu par la passerelle
    public int replyType;
    public int mac;
    public int nodeRssi = -1;  // RSSI du capteur, 0-255 (255 = inconnu)

    /** Niveau de la pile : le % natif s'il est connu, sinon estimé depuis les volts (3.3 V = 0 %). */
    public Integer batteryPercent() {
        if (power != null) return Math.max(0, Math.min(100, power));
        if (volts == null) return null;
        // The scale is 83.333 % per volt above 3.3 V, so 3.9 V gives 50 % and 4.5 V or more gives
        // 100 %. The result is clamped to 0 to 100, like the native value.
        return (int) Math.max(0, Math.min(100, Math.round((volts - 3.3) * 83.333)));
    }

    /** Nombre de ports de pression connus (0 = capteur non barométrique). */
    public int portCount() {
        // The highest pressure key present decides the count, whether or not the lower keys exist.
        if (ext.containsKey("PRESSURE3")) return 3;
        if (ext.containsKey("PRESSURE2")) return 2;
        return ext.containsKey("PRESSURE") ? 1 : 0;
    }

    /** Qualité du lien du capteur, en %, ou -1. */
    public int signalPercent() {
        // 255 vaut "inconnu", 0 n'est pas une valeur exploitable
        if (nodeRssi <= 0 || nodeRssi >= 255) return -1;
        // A value of 120 maps to 100 % and higher values are capped. For example, 60 gives 50 %.
        return Math.min(100, (int) Math.round(nodeRssi * 100.0 / 120.0));
    }

    /** 0-4 barres selon la qualité du lien (0 = inconnu). */
    public int signalBars() {
        int p = signalPercent();
        // An unknown signal gives 0 bars. Any known signal gives at least 1 bar, even at 1 %.
        if (p < 0) return 0;
        if (p >= 75) return 4;
        if (p >= 50) return 3;
        if (p >= 25) return 2;
        return 1;
    }
}
