/*
 * Gathers the tablet's position from the GPS and network providers on the main looper, keeping the
 * best recent fix so the page can place a sensor. start resets all state, checks the fine-location
 * permission, registers each enabled provider and records an error when nothing can run. stop
 * removes the updates. json reports the fix, or the error when there is no fix. Methods are
 * synchronized because location callbacks arrive on the main thread while json may be called from
 * another.
 */
package ca.selnelin.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** Position de la tablette (placer un capteur) : GPS et réseau, on garde la meilleure mesure récente. */
final class LocationHelper implements LocationListener {

    /** Au-delà, une mesure plus précise mais vieillie cède la place. */
    private static final long FRESH_MS = 60_000L;

    private final Context app;
    private Location best;
    private boolean active;
    private String error = "";

    LocationHelper(Context c) {
        app = c;
    }

    synchronized void start() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Removing earlier updates first stops a repeated start from registering the listener
        // twice.
        lm.removeUpdates(this);
        best = null;
        active = false;
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            error = "Accès à la position refusé : autorisez-le dans les réglages de l'appli.";
            return;
        }
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!lm.isProviderEnabled(p)) continue;
            // Requests updates every second with no minimum distance.
            lm.requestLocationUpdates(p, 1000L, 0f, this, Looper.getMainLooper());
            active = true;
        }
        // The error is set only when neither provider is enabled.
        error = active ? "" : "Localisation désactivée : activez-la dans les réglages de la tablette.";
    }

    synchronized void stop() {
        ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // The last fix is kept, so json still returns it, with active set to false.
        active = false;
    }

    synchronized String json() {
        try {
            JSONObject o = new JSONObject().put("active", active);
            // A fix takes precedence, and the error is reported only while there is no fix.
            if (best != null) {
                o.put("lat", best.getLatitude()).put("lon", best.getLongitude())
                        .put("acc", best.getAccuracy()).put("at", best.getTime());
            } else if (error.length() > 0) {
                o.put("error", error);
            }
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public synchronized void onLocationChanged(Location l) {
        // La plus précise, sauf si la précédente a vieilli.
        if (best == null || l.getAccuracy() <= best.getAccuracy() || l.getTime() - best.getTime() > FRESH_MS) {
            best = l;
        }
    }

    // Requis avant Android 11 (méthodes abstraites de l'interface).
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
}
