package ca.selnelin.base.core;

/**
 * Code de deverrouillage de l'app : 4 chiffres stockes en EMPREINTE salee,
 * jamais en clair. Empreinte iteree (sha256 x 20000 avec sel), et la saisie
 * n'a que 5 essais par periode de verrouillage.
 */
public final class Pin {
    private Pin() {}

    /** 5 tentatives ratees = verrouillage. */
    public static final int MAX_FAILS = 5;
    /** Duree du verrouillage : 10 minutes. */
    public static final long LOCK_MS = 10L * 60 * 1000;
    /** Duree d'une session deverrouillee avant de redemander le PIN : 5 minutes. */
    public static final long SESSION_MS = 5L * 60 * 1000;
    /** Longueur d'un PIN. */
    public static final int LENGTH = 4;

    private static final int ROUNDS = 20000;

    public static boolean valid(String pin) {
        if (pin == null || pin.length() != LENGTH) return false;
        for (int i = 0; i < pin.length(); i++) {
            // Only ASCII digits are accepted, so other Unicode digits are refused.
            if (pin.charAt(i) < '0' || pin.charAt(i) > '9') return false;
        }
        return true;
    }

    /** PIN trop evident (repetition, suite croissante/decroissante). */
    public static boolean tooEasy(String pin) {
        // An invalid PIN is never reported as too easy; valid() has to be checked on its own.
        if (!valid(pin)) return false;
        boolean same = true, up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int d = pin.charAt(i) - pin.charAt(i - 1);
            if (d != 0) same = false;
            // Example: "1234" counts as ascending and "3210" as descending, but "9012" is not
            // flagged.
            if (d != 1) up = false;
            if (d != -1) down = false;
        }
        return same || up || down;
    }

    public static String newSalt() {
        byte[] s = new byte[16];
        new java.security.SecureRandom().nextBytes(s);
        return hex(s);
    }

    public static String hash(String salt, String pin) {
        try {
            java.security.MessageDigest md =
                    java.security.MessageDigest.getInstance("SHA-256");
            // The salt and PIN are joined with ":" before hashing; changing this separator would
            // invalidate every stored hash.
            byte[] b = (salt + ":" + pin).getBytes("UTF-8");
            for (int i = 0; i < ROUNDS; i++) {
                md.update(b);
                // Only the low 8 bits of the round counter are mixed in, so the value repeats
                // every 256 rounds.
                md.update((byte) i);   // compteur de tour melange a chaque iteration
                b = md.digest();
            }
            return hex(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Verification SANS arret au premier ecart (temps constant). */
    public static boolean verify(String salt, String hash, String pin) {
        if (!valid(pin) || salt == null || hash == null
                || hash.length() == 0) return false;
        String h = hash(salt, pin);
        // Hash lengths differ only when the stored value is malformed, so an early return here
        // gives away nothing about the PIN.
        if (h.length() != hash.length()) return false;
        int diff = 0;
        for (int i = 0; i < h.length(); i++) {
            diff |= h.charAt(i) ^ hash.charAt(i);
        }
        return diff == 0;
    }

    /** Reste du verrouillage, en secondes (0 = deverrouille). */
    public static int lockSeconds(long lockedUntil, long now) {
        return lockedUntil > now
                ? (int) ((lockedUntil - now + 999) / 1000) : 0;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
