/*
 * While the hub is in installation mode, keeps an ongoing notification showing the number of days,
 * and posts a "start the season?" reminder whenever InstallReminder.due says one is owed. Outside
 * that mode it cancels both notifications and clears the remembered text. The installation start
 * time, the last reminder time and the reminder count are kept through the hub and its
 * preferences.
 */
package ca.selnelin.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import ca.selnelin.base.core.InstallReminder;

/** Mode Installation : notification permanente, et rappel de démarrer la saison. */
final class InstallNotifier {

    private static final String CHANNEL = "installation";
    private static final int ONGOING_ID = 20;
    private static final int REMINDER_ID = 21;

    private final Hub hub;
    /** Texte permanent affiché, pour ne pas le reposer à chaque tour. */
    private String shown = "";

    InstallNotifier(Hub hub) {
        this.hub = hub;
    }

    synchronized void tick(long now) {
        Context c = hub.app;
        if (!hub.seasonInstall()) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(ONGOING_ID);
            nm.cancel(REMINDER_ID);
            // Clearing the text makes the next entry into installation mode post the ongoing
            // notification again.
            shown = "";
            return;
        }
        long at = hub.installAt();
        // The first tick in installation mode records the start time, so the day count begins at
        // 0.
        if (at == 0) { at = now; hub.setInstallAt(now); }
        int days = InstallReminder.days(now, at);
        String text = InstallReminder.ongoingText(days);
        // Reposts only when the day text changes; setOnlyAlertOnce keeps those updates silent.
        if (!text.equals(shown)) {
            AlertNotifier.notify(c, CHANNEL, "Mode Installation", NotificationManager.IMPORTANCE_DEFAULT, null,
                    ONGOING_ID, AlertNotifier.builder(c, CHANNEL).setContentTitle(c.getString(R.string.app_name))
                            .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                            .setContentIntent(AlertNotifier.open(c, false)).setOngoing(true).setOnlyAlertOnce(true));
            shown = text;
        }
        // Compteur de rappels de cette installation : repart de 0 sans rappel daté.
        int done = hub.installRemindAt() == 0 ? 0 : hub.prefs.getInt("season.remindDone", 0);
        if (InstallReminder.due(now, at, hub.installRemindAt(), done)) {
            String r = InstallReminder.reminderText(days);
            // open(c, true) makes the page show the season mode choice.
            AlertNotifier.notify(c, CHANNEL, "Mode Installation", NotificationManager.IMPORTANCE_DEFAULT, null,
                    REMINDER_ID, AlertNotifier.builder(c, CHANNEL).setContentTitle("Démarrer la saison ?")
                            .setContentText(r).setStyle(new Notification.BigTextStyle().bigText(r))
                            .setContentIntent(AlertNotifier.open(c, true)).setAutoCancel(true));
            // Saving the time and the incremented count lets due space out the next reminder.
            hub.setInstallRemindAt(now);
            hub.prefs.edit().putInt("season.remindDone", done + 1).apply();
        }
    }
}
