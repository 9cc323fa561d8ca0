package ca.selnelin.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ca.selnelin.base.core.FrameParser;
import ca.selnelin.base.core.GatewayCommands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Liaison série Bluetooth avec la passerelle : connexion, lecture des trames, envois.
 * Une liaison perdue ou refusée est retentée après une pause, jusqu'à shutdown().
 */
final class BluetoothLink {

    /** Profil port série (SPP). */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Pause after every loss or failure, including a refused connection.
     */
    private static final long RETRY_MS = 5000;

    private final Hub hub;
    private final String address;
    private volatile boolean stopped = false;
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private Thread thread;

    // Réponse attendue par exchange() ; sous le verrou de replyLock.
    private final Object replyLock = new Object();
    /**
     * -1 means nothing is awaited. For addr and reg it also means no filter.
     */
    private int wantReply = -1, wantAddr = -1, wantReg = -1;
    private byte[] got;

    BluetoothLink(Hub hub, String address) {
        this.hub = hub;
        this.address = address;
    }

    void start() {
        // A daemon thread does not keep the process alive.
        thread = new Thread(new Runnable() { public void run() { loop(); } }, "bluetooth");
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        FrameParser.Listener frames = new FrameParser.Listener() {
            public void onFrame(byte[] payload) {
                // Every frame goes to both: to exchange() if it is waiting, and always to the hub.
                offer(payload);
                hub.onPayload(payload, System.currentTimeMillis());
            }
        };
        while (!stopped) {
            try {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt == null) throw new IOException("Cet appareil n'a pas de Bluetooth.");
                BluetoothDevice dev = bt.getRemoteDevice(address);
                hub.setLink("connecting", address);
                BluetoothSocket s = dev.createRfcommSocketToServiceRecord(SERIAL);
                // Stored before connect() so shutdown() can close the socket and unblock
                // connect().
                socket = s;
                s.connect();
                InputStream in = s.getInputStream();
                // out is set only after connect(); isConnected() and write() depend on it.
                out = s.getOutputStream();
                String name = dev.getName();
                hub.setLink("connected", name == null ? address : name);
                FrameParser parser = new FrameParser();
                // A read may hold part of a frame or several frames; FrameParser reassembles them.
                byte[] buf = new byte[512];
                while (!stopped) {
                    int n = in.read(buf);
                    if (n < 0) throw new IOException("Liaison fermée par la passerelle.");
                    parser.feed(buf, 0, n, frames);
                }
            } catch (IOException | RuntimeException e) {
                // After shutdown(), the error caused by closing the socket is not reported.
                if (!stopped) hub.setLink("error", e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                // Cleared first so concurrent writes fail fast instead of using a closed stream.
                out = null;
                close();
            }
            // The interrupt from shutdown() ends the thread during this pause.
            try { Thread.sleep(RETRY_MS); } catch (InterruptedException e) { return; }
        }
    }

    private void close() {
        // Local copy: shutdown() can clear the field from another thread.
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    /** Arrête la liaison : fin du fil de lecture et fermeture du socket. */
    void shutdown() {
        stopped = true;
        out = null;
        close();
        if (thread != null) thread.interrupt();
    }

    boolean isConnected() { return out != null; }

    private void write(byte[] framed) throws IOException {
        OutputStream o = out;
        if (o == null) throw new IOException("La passerelle n'est pas connectée en Bluetooth.");
        // Locked on the stream so frames from send(), exchange() and queryConfig() do not
        // interleave.
        synchronized (o) {
            o.write(framed);
            o.flush();
        }
    }

    /** Envoie une trame déjà encadrée ; vrai si elle est écrite. */
    boolean send(byte[] framed) {
        try {
            write(framed);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Remet à exchange() la trame qu'il attend. */
    private void offer(byte[] m) {
        synchronized (replyLock) {
            // Only the first matching frame is kept; got != null ignores later ones.
            if (wantReply < 0 || got != null || m.length < 1 || (m[0] & 0xFF) != wantReply) return;
            // Bank and register, bytes 1 and 2, are checked only when both are ≥ 0.
            if (wantAddr >= 0 && wantReg >= 0
                    && (m.length < 3 || (m[1] & 0xFF) != wantAddr || (m[2] & 0xFF) != wantReg)) return;
            got = m;
            replyLock.notifyAll();
        }
    }

    /**
     * Envoie une commande et attend au plus ms la réponse de code reply (et, si addr et reg
     * sont ≥ 0, de cette banque et ce registre) ; null si rien n'arrive à temps.
     */
    synchronized byte[] exchange(byte[] payload, int reply, int addr, int reg, long ms) throws IOException {
        synchronized (replyLock) {
            wantReply = reply;
            wantAddr = addr;
            wantReg = reg;
            // Armed before writing so a very fast reply is not missed.
            got = null;
        }
        try {
            write(FrameParser.wrap(payload));
            long end = System.currentTimeMillis() + ms;
            synchronized (replyLock) {
                long left;
                while (got == null && (left = end - System.currentTimeMillis()) > 0) replyLock.wait(left);
                return got;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Disarmed even when write() throws, so offer() ignores later frames.
            synchronized (replyLock) { wantReply = -1; got = null; }
        }
    }

    /** Demande les registres de configuration ; les réponses 0x13 sont journalisées par le hub. */
    void queryConfig() {
        // Each triple is passed in order as readRegister's three arguments. The first failed write
        // stops the remaining requests.
        int[][] regs = {{0, 7, 1}, {0, 0, 8}, {0, 3, 1}, {0, 4, 1}, {0, 16, 1}, {0, 17, 1}, {1, 2, 6}};
        try {
            for (int[] r : regs) write(FrameParser.wrap(GatewayCommands.readRegister(r[0], r[1], r[2])));
        } catch (IOException e) {
            hub.log("passerelle", "Interrogation impossible : " + e.getMessage());
        }
    }
}
