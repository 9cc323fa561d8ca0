/*
 * Drives the app against a Gateway object that answers Bluetooth connections at ADDR, hosts
 * sensors, and keeps its radio registers and every packet it received. Each test starts it or
 * makes it unreachable, points the app at ADDR through setSource, waits on state().link, then
 * checks readings, relay outputs, register writes and scans through both the Bridge and the
 * Gateway's packets and registers. The helpers poll through AppTest.await, because connecting and
 * radio jobs finish in the background. The Gateway is stopped after each test.
 */
package ca.selnelin.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import ca.selnelin.base.core.RadioConfig;
import ca.selnelin.base.stubs.Gateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class GatewayTest extends AppTest {

    /**
     * The same address is served by the Gateway and given to the app, so setSource reaches it.
     */
    static final String ADDR = "00:11:22:33:44:55";
    final Gateway gw = new Gateway(ADDR, "Passerelle érablière");

    @After
    public void stopGateway() throws Exception {
        gw.stop();
    }

    void connect() throws Exception {
        call("setSource", "{\"source\":\"bluetooth\",\"address\":\"" + ADDR + "\",\"name\":\"Passerelle\"}");
        // The status turns connected asynchronously after setSource; await idles the main looper
        // between checks.
        await("connected", () -> "connected".equals(link().getString("status")));
    }

    JSONObject link() throws Exception { return state().getJSONObject("link"); }

    JSONObject radio() throws Exception { return state().getJSONObject("radio"); }

    /** Waits for the radio job to end, with no error, and returns what it read. */
    JSONObject radioDone() throws Exception {
        // Waits for both no job running and a read result; the empty error check makes a refused
        // or failed job fail the test here.
        await("radio", () -> !radio().getBoolean("busy") && radio().has("read"));
        assertEquals("", radio().getString("error"));
        return radio().getJSONObject("read");
    }

    boolean logHas(String text) throws Exception {
        // log answers a JSON array of entries with a text field; an entry containing the text
        // anywhere counts.
        JSONArray a = new JSONArray(bridge.call("log", ""));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("text").contains(text)) return true;
        return false;
    }

    @Test
    public void connectsAndPollsAHostedSensor() throws Exception {
        gw.host(0x010203, 0, false, -21.35, 4.5, 3.6);
        gw.start();
        assertTrue(call("addSensor", "{\"mac\":\"1.2.3\",\"type\":0,\"name\":\"Ligne A\"}").getBoolean("ok"));
        connect();
        assertEquals("Passerelle érablière", link().getString("detail"));
        await("reading", () -> sensor(0x010203).has("last"));
        JSONObject last = sensor(0x010203).getJSONObject("last");
        assertEquals(-21.35, last.getDouble("d1"), 1e-9);
        assertEquals(4.5, last.getDouble("t"), 1e-9);
        assertEquals(3.6, last.getDouble("v"), 1e-9);
        // the reading came from the poll order the stand-in got
        boolean polled = false;
        // A poll order starts with 12 and carries the mac's bytes lowest first at offsets 3 to 5:
        // 0x010203 gives 3, 2, 1.
        for (byte[] p : gw.received) polled |= p[0] == 12 && p[3] == 3 && p[4] == 2 && p[5] == 1;
        assertTrue(polled);
        String hist = "{\"mac\":" + 0x010203 + "}";
        // The reading is also stored: history for this mac returns one row with the same d1.
        await("stored", () -> new JSONArray(bridge.call("history", hist)).length() == 1);
        assertEquals(-21.35, new JSONArray(bridge.call("history", hist)).getJSONObject(0).getDouble("d1"), 1e-9);
        // demo, then back to the stored gateway: the app's own retry opens a new connection
        call("setSource", "{\"source\":\"demo\"}");
        // Taken before switching back, so only a reading made after the reconnect has a later ts.
        long switched = System.currentTimeMillis();
        call("setSource", "{\"source\":\"bluetooth\"}");
        await("reconnected", () -> "connected".equals(link().getString("status")));
        await("new reading", () -> sensor(0x010203).getJSONObject("last").getLong("ts") > switched);
    }

    @Test
    public void unknownSenderIsDetectedUntilIgnored() throws Exception {
        gw.host(0x0A0B0C, 0, true, -10, 2, 3.5);
        gw.start();
        connect();
        await("detected", () -> state().getJSONArray("detected").length() == 1);
        assertEquals("0.10.11.12", state().getJSONArray("detected").getJSONObject(0).getString("macStr"));
        // out of reach: once the link is lost, every packet sent has been read
        gw.stop();
        await("lost", () -> "error".equals(link().getString("status")));
        // Ignoring is checked only after the link is lost, so no later packet can list the sender
        // again.
        assertTrue(call("ignoreDetected", "{\"mac\":" + 0x0A0B0C + "}").getBoolean("ok"));
        assertEquals(0, state().getJSONArray("detected").length());
    }

    @Test
    public void relayOrderCarriesTheAskedOutputAndItsStateComesBack() throws Exception {
        int mac = 0x020304;
        gw.host(mac, 2, false);
        gw.start();
        assertTrue(call("addSensor", "{\"mac\":\"2.3.4\",\"type\":2}").getBoolean("ok"));
        // The relay order is asked before connecting; after the connect the Gateway's outputs read
        // 1, 0, and both the reading's CH1/CH2 and the wanted ch1/ch2 agree.
        assertTrue(call("setRelay", "{\"mac\":" + mac + ",\"ch\":1,\"on\":true}").getBoolean("ok"));
        connect();
        await("relay state", () -> sensor(mac).has("last"));
        assertArrayEquals(new int[]{1, 0}, gw.outputs(mac));
        JSONObject s = sensor(mac);
        assertEquals(1, s.getJSONObject("last").getJSONObject("ext").getInt("CH1"));
        assertEquals(0, s.getJSONObject("last").getJSONObject("ext").getInt("CH2"));
        assertEquals(1, s.getJSONObject("wanted").getInt("ch1"));
        assertEquals(0, s.getJSONObject("wanted").getInt("ch2"));
    }

    @Test
    public void queryGatewayLogsTheRegisters() throws Exception {
        gw.start();
        connect();
        radioDone();                         // lecture faite à la connexion
        // Bank 0 registers 4 and 3 are set to 5 and 2; the log shows each as hex bytes, as in "reg
        // 0x4 = 05".
        gw.set(0, 4, 5);
        gw.set(0, 3, 2);
        assertTrue(call("queryGateway", "").getBoolean("ok"));
        await("registers", () -> logHas("registre banque 0 reg 0x4 = 05"));
        assertTrue(logHas("registre banque 0 reg 0x3 = 02"));
        assertTrue(logHas("registre banque 0 reg 0x0 = 21 43 05 00 00 00 00 00"));
        assertTrue(logHas("registre banque 1 reg 0x2 = 01 01 08 01 00 14"));
    }

    @Test
    public void radioActionsChangeTheGatewayRegisters() throws Exception {
        gw.start();
        connect();
        radioDone();
        // Bank 1 register 2 gets six bytes; the read reports hops 15 from the third byte and
        // dutyDiv 10 from the sixth.
        gw.set(1, 2, 1, 1, 15, 1, 0, 10);
        assertTrue(call("radioRead", "").getBoolean("ok"));
        JSONObject r = radioDone();
        assertEquals(15, r.getInt("hops"));
        assertEquals(10, r.getInt("dutyDiv"));
        assertEquals(0, r.getInt("nodeType"));
        assertEquals("0.5.67.33", state().getJSONObject("gateway").getString("mesh"));

        // radioNormal writes hops 10 into the third byte and div 40 into the sixth, reads them
        // back, and keeps them as radio.normal.
        assertTrue(call("radioNormal", "{\"hops\":10,\"div\":40,\"bcastIn\":1}").getBoolean("ok"));
        assertEquals(40, radioDone().getInt("dutyDiv"));
        assertArrayEquals(new byte[]{1, 1, 10, 1, 0, 40}, gw.reg(1, 2));
        assertEquals(40, radio().getJSONObject("normal").getInt("dutyDiv"));

        // Install mode for 30 minutes writes dutyDiv 5 and sets installUntil; ending it writes
        // back the normal 40 and clears installUntil.
        assertTrue(call("radioInstall", "{\"minutes\":30}").getBoolean("ok"));
        assertEquals(5, radioDone().getInt("dutyDiv"));
        assertEquals(5, gw.reg(1, 2)[5]);
        assertTrue(radio().has("installUntil"));

        assertTrue(call("radioInstallEnd", "").getBoolean("ok"));
        assertEquals(40, radioDone().getInt("dutyDiv"));
        assertEquals(40, gw.reg(1, 2)[5]);
        assertFalse(radio().has("installUntil"));

        // Combo 9 is written as bank 0 register 3 = 1 and register 4 = 3, with the previous combo
        // 0 kept as radio.backup; the revert writes both back to 0 and drops backup.
        assertTrue(call("radioChannel", "{\"combo\":9}").getBoolean("ok"));
        assertEquals(9, radioDone().getInt("combo"));
        assertArrayEquals(new byte[]{1}, gw.reg(0, 3));
        assertArrayEquals(new byte[]{3}, gw.reg(0, 4));
        assertEquals(0, radio().getJSONObject("backup").getInt("combo"));

        assertTrue(call("radioChannelRevert", "").getBoolean("ok"));
        assertEquals(0, radioDone().getInt("combo"));
        assertArrayEquals(new byte[]{0}, gw.reg(0, 3));
        assertArrayEquals(new byte[]{0}, gw.reg(0, 4));
        assertFalse(radio().has("backup"));
    }

    @Test
    public void moduleThatIsNotAGatewayIsNeverWritten() throws Exception {
        // Bank 0 register 7 set to 3 is read back as nodeType 3; both radioNormal and radioChannel
        // then end with the not-a-gateway error.
        gw.set(0, 7, 3);
        gw.start();
        connect();
        await("read", () -> radio().has("read") && !radio().getBoolean("busy"));
        assertEquals(3, radio().getJSONObject("read").getInt("nodeType"));
        assertTrue(call("radioNormal", "{\"hops\":10,\"div\":40,\"bcastIn\":1}").getBoolean("ok"));
        await("refused", () -> !radio().getBoolean("busy"));
        assertTrue(radio().getString("error").contains("n'est pas une passerelle"));
        assertTrue(call("radioChannel", "{\"combo\":9}").getBoolean("ok"));
        await("refused", () -> !radio().getBoolean("busy"));
        assertTrue(radio().getString("error").contains("n'est pas une passerelle"));
        for (byte[] p : gw.received) assertEquals(3, p[0]);   // lectures seulement
        // Bank 1 register 2 still holds a default RadioConfig's bytes, so no write reached it.
        assertArrayEquals(new RadioConfig().dynBytes(), gw.reg(1, 2));
    }

    @Test
    public void devicesListsBondedOnesAndScanReportsFoundOnes() throws Exception {
        gw.start();
        // Without Bluetooth permissions, devices answers needPermission; once they are granted,
        // the Gateway is listed with its name and address.
        assertTrue(call("devices", "").getBoolean("needPermission"));
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        JSONObject d = call("devices", "").getJSONArray("devices").getJSONObject(0);
        assertEquals("Passerelle érablière", d.getString("name"));
        assertEquals(ADDR, d.getString("address"));

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        call("btScan", "");
        // btScan starts discovery; a found device is then sent as an ACTION_FOUND broadcast and
        // must reach the page as an onBtDevice script.
        await("discovery", bt::isDiscovering);
        BluetoothDevice other = bt.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Passerelle voisine");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        JSONObject found = new JSONObject(jsArg(awaitJs("onBtDevice")));
        assertEquals("Passerelle voisine", found.getString("name"));
        assertEquals("00:11:22:33:44:66", found.getString("address"));
        call("btScanStop", "");
        await("stopped", () -> !bt.isDiscovering());
    }

    @Test
    public void failedConnectIsReportedThenRetried() throws Exception {
        // Unreachable first: the connect fails and link.detail carries the Gateway's message; once
        // it is started, the app's own retry reaches connected without another setSource.
        gw.unreachable("Passerelle hors de portée");
        call("setSource", "{\"source\":\"bluetooth\",\"address\":\"" + ADDR + "\"}");
        await("error", () -> "error".equals(link().getString("status")));
        assertEquals("Passerelle hors de portée", link().getString("detail"));
        gw.start();
        await("retried", () -> "connected".equals(link().getString("status")));
    }
}
