package ca.selnelin.base;
import java.io.IOException;
final class BluetoothLink {
    BluetoothLink(Hub hub, String address) {}
    void start() {}
    void shutdown() {}
    boolean isConnected() { return false; }
    boolean send(byte[] framed) { return false; }
    byte[] exchange(byte[] payload, int reply, int addr, int reg, long ms) throws IOException { return null; }
    void queryConfig() {}
}
