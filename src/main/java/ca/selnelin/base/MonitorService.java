package ca.selnelin.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Service de premier plan : démarre la source de mesures et fait tourner les tâches périodiques. */
public final class MonitorService extends Service {

    private static final String CHANNEL = "veille";
    private static final int NOTIF_ID = 1;
    private static final long EVERY_MS = 10_000L;

    private Hub hub;
    private Thread loop;

    @Override
    public void onCreate() {
        super.onCreate();
        hub = Hub.get(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIF_ID, notification());
        if (loop == null) {
            hub.startSource();
            loop = new Thread(new Runnable() { public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    tick(System.currentTimeMillis());
                    try { Thread.sleep(EVERY_MS); } catch (InterruptedException e) { return; }
                }
            } }, "veille");
            loop.setDaemon(true);
            loop.start();
        }
        return START_STICKY;
    }

    /** Un tour : chaque étape à part, une erreur n'arrête pas les suivantes. */
    void tick(final long now) {
        step("sirène", () -> hub.siren.tick(now));
        step("alertes", () -> hub.alerts.tick(now));
        step("installation", () -> hub.installNotifier.tick(now));
        step("radio", () -> hub.radio.maintain(false));
        step("portail", () -> hub.uploader.tick(now));
        step("mises à jour", () -> hub.updater.tick(now));
        step("statistiques", () -> hub.telemetry.tick(now));
    }

    private void step(String name, Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            hub.noteTickError(name, t);
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Surveillance", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setContentTitle(getString(R.string.app_name)).setContentText("Surveillance des capteurs en cours")
                .setSmallIcon(R.drawable.ic_stat).setContentIntent(pi).setOngoing(true).build();
    }

    @Override
    public void onDestroy() {
        if (loop != null) { loop.interrupt(); loop = null; }
        hub.stopSource();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
