/*
 * Parses the text of a sensor label into radio address, type id, serial and Bluetooth address, and
 * checks that it names a known non-gateway sensor. Parsing never throws: the first problem found
 * is stored in error and the partly filled label is returned, so callers must test error before
 * using the fields.
 */
package ca.selnelin.base.core;

/**
 * Code sur l'étiquette des capteurs Smartrek, sous la forme de paires
 * clé:valeur séparées par des espaces, « ; », « , » ou « | ».
 * M est l'adresse radio lue par la passerelle, T l'ID de type, S le numéro
 * d'appareil et B l'adresse Bluetooth.
 */
public final class SensorLabel {

    /**
     * -1 marks "not given" for mac and typeId; empty strings do the same for serial and btMac.
     */
    public int mac = -1;
    public int typeId = -1;
    public String serial = "";
    public String btMac = "";
    public String error;

    private SensorLabel() {
    }

    public SensorKind kind() {
        return SensorKind.of(typeId);
    }

    /** L'adresse Bluetooth en forme standard XX:XX:XX:XX:XX:XX. */
    public String bluetoothAddress() {
        // Every non-hex character is dropped, so "b8-27-eb-12-34-56" becomes B8:27:EB:12:34:56;
        // anything other than exactly 12 hex digits, an empty btMac included, gives null.
        String h = btMac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (h.length() != 12) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(h, i, i + 2);
        }
        return sb.toString();
    }

    /** Analyse le texte du code ; voir error si ce n'est pas un code de capteur. */
    public static SensorLabel parse(String text) {
        SensorLabel l = new SensorLabel();
        if (text == null || text.trim().length() == 0) {
            l.error = "Code vide.";
            return l;
        }
        boolean any = false;
        for (String tok : text.trim().replaceAll("[;,|]", " ").split("\\s+")) {
            int colon = tok.indexOf(':');
            // Tokens with no colon, or one at position 0, are skipped, and unknown keys fall
            // through silently; a repeated key overwrites the earlier value.
            if (colon < 1) continue;
            String key = tok.substring(0, colon).trim().toUpperCase();
            String value = tok.substring(colon + 1).trim();
            if (key.equals("M")) {
                l.mac = NodePacket.parseMac(value);
                // An address that parses to zero or less stops parsing immediately, and later
                // tokens are not read.
                if (l.mac <= 0) {
                    l.error = "L'adresse du capteur dans le code (" + value + ") n'est pas lisible.";
                    return l;
                }
                any = true;
            } else if (key.equals("T")) {
                try {
                    l.typeId = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    l.error = "Le type du capteur dans le code (" + value + ") n'est pas lisible.";
                    return l;
                }
                any = true;
            } else if (key.equals("S")) {
                l.serial = value.toUpperCase();
                any = true;
            } else if (key.equals("B")) {
                l.btMac = value.toUpperCase();
                any = true;
            }
        }
        if (!any) {
            l.error = "Ce code n'est pas celui d'un capteur Smartrek.";
            return l;
        }
        SensorKind kind = l.kind();
        // Checks run in a fixed order, so a code missing both address and type reports only the
        // address. A Bluetooth address without a radio address is reported as a gateway code.
        if (l.mac <= 0) {
            l.error = l.btMac.length() > 0
                    ? "Ce code est celui d'une passerelle (Bluetooth " + l.btMac + "), pas d'un capteur."
                    : "Le code ne contient pas l'adresse du capteur.";
        } else if (l.typeId < 0) {
            l.error = "Le code ne contient pas le type du capteur.";
        } else if (kind == null) {
            l.error = "Type de capteur inconnu (" + l.typeId + ").";
        } else if (kind.category.equals("gateway")) {
            l.error = "Ce code est celui d'une passerelle, pas d'un capteur.";
        }
        return l;
    }
}
