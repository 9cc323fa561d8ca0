package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.Reading;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The jobs Hub and Bridge hold, on a fresh tablet, called as the page calls them. */
public class JobsTest extends AppTest {

    private static final int TANK = NodePacket.parseMac("0.1.50.10");

    @Test
    public void pinSetupRefusesWeakPinsThenCheckAndChange() throws Exception {
        assertEquals("Le NIP doit faire exactement 4 chiffres.", error("pinSetup", "{\"pin\":\"482\"}"));
        assertTrue(error("pinSetup", "{\"pin\":\"1234\"}").startsWith("Ce NIP est trop facile"));
        assertTrue(error("pinSetup", "{\"pin\":\"7777\"}").startsWith("Ce NIP est trop facile"));
        assertFalse(state().getJSONObject("pin").getBoolean("set"));

        ok("pinSetup", "{\"pin\":\"4821\"}");
        JSONObject pin = state().getJSONObject("pin");
        assertTrue(pin.getBoolean("set"));
        assertTrue(pin.getBoolean("unlocked"));
        assertTrue(error("pinSetup", "{\"pin\":\"5930\"}").startsWith("Un NIP est déjà choisi"));

        JSONObject wrong = call("pinCheck", "{\"pin\":\"1111\"}");
        assertEquals("wrong", wrong.getString("error"));
        assertEquals(4, wrong.getInt("left"));
        // Le NIP actuel faux compte parmi les essais.
        assertEquals("NIP actuel incorrect (3 essai(s) restant(s)).",
                error("pinChange", "{\"old\":\"0000\",\"pin\":\"5930\"}"));
        ok("pinChange", "{\"old\":\"4821\",\"pin\":\"5930\"}");
        assertEquals("wrong", call("pinCheck", "{\"pin\":\"4821\"}").getString("error"));
        ok("pinCheck", "{\"pin\":\"5930\"}");
    }

    @Test
    public void limitsThemeUiBlobWelcomeAndGatewayName() throws Exception {
        assertTrue(state().getBoolean("firstRun"));
        ok("saveLimits", "{\"vac\":45,\"bat\":0,\"stale\":\"x\",\"levelHigh\":95,\"vacOn\":true}");
        JSONObject lim = state().getJSONObject("limits");
        assertEquals(30, lim.getDouble("vac"), 0);
        assertEquals(1, lim.getDouble("bat"), 0);
        assertEquals(60, lim.getDouble("stale"), 0);
        assertEquals(95, lim.getDouble("levelHigh"), 0);
        assertTrue(lim.getBoolean("vacOn"));
        assertTrue(lim.getLong("at") > 0);

        ok("saveUiTheme", "{\"theme\":\"dark\"}");
        assertEquals("dark", state().getJSONObject("uiPrefs").getString("theme"));
        ok("saveUiTheme", "{\"theme\":\"rose\"}");
        assertEquals("", state().getJSONObject("uiPrefs").getString("theme"));

        ok("uiSettings", "{\"blob\":\"{\\\"tab\\\":\\\"carte\\\"}\"}");
        assertEquals("carte", hub.backupContent().getJSONObject("ui").getString("tab"));

        ok("welcomeDone", "");
        assertFalse(state().getBoolean("firstRun"));

        StringBuilder longName = new StringBuilder(" Cabane\n\tnord\u0007");
        for (int i = 0; i < 50; i++) longName.append('x');
        ok("setGatewayName", new JSONObject().put("name", longName).toString());
        String name = state().getJSONObject("gateway").getString("name");
        assertEquals(Hub.NAME_MAX, name.length());
        assertTrue(name, name.startsWith("Cabane nord xxx"));
    }

    @Test
    public void addUpdateHistoryAndDeleteSensor() throws Exception {
        assertEquals("Adresse illisible. Exemple : 0.1.40.40", error("addSensor", "{\"mac\":\"0.1.x.10\",\"type\":1}"));
        assertEquals("Choisissez le type de capteur.", error("addSensor", "{\"mac\":\"0.1.50.10\"}"));
        ok("addSensor", "{\"mac\":\"0.1.50.10\",\"type\":1,\"name\":\" Bassin \"}");
        assertEquals("Ce capteur est déjà dans la liste.", error("addSensor", "{\"mac\":\"0.1.50.10\",\"type\":1}"));
        assertEquals("Capteur introuvable.", error("updateSensor", "{\"mac\":1}"));

        Reading r = new Reading();
        r.mac = TANK;
        r.typeId = 1;
        r.ts = System.currentTimeMillis() - 60_000L;
        r.data1 = 30.0;
        r.ext.put("LEVEL", 30.0);
        hub.store.saveReading(r);
        // Étendue 80 et réservoir de 1200 gal : 30 / 80 = 37,5 % → 450 gal ; une forme inconnue est écartée.
        ok("updateSensor", "{\"mac\":" + TANK + ",\"cal\":{\"empty\":96,\"range\":80},"
                + "\"meta\":{\"tankType\":\"seve\",\"tankGallons\":\"1200\",\"tankShape\":\"sphere\"}}");
        JSONObject s = state().getJSONArray("sensors").getJSONObject(0);
        assertEquals("Bassin", s.getString("name"));
        assertEquals(80, s.getJSONObject("cal").getDouble("range"), 0);
        assertEquals(30, s.getJSONObject("last").getDouble("d1"), 0);
        assertEquals(450, s.getLong("gallons"));
        assertEquals("gal US", s.getString("gallonUnit"));
        assertEquals("1200", s.getJSONObject("meta").getString("tankGallons"));
        assertFalse(s.getJSONObject("meta").has("tankShape"));
        // Cylindre de 20 po de rayon et 60 po de haut, niveau lu en cm : 30 cm = 11,8 po → 14 842 po³ = 64 gal US.
        ok("updateSensor", "{\"mac\":" + TANK + ",\"cal\":{\"empty\":96,\"range\":80},\"meta\":{\"tankShape\":"
                + "\"cylinder\",\"tankR1\":\"20\",\"tankHeight\":\"60\",\"levelUnit\":\"cm\"}}");
        assertEquals(64, state().getJSONArray("sensors").getJSONObject(0).getLong("gallons"));

        JSONArray h = new JSONArray(bridge.call("history", "{\"mac\":" + TANK + ",\"hours\":2}"));
        assertEquals(1, h.length());
        assertEquals(30, h.getJSONObject(0).getDouble("d1"), 0);

        ok("deleteSensor", "{\"mac\":" + TANK + "}");
        assertEquals(0, state().getJSONArray("sensors").length());
        assertEquals(0, new JSONArray(bridge.call("history", "{\"mac\":" + TANK + "}")).length());
        assertEquals("Capteur introuvable.", error("deleteSensor", "{\"mac\":" + TANK + "}"));
    }

