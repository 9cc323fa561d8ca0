/*
 * Sends a daily JSON usage report by HTTP POST while the telemetry preference is on. tick is
 * called with the current time and checks two limits: an in-memory 30-minute retry delay and the
 * stored time of the last accepted send. It builds the payload on the calling thread, then posts
 * it from a new thread. Only a 2xx answer records telemetryAt, so a failed send is retried on a
 * later tick. payload reads the sensors under the hub's lock and adds a persistent random install
 * id.
 */
package ca.selnelin.base;

import android.os.Build;

import ca.selnelin.base.core.SensorKind;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statistiques d'utilisation, une fois par jour : version, modèle
 * d'Android, types de capteurs. Désactivable.
 */
final class Telemetry {

    private static final long EVERY_MS = 24 * 3_600_000L;
    private static final long RETRY_MS = 30 * 60_000L;

    private final Hub hub;
    /**
     * Kept in memory only, so a restart allows an immediate new try. lastTry paces attempts, while
     * telemetryAt paces successful sends.
     */
    private long lastTry = 0L;

    Telemetry(Hub hub) {
        this.hub = hub;
    }

    boolean enabled() {
        return hub.prefs.getBoolean("telemetry", true);
    }

    void setEnabled(boolean on) {
        hub.prefs.edit().putBoolean("telemetry", on).apply();
        hub.changed();
    }

    private String installId() {
        String id = hub.prefs.getString("installId", "");
        // A stored id is reused only when it is exactly 32 lowercase hex characters; anything else
        // is replaced and saved.
        if (id.matches("[0-9a-f]{32}")) return id;
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // 16 random bytes, each written as two hex digits with the sign masked off, give the 32
        // characters checked above.
        for (byte v : b) sb.append(String.format(Locale.ROOT, "%02x", v & 0xff));
        id = sb.toString();
        hub.prefs.edit().putString("installId", id).apply();
        return id;
    }

    /** Envoi au plus une fois par jour ; après un essai, pas de nouvel essai avant 30 min. */
    void tick(long now) {
        if (!enabled() || now - lastTry < RETRY_MS) return;
        long last = hub.prefs.getLong("telemetryAt", 0L);
        // Example: a send accepted at 08:00 blocks new sends until 08:00 the next day, while a
        // failed try at 08:00 allows another at 08:30. A stored 0 means nothing was ever sent, so
        // the first send goes through.
        if (last != 0 && now - last < EVERY_MS) return;
        // lastTry is set before the payload is built, so a JSONException also makes the next try
        // wait 30 minutes.
        lastTry = now;
        final JSONObject body;
        try {
            body = payload(now);
        } catch (JSONException e) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("https://api.base-stats.example/app/ping")
                            .openConnection();
                    c.setConnectTimeout(10_000);
                    c.setReadTimeout(15_000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = c.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int code = c.getResponseCode();
                    // Only a 2xx code records success; other codes and any IOException leave
                    // telemetryAt unchanged.
                    if (code >= 200 && code < 300) {
                        hub.prefs.edit().putLong("telemetryAt", now).apply();
                    }
                } catch (IOException ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }, "statistiques").start();
    }

    private JSONObject payload(long now) throws JSONException {
        // Les capteurs se parcourent sous le verrou du hub.
        JSONObject o = new JSONObject();
        Map<String, Integer> byKind = new LinkedHashMap<>();
        boolean demo;
        int sensors = 0;
        long newest;
        // The demo flag, the sensor list and newestRealTs are read together under the hub lock, so
        // they describe one state.
        synchronized (hub) {
            demo = hub.isDemo();
            for (Store.Sensor s : hub.realSensors()) {
                SensorKind k = SensorKind.of(s.type);
                // Sensor types that SensorKind does not know are counted under "Autre".
                String label = k == null ? "Autre" : k.labelFr;
                Integer n = byKind.get(label);
                byKind.put(label, (n == null ? 0 : n) + 1);
                sensors++;
            }
            newest = hub.newestRealTs;
        }
        JSONObject types = new JSONObject();
        for (Map.Entry<String, Integer> e : byKind.entrySet()) types.put(e.getKey(), e.getValue());

        // The gateway is "none" when no address is paired; otherwise it is "connected" only when
        // linkStatus is exactly "connected".
        String gw = "none";
        if (hub.prefs.getString("btAddress", "").length() > 0) {
            gw = "connected".equals(hub.linkStatus) ? "connected" : "disconnected";
        }
        boolean linked = hub.prefs.getString("syncAccount", "").length() > 0
                && hub.prefs.getString("syncPass", "").length() > 0;

        o.put("installId", installId())
                .put("version", hub.updater.installedName())
                .put("versionCode", hub.updater.installedCode());
        o.put("android", String.valueOf(Build.VERSION.RELEASE))
                .put("model", String.valueOf(Build.MODEL))
                .put("lang", Locale.getDefault().getLanguage());
        o.put("sensors", sensors)
                .put("sensorTypes", types)
                .put("gateway", gw)
                .put("dataAgeMin", newest > 0 ? (int) ((now - newest) / 60_000L) : -1);
        o.put("linked", linked);
        // The account name is sent only when both the account and the password are set.
        if (linked) o.put("account", hub.prefs.getString("syncAccount", ""));
        o.put("demo", demo);
        return o;
    }
}
