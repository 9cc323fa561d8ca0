package ca.selnelin.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Résultat de l'installation d'une mise à jour, puis réouverture après le remplacement. */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        Hub hub = Hub.get(c);
        if (Updater.ACTION_RESULT.equals(intent.getAction())) {
            hub.updater.onInstallResult(intent);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                && hub.prefs.getBoolean("updRelaunch", false)) {
            hub.prefs.edit().putBoolean("updRelaunch", false).apply();
            if (hub.updater.canRelaunch()) {
                c.startActivity(new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                hub.updater.notifyReopen();
            }
        }
    }
}
