package ca.selnelin.base.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lecture tolérante du manifeste qui annonce une version de l'application.
 * Pur Java. On extrait les champs par motif, sans JSONObject.
 */
public final class AppVersion {

    public final String name;
    public final int code;
    public final String apk;
    public final String sha256;
    public final long size;
    public final String notes;

    private AppVersion(String name, int code, String apk, String sha256,
                       long size, String notes) {
        this.name = name;
        this.code = code;
        this.apk = apk;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }

    /**
     * Null si le fichier est illisible ou n'a pas cette forme : code entier
     * positif tient en int, nom de fichier sans chemin, empreinte de 64
     * caractères hexadécimaux. Toujours null si manifest est null.
     */
    public static AppVersion parse(String manifest) {
        if (manifest == null) return null;
        String name = str(manifest, "versionName");
        String apk = str(manifest, "apk");
        String sha = str(manifest, "sha256");
        String notes = str(manifest, "notes");
        Long code = num(manifest, "versionCode");
        Long size = num(manifest, "size");
        // Checked before intValue() so that a large code is not truncated.
        if (name == null || code == null || code <= 0 || code > Integer.MAX_VALUE
                || apk == null || sha == null) {
            return null;
        }
        // A bare file name only: no slashes, and ".." is refused even though the pattern allows
        // dots.
        if (!apk.matches("[A-Za-z0-9._-]+\\.apk") || apk.contains("..")) return null;
        // Uppercase is accepted but stored in lowercase to match the output of hex().
        if (!sha.toLowerCase().matches("[0-9a-f]{64}")) return null;
        return new AppVersion(name, code.intValue(), apk, sha.toLowerCase(),
                size == null ? 0 : size, notes == null ? "" : notes);
    }

    /** Vrai si cette version est plus récente que installedCode. */
    public boolean newerThan(int installedCode) {
        return code > installedCode;
    }

    private static String str(String json, String key) {
        // The first match anywhere in the text wins, even inside a nested object.
        Matcher m = Pattern.compile(
                "\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static Long num(String json, String key) {
        Matcher m = Pattern.compile(
                "\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        if (!m.find()) return null;
        try {
            return Long.valueOf(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Décodage minimal des échappements JSON d'une chaîne. */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept as is.
            if (c != '\\' || i + 1 >= s.length()) {
                b.append(c);
                continue;
            }
            char d = s.charAt(++i);
            switch (d) {
                case 'n':
                    b.append('\n');
                    break;
                case 'r':
                    break;
                case 't':
                    b.append('\t');
                    break;
                case 'u':
                    if (i + 4 < s.length()) {
                        try {
                            b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException e) {
                            // séquence invalide : on laisse le texte brut
                        }
                    }
                    b.append("\\u");
                    break;
                default:
                    // \", \\ and \/ give the character itself.
                    b.append(d);
            }
        }
        return b.toString();
    }

    /** Empreinte SHA-256 hexadécimale des length premiers octets. */
    public static String sha256Hex(byte[] data, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, 0, length);
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // impossible sur Android
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) {
            int v = x & 0xFF;
            // Pads to two digits, so 0x0A gives "0a" and not "a".
            if (v < 16) b.append('0');
            b.append(Integer.toHexString(v));
        }
        return b.toString();
    }
}
