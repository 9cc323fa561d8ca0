/*
 * Describes the Smartrek sensor types and turns the DATA bytes of a node packet into a Reading. A
 * fixed table holds one SensorKind per type id, and of() looks entries up by position. decode()
 * fills the fields common to every packet, then hands the bytes to a per-type decoder chosen by
 * id. Each decoder first checks a minimum byte length, then reads bit fields through Bits and
 * scales them with round(). Each decoder also copies its values into r.ext under upper-case keys
 * and may apply offsets from the Calibration.
 */
package ca.selnelin.base.core;

import java.util.Map;

/**
 * Modèles de capteurs Smartrek et décodage de leurs données brutes (champs
 * DATA). Le décodeur d'un type renvoie null quand les octets fournis sont
 * trop courts ; les champs absents du paquet restent à null dans le Reading.
 */
public final class SensorKind {

    public final int id;
    public final String vendor = VENDOR_SMARTREK;
    public final String labelFr;
    public final String portalName;
    /**
     * Free text with no check; SensorLabel rejects codes whose category equals "gateway" exactly.
     */
    public final String category; // vacuum, level, relay, repeater, flow, temperature, gateway, other

    private SensorKind(int id, String labelFr, String portalName, String category) {
        this.id = id;
        this.labelFr = labelFr;
        this.portalName = portalName;
        this.category = category;
    }

    public static final String VENDOR_SMARTREK = "Smartrek";

    /**
     * Short factory used only to keep the table rows below compact.
     */
    private static SensorKind k(int id, String labelFr, String portalName, String category) {
        return new SensorKind(id, labelFr, portalName, category);
    }

    /** Table des types, indexée par id (0..46). */
    private static final SensorKind[] ALL = {
        k(0, "Capteur vide Smartrek", "Vacuum / Pressure", "vacuum"),
        k(1, "Niveau de bassin", "Level", "level"),
        k(2, "Relais", "Remote controls (Relay)", "relay"),
        k(3, "Passerelle maître", "Gateway", "gateway"),
        k(4, "Passerelle esclave", "Gateway", "gateway"),
        k(5, "Passerelle", "Gateway", "gateway"),
        k(6, "Passerelle courte", "Gateway", "gateway"),
        k(7, "Tablette", "Handheld", "gateway"),
        k(8, "Caméra", "Camera", "other"),
        k(9, "Routeur", "Router", "repeater"),
        k(10, "Répéteur", "Repeater", "repeater"),
        k(11, "Moniteur haute tension", "HV monitor", "other"),
        k(12, "Humidité du sol", "Ground humidity", "other"),
        k(13, "Osmose inverse", "Reverse osmosis", "other"),
        k(14, "Pression étendue", "Pressure (extended)", "vacuum"),
        k(15, "Niveau Hawk", "Level (Hawk)", "level"),
        k(16, "Note de carte", "Map note", "other"),
        k(17, "Tensiomètre", "Tensiometer", "other"),
        k(18, "Réfractomètre", "Refractometer", "other"),
        k(19, "Pression Anfield", "Pressure (Anfield)", "vacuum"),
        k(20, "Piézomètre", "Piezometer", "level"),
        k(21, "Débitmètre", "Flowmeter", "flow"),
        k(22, "Thermomètre RTD", "Thermometer (RTD)", "temperature"),
        k(23, "Thermomètre 2 fils", "Thermometer (2W)", "temperature"),
        k(24, "Contact NO/NF", "NO/NC contact", "other"),
        k(25, "Watermark", "Watermark", "other"),
        k(26, "Hygromètre 5TM", "Hygrometer 5TM", "other"),
        k(27, "Conductivité", "Conductivity", "other"),
        k(28, "Tensiomètre MPS6", "Tensiometer MPS6", "other"),
        k(29, "pH", "pH", "other"),
        k(30, "Redox", "Redox potential", "other"),
        k(31, "Oxygène dissous", "Dissolved oxygen", "other"),
        k(32, "4-20 mA émetteur", "4-20 mA transmitter", "other"),
        k(33, "4-20 mA récepteur", "4-20 mA receiver", "other"),
        k(34, "Qualité de l'air", "Air quality", "other"),
        k(35, "Démo MV", "Demo MV", "other"),
        k(36, "Jauge de contrainte", "Strain gauge", "other"),
        k(37, "CO2", "CO2", "other"),
        k(38, "Niveau APG", "Level (APG)", "level"),
        k(39, "Pression négative et positive", "Pressure (neg and pos)", "vacuum"),
        k(40, "Pression simple", "Pressure (simple)", "vacuum"),
        k(41, "Capteur de moteur", "Motor sensor", "other"),
        k(42, "Double débitmètre", "Dual flowmeter", "flow"),
        k(43, "Qualité de l'air 2", "Air quality 2", "other"),
        k(44, "Passerelle intelligente", "Gateway", "gateway"),
        k(45, "Répéteur solaire", "Repeater (solar)", "repeater"),
        k(46, "Débitmètre totalisateur", "Flowmeter (totalizer)", "flow")
    };

