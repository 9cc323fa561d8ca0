package ca.selnelin.base.core;

/**
 * Decisions de synchronisation des metadonnees vers le compte : qui gagne
 * quand le cote local et le serveur ont change. Et parseur de l'Eve-Date du
 * serveur pour le "dernier changement" cote serveur.
 */
public final class MetaSync {
    private MetaSync() {}

    /** A faire pour un compte : rien, envoyer en compte, ou recharger du compte. */
    public enum Action { NONE, PUSH, PULL }

    /**
     * localStamp = dernier changement local (ms), remoteStamp = Eve-Date du
     * serveur, lastSynced = derniere synchro reussie avec CE serveur.
     */
    public static Action decide(boolean localDirty, long localStamp,
                                boolean remoteDirty, long remoteStamp,
                                long lastSynced) {
        // The server has not changed, so only a local change can lead to an upload.
        if (!remoteDirty) return localDirty ? Action.PUSH : Action.NONE;
        // lastSynced is compared with the server's stamp, not the local one.
        boolean remoteNewer = remoteStamp > lastSynced;
        if (!localDirty) return remoteNewer ? Action.PULL : Action.NONE;
        if (!remoteNewer) return Action.PUSH;     // local change seul
        // Both sides have changed: the strictly newer local stamp pushes, and a tie pulls.
        return localStamp > remoteStamp ? Action.PUSH : Action.PULL;
    }

    /** "EEE, dd MMM yyyy HH:mm:ss GMT" -> epoch ms, 0 si absent ou illisible. */
    public static long parseEveDate(String eveDate) {
        if (eveDate == null) return 0L;
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US
            // keeps the English day and month names.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            // A string with trailing text after the date still parses; parse reads only the
            // leading part.
            return f.parse(eveDate.trim()).getTime();
        } catch (java.text.ParseException e) {
            return 0L;
        }
    }
}
