package ca.selnelin.base.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ca.selnelin.base.core.Bits;
import ca.selnelin.base.core.FrameParser;
import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.PacketBuilder;
import ca.selnelin.base.core.RadioConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the sugarbush Bluetooth gateway (a device, not product code). It shows up as a
 * bonded device and speaks over Robolectric's shadow Bluetooth socket, the one the app opens
 * (input feeder / output sink), in {@code FrameParser} frames: register reads and writes from its
 * register table, the radio cycle block, EEPROM save and reset, the end-of-cycle frame every
 * second, and node packets from the sensors the run gives it, polled or reporting on their own.
 */
public final class Gateway {

    /** UUID of the serial-port profile the app asks for. */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final String address;
    public final String name;
    /** Registers, by {@code bank * 256 + reg}. */
    public final Map<Integer, byte[]> registers = new ConcurrentHashMap<>();
    /** Every payload the app sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final Map<Integer, Node> nodes = new ConcurrentHashMap<>();
    private volatile boolean running;
    private Thread thread;

    /** A hosted sensor: SensorKind type, values, relay outputs. */
    private static final class Node {
        int type;
        double[] v;
        boolean reportsByItself;
        int ch1, ch2;
    }

    public Gateway(String address, String name) {
        this.address = address;
        this.name = name;
        set(0, 7, 0);                                    // type de module : passerelle
        set(0, 0, 0x21, 0x43, 0x05, 0, 0, 0, 0, 0);      // adresse maillée 0x054321
        set(0, 3, 0);                                    // réseau
        set(0, 4, 0);                                    // canal radio
        set(0, 16, 0);
        set(0, 17, 1);
        registers.put(256 + 2, new RadioConfig().dynBytes());
    }

    public void set(int bank, int reg, int... value) {
        byte[] b = new byte[value.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) value[i];
        registers.put(bank * 256 + reg, b);
    }

    public byte[] reg(int bank, int reg) {
        return registers.get(bank * 256 + reg);
    }

    /**
     * Hosts a sensor. Values by type: vacuum (0) psi, °C, volts; level (1, 15) sensor code, ADC
     * count, volts; RTD thermometer (22) °C, volts; relay (2) none, its outputs follow the orders.
     * A sensor that reports by itself sends its packet at every cycle end, polled or not.
     */
    public void host(int mac, int type, boolean reportsByItself, double... values) {
        Node n = new Node();
        n.type = type;
        n.v = values;
        n.reportsByItself = reportsByItself;
        nodes.put(mac, n);
    }

    /** Relay outputs as the stand-in holds them: {ch1, ch2}. */
    public int[] outputs(int mac) {
        Node n = nodes.get(mac);
        return new int[]{n.ch1, n.ch2};
    }