    /**
     * Any id outside 0..46, negative ones included, gives null rather than an exception. This
     * works only because each table row sits at the index equal to its id, so a new type must be
     * appended with the next id.
     */
    public static SensorKind of(int id) {
        return (id >= 0 && id < ALL.length) ? ALL[id] : null;
    }

    /**
     * Returns a copy of the array, so callers cannot reorder or replace entries in the table that
     * of() indexes.
     */
    public static SensorKind[] all() {
        return ALL.clone();
    }

    /** Types dont les données sont décodées. */
    public static final int[] decodable = { 0, 1, 2, 10, 15, 22, 45 };

    /**
     * Linear scan of decodable, which must list exactly the ids that have a case in decode's
     * switch.
     */
    public boolean isDecodable() {
        for (int d : decodable) if (d == id) return true;
        return false;
    }

    /**
     * Décode mac/phase/baseRssi/data d'un paquet nœud en Reading. Renvoie null
     * si le paquet est trop court pour être lu. Les types non décodés donnent
     * un Reading marqué non supporté.
     */
    public Reading decode(NodePacket p, Calibration cal, long ts) {
        // Fields filled here are set for every type, including unsupported ones, before any length
        // check.
        Reading r = new Reading();
        r.mac = p.mac;
        r.typeId = id;
        r.ts = ts;
        r.phase = p.phase;
        r.baseRssi = p.baseRssi;
        r.replyType = p.replyType;
        r.raw = p.data;
        byte[] d = p.data;
        // The first byte is the node's own RSSI, read for every type, so even an unsupported
        // reading carries "RSSI" when it has at least one byte.
        if (d.length >= 1) {
            r.nodeRssi = (int) Bits.unsigned(d, 0, 8);
            r.ext.put("RSSI", (double) r.nodeRssi);
        }
        switch (id) {
            case 0:  return vacuum(r, d, cal);
            case 1:  return level(r, d, cal, true);
            case 15: return level(r, d, cal, false);
            case 2:  return relay(r, d);
            case 10: return repeater(r, d);
            case 45: return solarRepeater(r, d, cal);
            case 22: return thermometer(r, d, cal);
            // Unknown types still yield a Reading marked unsupported, unless the payload is empty,
            // which gives null.
            default:
                r.supported = false;
                return d.length < 1 ? null : r;
        }
    }

    /**
     * Scales, rounds to a long and divides back, e.g. v = 22.456 and decimals = 2 gives 2245.6,
     * then 2246, then 22.46.
     */
    private static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    /** Valeur sentinelle d'un port de pression absent (320,00). */
    private static boolean absentPort(double psi) {
        // Tolerance of 0.1 around 320.0, so a raw field of 32000 times 0.01 counts as absent.
        return Math.abs(psi - 320.0) < 0.1;
    }

