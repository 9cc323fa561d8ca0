package ca.selnelin.base.core;

/**
 * Rappel de fin de mode Installation, compté depuis l'installation :
 * premier rappel à J+3, puis tous les 2 jours tant que 1 à 3 rappels
 * ont été envoyés, ensuite une fois par semaine.
 */
public final class InstallReminder {

    private InstallReminder() {}

    public static final long DAY = 86_400_000L;

    /** Jours d'installation avant le premier rappel. */
    public static final int FIRST_AFTER_DAYS = 3;

    /** Jours écoulés depuis l'installation (0 si inconnue). */
    public static int days(long now, long installedAt) {
        // Both an unknown install time and a clock set before installation read as day 0.
        if (installedAt <= 0 || now < installedAt) return 0;
        return (int) ((now - installedAt) / DAY);
    }

    /**
     * Faut-il notifier maintenant ? remindersDone = nombre de rappels
     * déjà envoyés pour cette installation.
     */
    public static boolean due(long now, long installedAt,
                              long lastReminderAt, int remindersDone) {
        if (installedAt <= 0 || days(now, installedAt) < FIRST_AFTER_DAYS) return false;
        // After reminders 1 to 3 the gap is 2 days. With 0 reminders the gap is 7 days, but the
        // first one still fires immediately because lastReminderAt is unset.
        long gap = (remindersDone >= 1 && remindersDone <= 3)
                ? 2 * DAY : 7 * DAY;
        // Without a previous reminder, the notice is due as soon as day FIRST_AFTER_DAYS is
        // reached.
        return lastReminderAt <= 0 || now - lastReminderAt >= gap;
    }

    /** Texte de la notification persistante du mode Installation. */
    public static String ongoingText(int days) {
        return days < 1
                ? "Mode Installation : les mesures ne comptent pas, alertes coupées."
                : "Mode Installation depuis " + days + (days > 1 ? " jours" : " jour")
                + " : les mesures ne comptent pas, alertes coupées.";
    }

    /** Texte de la notification de rappel. */
    public static String reminderText(int days) {
        return "Toujours en mode Installation depuis " + days + " jours : "
                + "la sirène et les notifications sont coupées. "
                + "Appuyez pour démarrer la saison.";
    }
}
