/*
 * Exercises the tablet's sync with a Portal server that each test starts in beforeLaunch and stops
 * in @After. The tablet starts with PIN 2580 already saved, so it begins locked. Most tests link
 * an account through connectAccount or linkPortal and wait for the first upload. They then drive
 * MonitorService.tick with times an hour or more ahead, so each tick runs a sync round. Assertions
 * compare rows the portal holds (Data, NodeMeta, Settings, RemoteCtrl, AppRequest, Backup) with
 * what state() reports. Replies sent to the page are read with awaitJs and jsArg.
 */
package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ca.selnelin.base.core.Pin;
import ca.selnelin.base.stubs.Portal;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PortalTest extends AppTest {

    /**
     * A new server for each test. beforeLaunch gives it the account "erable" and stopPortal stops
     * it after each test.
     */
    private Portal portal;

    /** Un portail neuf avec le compte « erable » ; la tablette a un NIP (2580), verrouillé. */
    @Override
    protected void beforeLaunch() {
        portal = Portal.start();
        portal.addAccount("erable", "sirop-2024");
        String salt = Pin.newSalt();
        // Stored before launch, so the app finds a PIN set and starts locked. Disconnecting then
        // needs pinCheck first.
        RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE).edit()
                .putString("pin.salt", salt).putString("pin.hash", Pin.hash(salt, "2580")).commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private JSONObject sync() throws Exception {
        return state().getJSONObject("sync");
    }

    /** Le compte est lié et son premier envoi terminé. */
    private void awaitLinked(String account) throws Exception {
        // Linked means exactly one Data row on the portal, no round in progress, and a recorded
        // successful sync time.
        await("premier envoi", () -> portal.rows(account, "Data").size() == 1 && !sync().getBoolean("busy")
                && sync().getLong("lastOk") > 0);
    }

    /** Compte saisi à la main, premier tour fait, puis la veille démarrée (son tick tout de suite). */
    private MonitorService link() throws Exception {
        call("connectAccount", "{\"account\":\"erable\",\"password\":\"sirop-2024\"}");
        awaitLinked("erable");
        // The monitor is started only after the first round has finished. The tick calls that
        // follow are then the only rounds the test runs.
        return startMonitor();
    }

    private JSONObject sensor() throws Exception {
        return state().getJSONArray("sensors").getJSONObject(0);
    }

    /**
     * Gives a six-digit code that always differs from the one the portal last sent. It is used to
     * check that a wrong code is refused.
     */
    private static String other(String code) {
        return "000000".equals(code) ? "111111" : "000000";
    }

    @Test
    public void linkPortalUploadsTheSnapshotAndTheNextUploadPutsTheSameDocument() throws Exception {
        // The link text holds the account after "u:" and the password after "pw:" on separate
        // lines.
        assertTrue(call("linkPortal", "{\"text\":\"u:erable\\npw:sirop-2024\"}").getBoolean("ok"));
        awaitLinked("erable");
        assertEquals("erable", sync().getString("account"));
        JSONObject first = portal.rows("erable", "Data").get(0);
        assertTrue(first.getString("data").startsWith("<database><table name='nwkSensors'>"));
        assertEquals(String.valueOf(state().getJSONObject("gateway").getInt("tableId")), first.getString("table"));

        call("testSync", "");
        // An empty string in onTestResult means the test sync found no error.
        assertEquals("\"\"", jsArg(awaitJs("onTestResult")));

        call("syncNow", "");
        // The round is over once the stored Data row has a new _etag and busy is false.
        await("second envoi", () -> !portal.rows("erable", "Data").get(0).getString("_etag")
                .equals(first.getString("_etag")) && !sync().getBoolean("busy"));
        List<JSONObject> rows = portal.rows("erable", "Data");
        assertEquals(1, rows.size());
        assertEquals(first.getString("_id"), rows.get(0).getString("_id"));
        // The second upload replaced the same row (same _id, one row) rather than adding one. The
        // tablet keeps the new etag in the syncEtag preference.
        assertEquals(rows.get(0).getString("_etag"), hub.pref("syncEtag", ""));
    }

    @Test
    public void aRefusedAccountIsReportedAndDisconnectingNeedsThePin() throws Exception {
        call("connectAccount", "{\"account\":\"erable\",\"password\":\"faux\"}");
        await("refus", () -> sync().getString("lastError").equals("Compte ou mot de passe refusé."));
        call("testSync", "");
        assertEquals("\"Compte ou mot de passe refusé.\"", jsArg(awaitJs("onTestResult")));

        // The tablet is still locked, so disconnecting answers "pin" until the right PIN is
        // checked.
        assertEquals("pin", call("disconnectPortal", "").getString("error"));
        assertTrue(call("pinCheck", "{\"pin\":\"2580\"}").getBoolean("ok"));
        assertTrue(call("disconnectPortal", "").getBoolean("ok"));
        assertEquals("", sync().getString("account"));
        assertFalse(sync().getBoolean("enabled"));
        assertFalse(state().getJSONObject("season").getBoolean("linked"));
    }

    @Test
    public void theSyncIntervalPacesTheRoundsOfTheMonitorTick() throws Exception {
        MonitorService svc = link();
        // Rounds are spaced 15 minutes apart. The ticks below are timed against this interval.
        call("setSyncInterval", "{\"min\":15}");
        assertEquals(15, sync().getInt("intervalMin"));
        long t = System.currentTimeMillis() + 3_600_000L;
        svc.tick(t);
        portal.insert("erable", "Settings", new JSONObject().put("key", "seasonMode").put("mode", "install"));
        // Only 10 minutes after the round at t, so no round runs and the portal's new mode is not
        // yet read.
        svc.tick(t + 10 * 60_000L);
        assertEquals("active", state().getJSONObject("season").getString("mode"));
        // At 15 minutes a round runs and picks up the install mode.
        svc.tick(t + 15 * 60_000L);
        assertEquals("install", state().getJSONObject("season").getString("mode"));
    }

    @Test
    public void aSyncRoundMergesSensorSettingsBothWaysAndAppliesPortalCommands() throws Exception {
        assertTrue(call("addSensor", "{\"mac\":\"0.1.40.40\",\"type\":1,\"name\":\"Bassin nord\"}").getBoolean("ok"));
        int mac = sensor().getInt("mac");
        MonitorService svc = link();
        JSONObject row = portal.rows("erable", "NodeMeta").get(0);
        assertEquals("Bassin nord", row.getString("name"));

        // A name changed on the portal comes down to the tablet on the next round. A later local
        // rename goes back up the same way.
        portal.update("erable", "NodeMeta", row.getString("_id"), new JSONObject().put("name", "Bassin sud"));
        long t = System.currentTimeMillis() + 3_600_000L;
        svc.tick(t);
        assertEquals("Bassin sud", sensor().getString("name"));

        call("updateSensor", "{\"mac\":" + mac + ",\"name\":\"Bassin est\"}");
        svc.tick(t += 3_600_000L);
        assertEquals("Bassin est", portal.rows("erable", "NodeMeta").get(0).getString("name"));
        // Only the level range changes: it still reaches the portal.
        call("updateSensor", "{\"mac\":" + mac + ",\"cal\":{\"range\":80}}");
        svc.tick(t += 3_600_000L);
        // Portal fields are strings, so the range arrives as "80".
        assertEquals("80", portal.rows("erable", "NodeMeta").get(0).getString("calRange"));

        String table = String.valueOf(state().getJSONObject("gateway").getInt("tableId"));
        portal.insert("erable", "RemoteCtrl", new JSONObject().put("table", table).put("data", "<row><_id>"
                + (1000 + mac) + "</_id><name>Cabane</name><configuration>LVLRANGE=95</configuration></row>"));
        svc.tick(t += 3_600_000L);
        assertEquals("Cabane", sensor().getString("name"));
        assertEquals(95, sensor().getJSONObject("cal").getDouble("range"), 0);
        // After the command is applied, its data is emptied on the portal.
        assertEquals("", portal.rows("erable", "RemoteCtrl").get(0).getString("data"));
    }

    @Test
    public void aSyncRoundTakesNewerPortalSettingsAndSendsNewerLocalLimits() throws Exception {
        long at = System.currentTimeMillis();
        // The settings carry at = now. The portal's limits, season mode and theme are taken during
        // the link round.
        portal.insert("erable", "Settings", new JSONObject().put("key", "deviceLimits").put("vac", 22)
                .put("bat", 30).put("stale", 45).put("levelHigh", 85).put("vacOn", true).put("at", at));
        portal.insert("erable", "Settings", new JSONObject().put("key", "seasonMode").put("mode", "install")
                .put("dataFrom", 0).put("since", at).put("resetAt", 0));
        portal.setUi("erable", new JSONObject().put("theme", "dark"), at);
        MonitorService svc = link();
        JSONObject st = state();
        assertEquals(22, st.getJSONObject("limits").getDouble("vac"), 0.01);
        assertTrue(st.getJSONObject("limits").getBoolean("vacOn"));
        assertEquals("dark", st.getJSONObject("uiPrefs").getString("theme"));
        assertEquals("install", st.getJSONObject("season").getString("mode"));
        assertTrue(st.getJSONObject("season").getBoolean("managed"));

        call("saveLimits", "{\"vac\":18,\"bat\":25,\"stale\":30,\"levelHigh\":95,\"vacOn\":false}");
        // The limits saved on the tablet after linking are newer than the portal's, so this round
        // writes them to the Settings row.
        svc.tick(System.currentTimeMillis() + 3_600_000L);
        JSONObject sent = portal.rows("erable", "Settings").get(0);
        assertEquals(18, sent.getDouble("vac"), 0.01);
        assertFalse(sent.getBoolean("vacOn"));
    }

    @Test
    public void aReadOnlyAccountIsReadButNotWritten() throws Exception {
        portal.setReadOnly("erable", true);
        portal.insert("erable", "Settings", new JSONObject().put("key", "seasonMode").put("mode", "install"));
        call("addSensor", "{\"mac\":\"0.1.40.41\",\"type\":0,\"name\":\"Ligne 3\"}");
        call("saveLimits", "{\"vac\":18,\"bat\":25,\"stale\":30,\"levelHigh\":95}");
        call("connectAccount", "{\"account\":\"erable\",\"password\":\"sirop-2024\"}");
        // The portal refuses writes with HTTP 403.
        await("refus d'écrire", () -> sync().getString("lastError").endsWith("(HTTP 403).") && !sync().getBoolean("busy"));
        assertEquals("install", state().getJSONObject("season").getString("mode"));
        assertEquals("", sync().getString("metaError"));
        assertEquals(0, portal.rows("erable", "NodeMeta").size());
        // The portal's season mode was still read and applied, yet no NodeMeta, Settings or Data
        // row was written.
        assertEquals(1, portal.rows("erable", "Settings").size());
        assertEquals(0, portal.rows("erable", "Data").size());
    }

    @Test
    public void aCodeFromThePortalLetsAForgottenPinBeReplaced() throws Exception {
        portal.setContact("erable", "jean@ferme.example", "+1 819 555 0142");
        link();
        call("pinCodeRequest", "{\"channel\":\"sms\"}");
        assertEquals("+1 819 555 0142", new JSONObject(jsArg(awaitJs("onPinCode"))).getString("to"));
        // A wrong code is refused, and pinSetAfterCode stays refused until a correct code is
        // confirmed.
        call("pinCodeConfirm", "{\"code\":\"" + other(portal.lastCode()) + "\"}");
        assertTrue(awaitJs("Code incorrect.").contains("\"ok\":false"));
        assertFalse(call("pinSetAfterCode", "{\"pin\":\"4071\"}").getBoolean("ok"));

        call("pinCodeConfirm", "{\"code\":\"" + portal.lastCode() + "\"}");
        awaitJs("\"step\":\"confirm\"");
        // After the correct code, the new PIN replaces 2580.
        assertTrue(call("pinSetAfterCode", "{\"pin\":\"4071\"}").getBoolean("ok"));
        assertFalse(call("pinCheck", "{\"pin\":\"2580\"}").getBoolean("ok"));
        assertTrue(call("pinCheck", "{\"pin\":\"4071\"}").getBoolean("ok"));
    }

    @Test
    public void theSeasonModeIsSetOnThePortalWithTheOwnersPassword() throws Exception {
        link();
        call("setSeasonPortal", "{\"mode\":\"install\",\"password\":\"faux\"}");
        assertEquals("Mot de passe du propriétaire incorrect.",
                new JSONObject(jsArg(awaitJs("onSeasonPortal"))).getString("error"));
        // A wrong owner password leaves the mode unchanged.
        assertEquals("active", state().getJSONObject("season").getString("mode"));

        call("setSeasonPortal", "{\"mode\":\"install\",\"password\":\"sirop-2024\"}");
        awaitJs("onSeasonPortal({\"ok\":true})");
        JSONObject season = state().getJSONObject("season");
        assertEquals("install", season.getString("mode"));
        // The mode set with the right password is both written to the portal's Settings row and
        // marked as managed on the tablet.
        assertTrue(season.getBoolean("managed"));
        assertEquals("install", portal.rows("erable", "Settings").get(0).getString("mode"));
    }

    @Test
    public void signupMakesTheAccountOnceItsCodeIsGivenThenLogsIn() throws Exception {
        call("signupConfig", "");
        assertEquals("open", new JSONObject(jsArg(awaitJs("onSignupConfig"))).getString("mode"));
        String form = "\"name\":\"Bouleau\",\"password\":\"coulee-2025\"";
        call("signup", "{" + form + ",\"email\":\"marie@bouleau.example\",\"channel\":\"email\"}");
        assertEquals("marie@bouleau.example", new JSONObject(jsArg(awaitJs("onSignupStep"))).getString("to"));

        // A wrong code gets an onSignup reply with "Code incorrect.". A resend then lets the
        // correct code finish the signup.
        call("signupVerify", "{" + form + ",\"code\":\"" + other(portal.lastCode()) + "\"}");
        assertTrue(awaitJs("Code incorrect.").contains("onSignup("));
        call("signupResend", "{\"name\":\"Bouleau\",\"channel\":\"email\"}");
        awaitJs("onSignupResent");
        call("signupVerify", "{" + form + ",\"code\":\"" + portal.lastCode() + "\"}");
        awaitJs("onSignup({\"ok\":true})");
        // The account name typed as "Bouleau" is linked as "bouleau".
        assertEquals("bouleau", sync().getString("account"));
        awaitLinked("bouleau");
    }

    @Test
    public void aBackupAskedByThePortalIsDoneAndTheRequestMarkedDone() throws Exception {
        // The request is already pending when the account links. The first round handles it,
        // marking it done and tagging it with this gateway's table.
        portal.insert("erable", "AppRequest", new JSONObject().put("kind", "backup").put("status", "pending"));
        call("connectAccount", "{\"account\":\"erable\",\"password\":\"sirop-2024\"}");
        awaitLinked("erable");
        String table = String.valueOf(state().getJSONObject("gateway").getInt("tableId"));
        JSONObject req = portal.rows("erable", "AppRequest").get(0);
        assertEquals("done", req.getString("status"));
        assertEquals(table, req.getString("table"));
        List<JSONObject> backups = portal.rows("erable", "Backup");
        assertEquals(1, backups.size());
        assertEquals(table, backups.get(0).getString("table"));
        // The backup's content is a JSON document whose site.tableId matches the gateway table.
        assertEquals(table, new JSONObject(backups.get(0).getString("content"))
                .getJSONObject("site").get("tableId").toString());
    }
}
