package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selnelin.base.stubs.Portal;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PortalTest extends AppTest {

    private Portal portal;

    @Override
    protected void beforeLaunch() {
        portal = Portal.start();
        portal.addAccount("erable", "sirop-2024");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private JSONObject sync() throws Exception {
        return state().getJSONObject("sync");
    }

    /** Le lien par code QR est fait et son envoi terminé. */
    private void awaitLinked(String account) throws Exception {
        await("premier envoi", () -> portal.rows(account, "Data").size() == 1 && !sync().getBoolean("busy")
                && sync().getLong("lastOk") > 0);
    }

    @Test
    public void linkPortalUploadsTheSnapshotAndTheNextUploadPutsTheSameDocument() throws Exception {
        assertTrue(call("linkPortal", "{\"text\":\"u:erable\\npw:sirop-2024\"}").getBoolean("ok"));
        awaitLinked("erable");
        assertEquals("erable", sync().getString("account"));
        JSONObject first = portal.rows("erable", "Data").get(0);
        assertTrue(first.getString("data").startsWith("<database><table name='nwkSensors'>"));
        assertEquals(String.valueOf(state().getJSONObject("gateway").getInt("tableId")), first.getString("table"));

        call("testSync", "");
        assertEquals("\"\"", jsArg(awaitJs("onTestResult")));

        call("syncNow", "");
        await("second envoi", () -> !portal.rows("erable", "Data").get(0).getString("_etag")
                .equals(first.getString("_etag")) && !sync().getBoolean("busy"));
        List<JSONObject> rows = portal.rows("erable", "Data");
        assertEquals(1, rows.size());
        assertEquals(first.getString("_id"), rows.get(0).getString("_id"));
        assertEquals(rows.get(0).getString("_etag"), hub.pref("syncEtag", ""));
    }
}