    private static Reading vacuum(Reading r, byte[] d, Calibration cal) {
        // Six bytes are needed for RSSI, port 1, temperature and voltage; ports 2 and 3 are
        // optional trailing fields.
        if (d.length < 6) return null;
        double[] psi = new double[3];
        // Port 1 is always reported; ports 2 and 3 only when their bytes are present and not the
        // sentinel.
        boolean[] port = { true, false, false };
        // Signed hundredths, so a raw value of 2250 gives 22.50 and -150 gives -1.50.
        psi[0] = Bits.signed(d, 8, 16) * 0.01;
        r.temperature = round(Bits.signed(d, 24, 16) * 0.01, 2);
        // Unsigned units of 0.05 V, e.g. 84 gives 4.20 V.
        r.volts = round(Bits.unsigned(d, 40, 8) * 0.05, 2);
        if (Bits.fits(d, 48, 16)) {
            psi[1] = Bits.signed(d, 48, 16) * 0.01;
            port[1] = !absentPort(psi[1]); // sentinelle 320,00 = capteur absent
        }
        if (Bits.fits(d, 64, 16)) {
            psi[2] = Bits.signed(d, 64, 16) * 0.01;
            port[2] = !absentPort(psi[2]);
        }
        // Zéro de calibration appliqué à la valeur décodée de chaque port.
        for (int i = 0; i < 3; i++) if (port[i])
            r.ext.put(i == 0 ? "PRESSURE" : "PRESSURE" + (i + 1),
                      round(psi[i] + cal.pressureZero[i], 2));
        r.ext.put("TEMPERATURE", r.temperature);
        r.ext.put("VOLTAGE", r.volts);
        // data1 is port 1 after its calibration zero is added, not the raw value in psi[0].
        r.data1 = r.ext.get("PRESSURE");
        r.data2 = r.temperature;
        return r;
    }

    /** Facteur de conversion CAN -> niveau selon le code de capteur (NaN = non supporté). */
    private static double levelFactor(int sensorCode) {
        // Codes 1 to 3 give roughly -0.0492, -0.125 and -0.3937 per count; any other code gives
        // NaN, and level() then marks the reading unsupported.
        switch (sensorCode) {
            case 1: return -2.5 / 50.8;
            case 2: return -19.5 / 156.0;
            case 3: return -120.0 / 304.8;
            default: return Double.NaN;
        }
    }

    private static Reading level(Reading r, byte[] d, Calibration cal, boolean fromTable) {
        // Five bytes cover RSSI, the 5-bit sensor code with the 11-bit count, the error code and
        // the voltage.
        if (d.length < 5) return null;
        int sensorCode = (int) Bits.unsigned(d, 8, 5);
        long can = Bits.unsigned(d, 13, 11);
        r.errorCode = (int) Bits.unsigned(d, 24, 8);
        r.volts = round(Bits.unsigned(d, 32, 8) * 0.05, 2);
        // Le niveau Hawk a un facteur fixe ; les autres le prennent du code de capteur.
        double factor = fromTable
                ? levelFactor(sensorCode)
                : -1.0 / 2.54;
        r.ext.put("SENSORCODE", (double) sensorCode);
        r.ext.put("ERRCODE", (double) r.errorCode);
        r.ext.put("VOLTAGE", r.volts);
        // Les codes 3 et 4 signalent une erreur de mesure : pas de niveau.
        boolean measureError = r.errorCode == 3 || r.errorCode == 4;
        if (!Double.isNaN(factor) && !measureError) {
            // The count is scaled and added to the calibrated empty level, e.g. code 2 with can =
            // 384 and emptyLevel 96 gives -0.125 × 384 + 96 = 48.00.
            double rawInches = factor * can + cal.emptyLevel;
            r.data1 = round(rawInches, 2);
            r.ext.put("LEVEL", r.data1);
        } else if (Double.isNaN(factor)) {
            // A measurement error alone leaves data1 and LEVEL unset but keeps supported true;
            // only an unknown sensor code clears it.
            r.supported = false;
        }
        // data2 porte la plage de calibration, si elle est réglée.
        if (cal.levelRange > 0) r.data2 = cal.levelRange;
        return r;
    }

