package ca.selnelin.base.core;

/**
 * Lien avec un compte du portail, depuis un code scanne ou colle. Deux lignes
 * suffisent à rattacher la station au compte :
 *
 *   u:identifiant du compte
 *   pw:mot de passe du compte
 *
 * Les lignes sans "clef:" ou aux clefs inconnues sont ignorées.
 */
public final class PortalLink {
    private PortalLink() {}

    public String account = "";      // u  (identifiant du compte)
    public String password = "";     // pw (mot de passe du compte)
    public String error;             // null si tout est présent, message sinon

    public static PortalLink parse(String text) {
        PortalLink p = new PortalLink();
        if (text == null || text.trim().length() == 0) {
            p.error = "Code vide.";
            return p;
        }
        for (String line : text.split("\\r?\\n")) {
            int c = line.indexOf(':');
            // c < 1 also skips lines that begin with ":", which have an empty key.
            if (c < 1) continue;                     // lignes sans "clef:" ignorées
            String k = line.substring(0, c).trim().toLowerCase();
            String v = line.substring(c + 1);
            if (k.equals("u")) p.account = v.trim();
            else if (k.equals("pw")) p.password = v;
        }
        if (p.account.length() == 0 || p.password.length() == 0) {
            p.error = "Ce code n'est pas celui du portail EXEMPLO. Dans le portail, "
                    + "ouvrez « Connexion app » et scannez ce code.";
        }
        return p;
    }
}
