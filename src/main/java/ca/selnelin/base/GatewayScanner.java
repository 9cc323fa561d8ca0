/*
 * Runs Bluetooth discovery for the activity and passes each device found to the web page as JSON,
 * through window.onBtDevice. start registers a single ACTION_FOUND receiver, reused across calls,
 * and then starts discovery. stop cancels discovery and unregisters that receiver, so every
 * successful start needs a matching stop.
 */
package ca.selnelin.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONException;
import org.json.JSONObject;

/** Recherche des appareils Bluetooth à proximité ; chaque appareil trouvé est passé à la page. */
final class GatewayScanner {

    private final MainActivity act;
    private BroadcastReceiver receiver;

    GatewayScanner(MainActivity act) {
        this.act = act;
    }

    void start() {
        // Sans l'autorisation, on la demande ; la page relance la recherche ensuite.
        if (!act.hasBluetoothPermission()) {
            act.askPermissions();
            return;
        }
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) return;
        // The receiver is registered only once, so calling start again just restarts discovery.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    BluetoothDevice dev = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (dev == null) return;
                    try {
                        String name = dev.getName();
                        JSONObject d = new JSONObject()
                                .put("name", name == null ? dev.getAddress() : name)
                                .put("address", dev.getAddress());
                        // The guard means a page without the handler ignores results instead of
                        // raising a script error.
                        act.js("window.onBtDevice && window.onBtDevice(" + d + ")");
                    } catch (JSONException ignored) { }
                }
            };
            act.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        bt.startDiscovery();
    }

    void stop() {
        if (receiver == null) return;
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt != null) bt.cancelDiscovery();
        act.unregisterReceiver(receiver);
        // Cleared so the next start registers a fresh receiver.
        receiver = null;
    }
}