    private static Reading relay(Reading r, byte[] d) {
        // Three bytes are required even though only the second byte's status bits are read before
        // the optional current fields.
        if (d.length < 3) return null;
        r.ext.put("CH1", (double) Bits.unsigned(d, 8, 1));
        r.ext.put("CH2", (double) Bits.unsigned(d, 9, 1));
        // Bits d'état : interrupteur mécanique, configuration forcée, contournement.
        r.ext.put("MECHSW", (double) Bits.unsigned(d, 12, 1));
        r.ext.put("FORCECFG", (double) Bits.unsigned(d, 14, 1));
        r.ext.put("BYPASS", (double) Bits.unsigned(d, 15, 1));
        // Each current is present only if its 16 bits fit; raw 1000 gives 70.71.
        if (Bits.fits(d, 16, 16)) r.ext.put("CURR1", round(Bits.unsigned(d, 16, 16) * 0.07071, 2));
        if (Bits.fits(d, 32, 16)) r.ext.put("CURR2", round(Bits.unsigned(d, 32, 16) * 0.07071, 2));
        return r;
    }

    private static Reading repeater(Reading r, byte[] d) {
        // Only RSSI and one voltage byte, e.g. 84 gives 4.20 V.
        if (d.length < 2) return null;
        r.volts = round(Bits.unsigned(d, 8, 8) * 0.05, 2);
        r.ext.put("VOLTAGE", r.volts);
        return r;
    }

    /**
     * Répéteur solaire : tension 0,01 V, état sur batterie de secours,
     * température 0,125 °C plus décalage calibré, courant de charge
     * 0,0001 A et puissance.
     */
    private static Reading solarRepeater(Reading r, byte[] d, Calibration cal) {
        // Only the 16-bit voltage is mandatory; every later field is read only if its bits fit, so
        // short packets decode partially.
        if (d.length < 3) return null;
        // Hundredths of a volt, e.g. 1325 gives 13.25 V.
        r.volts = round(Bits.unsigned(d, 8, 16) * 0.01, 2);
        r.ext.put("VOLTAGE", r.volts);
        // The fit check covers bits 24 to 28, which includes the single bit read at 28.
        if (Bits.fits(d, 24, 5)) r.ext.put("ONBACKUP", (double) Bits.unsigned(d, 28, 1));
        if (Bits.fits(d, 32, 16)) {
            // Raw -40 gives -40 × 0.125 = -5.0 °C, plus the calibration offset, rounded to three
            // decimals.
            r.temperature = round(Bits.signed(d, 32, 16) * 0.125 + cal.temperatureZero, 3);
            r.ext.put("TEMPERATURE", r.temperature);
        }
        // Raw 1234 gives 0.1234 A.
        if (Bits.fits(d, 48, 16)) r.ext.put("CHARGECURRENT", round(Bits.unsigned(d, 48, 16) * 0.0001, 4));
        if (Bits.fits(d, 64, 8)) {
            r.power = (int) Bits.unsigned(d, 64, 8);
            r.ext.put("POWER", (double) r.power);
        }
        return r;
    }

    /**
     * Thermomètre RTD : lecture signée en millièmes de °C, plus le décalage
     * de température calibré.
     */
    private static Reading thermometer(Reading r, byte[] d, Calibration cal) {
        // Seven bytes are needed: RSSI, voltage and error code, then the 32-bit temperature
        // starting at bit 24.
        if (d.length < 7) return null;
        r.volts = round(Bits.unsigned(d, 8, 8) * 0.05, 2);
        r.errorCode = (int) Bits.unsigned(d, 16, 8);
        // Raw 21500 gives 21.500 °C before the offset; errorCode is stored but does not suppress
        // the temperature.
        double celsius = Bits.signed(d, 24, 32) * 0.001 + cal.temperatureZero;
        r.temperature = round(celsius, 3);
        r.ext.put("TEMPERATURE", r.temperature);
        r.ext.put("VOLTAGE", r.volts);
        r.data1 = r.temperature;
        // data2 keeps the reading without temperatureZero, so data1 minus data2 equals the applied
        // offset.
        r.data2 = round(Bits.signed(d, 24, 32) * 0.001, 3); // lecture brute
        return r;
    }
}
