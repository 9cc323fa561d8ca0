package ca.selnelin.base;

import ca.selnelin.base.stubs.DownloadServer;
import ca.selnelin.base.stubs.Gateway;
import ca.selnelin.base.stubs.Portal;
import ca.selnelin.base.stubs.StatsServer;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the app started here (README). MainActivity and MonitorService run with the
 * stand-ins of stubs/ (a gateway hosting a vacuum sensor and a thermometer, the portal with an
 * account, the download and statistics servers); the state the page reads is printed.
 * {@code mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
public class RunApp extends AppTest {

    private static final String GATEWAY = "00:11:22:33:44:55";

    private Portal portal;
    private Gateway gateway;
    private DownloadServer downloads;
    private StatsServer stats;

    @Override
    protected void beforeLaunch() throws Exception {
        portal = Portal.start();
        portal.addAccount("erabliere", "sirop-2024");
        downloads = DownloadServer.start();
        downloads.put("selnelin-version.json", "{\"versionName\":\"1.0\",\"versionCode\":1,\"apk\":\"selnelin-1.apk\"}"
                .getBytes("UTF-8"));
        stats = StatsServer.start();
        gateway = new Gateway(GATEWAY, "Passerelle de l'érablière");
        // Per Gateway.host: a vacuum sensor (type 0) at -22.4 psi, 2.5 °C and 3.6 V, and an RTD
        // thermometer (type 22) at -3.5 °C and 3.5 V. Neither reports by itself, so each reading
        // has to be polled.
        gateway.host(0x010203, 0, false, -22.4, 2.5, 3.6);
        gateway.host(0x010204, 22, false, -3.5, 3.5);
        gateway.start();
        // Written before launch, so the app starts already paired and syncing. The account and
        // password must be the ones just added to the portal, or sync is refused with 401.
        RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE).edit()
                .putString("btAddress", GATEWAY).putString("btName", gateway.name)
                .putString("syncAccount", "erabliere").putString("syncPass", "sirop-2024")
                .putBoolean("syncOn", true).commit();
    }

    @After
    public void stopStandIns() throws Exception {
        gateway.stop();
        portal.stop();
        downloads.stop();
        stats.stop();
    }

    @Test
    public void run() throws Exception {
        call("addSensor", "{\"mac\":\"1.2.3\",\"type\":0,\"name\":\"Ligne du haut\"}");
        call("addSensor", "{\"mac\":\"1.2.4\",\"type\":22,\"name\":\"Cabane\"}");
        startMonitor();
        // Waits until the second sensor added, the thermometer, has a reading.
        await("readings", () -> state().getJSONArray("sensors").getJSONObject(1).has("last"));
        await("sent to the portal", () -> state().getJSONObject("sync").getLong("lastOk") > 0);
        JSONObject s = state();
        s.remove("kinds");
        System.out.println(s.toString(2));
    }
}