    @Test
    public void parseQrLabelsAndScanResultReachesThePage() throws Exception {
        JSONObject q = call("parseQr", "{\"text\":\"M:0.1.40.40; T:0; S:ab12\"}");
        assertTrue(q.getBoolean("ok"));
        assertEquals("0.1.40.40", q.getString("macStr"));
        assertEquals("vacuum", q.getString("category"));
        assertEquals("AB12", q.getString("serial"));
        assertFalse(q.getBoolean("known"));
        JSONObject gw = call("parseQr", "{\"text\":\"S:GW7 B:a4c1-38b2-09ff\"}");
        assertFalse(gw.getBoolean("ok"));
        assertEquals("A4:C1:38:B2:09:FF", gw.getString("gatewayBt"));
        assertEquals("GW7", gw.getString("gatewaySerial"));
        assertEquals("Code vide.", error("parseQr", "{\"text\":\"  \"}"));

        ok("scanQr", "{\"hint\":\"Étiquette du capteur\"}");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("Étiquette du capteur", scan.intent.getStringExtra("PROMPT_MESSAGE"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "M:0.1.40.40 T:0"));
        assertEquals("\"M:0.1.40.40 T:0\"", jsArg(awaitJs("onScan")));
    }

    @Test
    public void demoShowsSimulatedSensorsAndRefusesSensorEdits() throws Exception {
        ok("setSource", "{\"source\":\"demo\"}");
        await("a demo reading", () -> {
            JSONObject first = state().getJSONArray("sensors").getJSONObject(0);
            return first.has("last") && first.getJSONObject("last").getJSONObject("ext").has("PRESSURE");
        });
        JSONObject s = state();
        assertTrue(s.getBoolean("demo"));
        assertEquals("demo", s.getJSONObject("link").getString("status"));
        JSONArray sensors = s.getJSONArray("sensors");
        assertEquals(5, sensors.length());
        assertEquals("Vide ligne 1", sensors.getJSONObject(0).getString("name"));
        assertEquals("Bassin d'eau", sensors.getJSONObject(3).getString("name"));

        assertEquals("Le mode démonstration ne permet pas d'ajouter de capteur.",
                error("addSensor", "{\"mac\":\"0.1.50.11\",\"type\":1}"));
        assertEquals("Le mode démonstration ne permet pas de modifier les capteurs.",
                error("updateSensor", "{\"mac\":" + TANK + ",\"name\":\"x\"}"));
        assertEquals("Le mode démonstration ne permet pas de supprimer les capteurs.",
                error("deleteSensor", "{\"mac\":" + TANK + "}"));

        ok("setSource", "{\"source\":\"bluetooth\"}");
        s = state();
        assertFalse(s.getBoolean("demo"));
        assertEquals(0, s.getJSONArray("sensors").length());
        assertEquals("none", s.getJSONObject("link").getString("status"));
    }

    @Test
    public void windowClipboardSettingsScreensAndLog() throws Exception {
        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        ok("keepAwake", "{\"on\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & keep);
        ok("keepAwake", "{\"on\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & keep);

        ok("copy", "{\"text\":\"0.1.40.40\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.1.40.40", cm.getPrimaryClip().getItemAt(0).getText().toString());

        String pkg = "package:" + activity.getPackageName();
        String[][] screens = {
                {"bluetoothSettings", Settings.ACTION_BLUETOOTH_SETTINGS, null},
                {"appSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg},
                {"locationSettings", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null},
                {"overlayPermission", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg},
                {"updatePermission", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg}};
        for (String[] sc : screens) {
            ok(sc[0], "");
            Intent i = shadowOf(activity).getNextStartedActivity();
            assertEquals(sc[0], sc[1], i.getAction());
            assertEquals(sc[0], sc[2], i.getData() == null ? null : i.getData().toString());
            assertNotEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        ok("setGatewayName", "{\"name\":\"Cabane\"}");
        JSONObject newest = new JSONArray(bridge.call("log", "")).getJSONObject(0);
        assertEquals("passerelle", newest.getString("kind"));
        assertEquals("Nom de la passerelle : Cabane", newest.getString("text"));
    }

    @Test
    public void exitAppGoesToBackgroundOrCloses() throws Exception {
        ok("exitApp", "{\"mode\":\"background\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        ok("exitApp", "{\"mode\":\"close\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(MonitorService.class.getName(), stopped.getComponent().getClassName());
    }
}