    private BluetoothDevice device() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = bt.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        if (bt.getBondedDevices() != null) bonded.addAll(bt.getBondedDevices());
        bonded.add(dev);
        shadowOf(bt).setBondedDevices(bonded);
        return dev;
    }

    /** Switches on: paired, and answering on the socket the app will open, then on a new one
     *  each time the app has closed its own, as a gateway accepts each new connection. */
    public void start() throws IOException {
        final BluetoothDevice dev = device();
        final BluetoothSocket first = fresh(dev);
        running = true;
        thread = new Thread(new Runnable() { public void run() {
            try {
                for (BluetoothSocket socket = first; running; socket = fresh(dev)) {
                    try {
                        serve(socket);
                    } catch (IOException e) {
                        // l'appli a quitté ce socket : le suivant attend sa connexion
                    }
                }
            } catch (IOException | InterruptedException e) {
                // fin
            }
        } }, "gateway-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The next socket the app's connect gets (Robolectric hands every device the same one). */
    private static BluetoothSocket fresh(BluetoothDevice dev) throws IOException {
        ShadowBluetoothDevice.reset();           // un socket neuf
        return dev.createRfcommSocketToServiceRecord(SERIAL);
    }

    /** Paired but out of reach: the app's connect fails with this reason. */
    public void unreachable(String reason) throws IOException {
        BluetoothSocket socket = fresh(device());
        shadowOf(socket).setConnectException(new IOException(reason));
        socket.close();
    }

    public void stop() throws InterruptedException {
        running = false;
        if (thread != null) thread.join();
    }

    /** One thread reads the orders and writes every answer, so the pipes keep a live writer;
     *  returns once the app has closed the socket it had connected. */
    private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        FrameParser parser = new FrameParser();
        final List<byte[]> orders = new ArrayList<>();
        FrameParser.Listener l = new FrameParser.Listener() {
            public void onFrame(byte[] payload) { orders.add(payload); }
        };
        byte[] buf = new byte[512];
        long nextCycle = System.currentTimeMillis() + 1000;
        boolean connected = false;
        while (running) {
            if (connected && !socket.isConnected()) return;      // l'appli a fermé son socket
            connected = socket.isConnected();
            int n = in.available();
            if (n > 0) parser.feed(buf, 0, in.read(buf, 0, Math.min(n, buf.length)), l);
            for (byte[] p : orders) {
                received.add(p);
                byte[] reply = answer(p);
                if (reply != null) out.write(FrameParser.wrap(reply));
            }
            orders.clear();
            if (System.currentTimeMillis() >= nextCycle) {
                nextCycle += 1000;
                for (Map.Entry<Integer, Node> e : nodes.entrySet())
                    if (e.getValue().reportsByItself) out.write(FrameParser.wrap(packet(e.getKey(), e.getValue())));
                out.write(FrameParser.wrap(new byte[]{0x26, (byte) 0xFF, 0}));
            }
            out.flush();
            if (n == 0) Thread.sleep(10);
        }
    }

    private byte[] answer(byte[] p) {
        int cmd = p[0] & 0xFF;
        if (cmd == 0x03 && p.length >= 4) {                      // lecture de registre
            byte[] value = registers.get((p[1] & 0xFF) * 256 + (p[2] & 0xFF));
            if (value == null) return null;
            int len = p[3] & 0xFF;
            byte[] r = new byte[4 + len];
            System.arraycopy(p, 0, r, 0, 4);
            System.arraycopy(value, 0, r, 4, Math.min(len, value.length));
            r[0] = 0x13;
            return r;
        }
        if (cmd == 0x04 && p.length >= 5) set(0, p[2] & 0xFF, p[4] & 0xFF);   // écriture 1 octet
        else if (cmd == 0x0A && p.length >= 7) registers.put(256 + 2, Arrays.copyOfRange(p, 1, 7));
        else if (cmd == 0x0C && p.length >= 7) return order(p);
        else if (cmd != 0x0B && cmd != 0x02) return null;
        byte[] r = p.clone();                                      // accusé : code | 0x10
        r[0] = (byte) (cmd | 0x10);
        return r;
    }

    /** A poll order (single or marked) for a hosted sensor: its packet; a relay takes its outputs. */
    private byte[] order(byte[] p) {
        int mac = (p[3] & 0xFF) | ((p[4] & 0xFF) << 8) | ((p[5] & 0xFF) << 16);
        Node n = nodes.get(mac);
        if (n == null) return null;
        if (n.type == 2 && p.length == 7 + 13) {
            n.ch1 = (int) Bits.unsigned(p, 7 * 8, 1);
            n.ch2 = (int) Bits.unsigned(p, 7 * 8 + 1, 1);
        }
        return packet(mac, n);
    }

    private static byte[] packet(int mac, Node n) {
        int rssi = 180;
        byte[] d;
        switch (n.type) {
            case 0: d = PacketBuilder.vacuum(rssi, n.v[0], n.v[1], n.v[2], null, null); break;
            case 1:
            case 15: d = PacketBuilder.level(rssi, (int) n.v[0], (int) n.v[1], 0, n.v[2]); break;
            case 22: d = PacketBuilder.thermometer(rssi, n.v[1], 0, n.v[0]); break;
            case 2:
                d = new byte[3];
                d[0] = (byte) rssi;
                Bits.put(d, 8, 1, n.ch1);
                Bits.put(d, 9, 1, n.ch2);
                break;
            default: d = new byte[]{(byte) rssi};
        }
        return NodePacket.build(0, 200, NodePacket.REPLY_MEASURE, mac, d);
    }
}
