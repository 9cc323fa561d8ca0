/*
 * Checks the tablet's jobs when it starts with a PIN already set and about ten hours of stored
 * readings for a sap tank and a thermometer. beforeLaunch writes the PIN salt and hash into the
 * "base" preferences and fills a Store, then closes it before the tests run. The tests then read
 * fill estimates, sap-run and temperature records through state(), try wrong PINs up to the lock,
 * switch and reset the season, and change a calibration. Every timestamp is an offset from t0, so
 * exact run starts and ends can be compared.
 */
package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.Pin;
import ca.selnelin.base.core.Reading;
import ca.selnelin.base.core.SapRuns;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The jobs on a tablet restarted with a PIN and a season of stored readings. */
public class JobsStoredTest extends AppTest {

    /**
     * The valid PIN. Its salted hash is what beforeLaunch stores, and pinCheck and the lock test
     * compare against it.
     */
    private static final String PIN = "4821";
    private static final int TANK = NodePacket.parseMac("0.1.50.10");
    private static final int THERMO = NodePacket.parseMac("0.1.60.5");
    /**
     * Milliseconds in an hour (H) and a minute (M). Every reading time is written as t0 minus a
     * multiple of these.
     */
    private static final long H = 3_600_000L, M = 60_000L;
    /**
     * Captured after the sensors are saved and before any reading is written. The assertions on
     * run start and end and on minTs depend on the stored times being exact offsets from it.
     */
    private long t0;

    @Override
    protected void beforeLaunch() {
        Context app = RuntimeEnvironment.getApplication();
        String salt = Pin.newSalt();
        // commit() writes synchronously, so the PIN is already in the preferences when the app
        // reads them at launch.
        app.getSharedPreferences("base", Context.MODE_PRIVATE).edit()
                .putString("pin.salt", salt).putString("pin.hash", Pin.hash(salt, PIN)).commit();
        Store store = new Store(app);
        Store.Sensor tank = new Store.Sensor();
        // levelRange 100 means a LEVEL reading maps one to one to percent. With the 2000-gallon
        // tank in meta, 37.8 gives 756 gal and a 30-point gain gives 600 gal.
        tank.mac = TANK; tank.name = "Bassin"; tank.type = 1; tank.cal.levelRange = 100;
        tank.meta.put("tankType", "seve");
        tank.meta.put("tankGallons", "2000");
        store.saveSensor(tank, true);
        Store.Sensor thermo = new Store.Sensor();
        thermo.mac = THERMO; thermo.name = "Cabane"; thermo.type = 22;
        store.saveSensor(thermo, true);
        t0 = System.currentTimeMillis();
        // Une coulée finie (20 → 50 % de -10 h à -7 h, vidée à -6 h), puis une montée de 0,2 %/min.
        long[] ago = {10 * H, 9 * H, 8 * H, 7 * H, 6 * H, 40 * M, 30 * M, 20 * M, 10 * M, M};
        double[] pct = {20, 30, 40, 50, 10, 30, 32, 34, 36, 37.8};
        // The last five readings climb 0.2 % per minute: 30 at -40 min, 32 at -30, 36 at -10, 37.8
        // at -1 min.
        for (int i = 0; i < ago.length; i++) store.saveReading(reading(TANK, t0 - ago[i], "LEVEL", pct[i]));
        store.saveReading(reading(THERMO, t0 - 5 * H, "TEMPERATURE", -6.5));
        store.saveReading(reading(THERMO, t0 - 3 * H, "TEMPERATURE", 11.2));
        store.saveReading(reading(THERMO, t0 - H, "TEMPERATURE", 4.0));
        // Closed here so the seeded data is not held open while the app opens its own Store.
        store.close();
    }

    /**
     * Puts the value in both data1 and ext under the given key. Sapping and temperature code may
     * read either field.
     */
    private static Reading reading(int mac, long ts, String key, double v) {
        Reading r = new Reading();
        r.mac = mac;
        r.ts = ts;
        r.data1 = v;
        r.ext.put(key, v);
        return r;
    }

    /**
     * Asks for 12 hours, which covers the oldest seeded reading at -10 h. A count of 10 for the
     * tank therefore means nothing was erased.
     */
    private int historyLength(int mac) throws Exception {
        return new JSONArray(bridge.call("history", "{\"mac\":" + mac + ",\"hours\":12}")).length();
    }

    @Test
    public void recordsFromStoredReadings() throws Exception {
        JSONObject tank = sensor(TANK);
        assertEquals(311, tank.getInt("fillEta"));          // (100 - 37,8) / 0,2
        // 37.8 % of the 2000-gallon tank is 756 gallons.
        assertEquals(756, tank.getLong("gallons"));
        await("run and temperature records", () -> state().has("sapRuns") && state().has("seasonTemp"));
        JSONObject s = state();
        JSONObject runs = s.getJSONObject("sapRuns");
        assertEquals(1, runs.getInt("count"));             // la montée en cours ne compte pas encore
        assertEquals("gal US", runs.getString("unit"));
        JSONObject run = runs.getJSONObject("large");
        assertEquals("Bassin", run.getString("name"));
        // The run starts at the 20 % sample at -10 h and ends at the 50 % peak at -7 h. The drop
        // to 10 at -6 h closes it.
        assertEquals(t0 - 10 * H, run.getLong("start"));
        assertEquals(t0 - 7 * H, run.getLong("end"));
        assertEquals(30, run.getDouble("gainPct"), 0);
        // A 30-point gain on the 2000-gallon tank is 600 gallons.
        assertEquals(600, run.getLong("volume"));
        JSONObject temp = s.getJSONObject("seasonTemp");
        assertEquals(-6.5, temp.getDouble("min"), 0);
        assertEquals(t0 - 5 * H, temp.getLong("minTs"));
        assertEquals(11.2, temp.getDouble("max"), 0);

        // Started again in the same season, the recount takes its cached records as candidates:
        // the run they hold still counts once.
        stopHub();
        // The Store keeps the same season, so the recount sees the cached record as well as the
        // stored readings. A count of 1 shows they are not added twice.
        open();
        await("runs recounted", () -> state().has("sapRuns"));
        assertEquals(1, state().getJSONObject("sapRuns").getInt("count"));

        // A sample above the peak after more than 3 h without data ends the run at its old peak.
        List<SapRuns.Run> gap = SapRuns.detect(new long[]{0, H, 2 * H, 6 * H}, new double[]{10, 15, 20, 40});
        assertEquals(1, gap.size());
        // The 40 at 6 h comes 4 h after the 20 at 2 h. The run ends at 2 h with a gain of 20 − 10
        // = 10.
        assertEquals(2 * H, gap.get(0).end);
        assertEquals(10, gap.get(0).gainPct, 0);
    }

    @Test
    public void fifthWrongPinLocksAndGatedActionsAnswerPin() throws Exception {
        assertFalse(state().getJSONObject("pin").getBoolean("unlocked"));
        JSONObject gate = call("deleteSensor", "{\"mac\":" + TANK + "}");
        assertEquals("pin", gate.getString("error"));
        // With no wrong tries yet, a gated action is refused only for lack of unlock, and lockSec
        // is 0.
        assertEquals(0, gate.getInt("lockSec"));
        // Each wrong try lowers "left" by one: 4, 3, 2, 1.
        for (int i = 1; i <= 4; i++) {
            JSONObject r = call("pinCheck", "{\"pin\":\"9" + i + "07\"}");
            assertEquals("wrong", r.getString("error"));
            assertEquals(5 - i, r.getInt("left"));
        }
        JSONObject locked = call("pinCheck", "{\"pin\":\"0000\"}");
        assertEquals("locked", locked.getString("error"));
        // The fifth wrong PIN starts a lock of at most 600 s. The lower bound of 590 allows a few
        // seconds of test run time.
        assertTrue(locked.getInt("lockSec") > 590 && locked.getInt("lockSec") <= 600);
        // Verrouillé : même le bon NIP est refusé, et les actions gardées répondent « pin ».
        assertEquals("locked", call("pinCheck", "{\"pin\":\"" + PIN + "\"}").getString("error"));
        for (String[] a : new String[][]{{"deleteSensor", "{\"mac\":" + TANK + "}"},
                {"setSeasonLocal", "{\"mode\":\"install\"}"}, {"resetLocalData", ""}}) {
            JSONObject r = call(a[0], a[1]);
            assertEquals(a[0], "pin", r.getString("error"));
            assertTrue(a[0], r.getInt("lockSec") > 590);
        }
        // Nothing the locked calls asked for was done: both sensors and all three thermometer
        // readings remain.
        assertEquals(2, state().getJSONArray("sensors").length());
        assertEquals(3, historyLength(THERMO));
    }

    @Test
    public void seasonSwitchAndResetOnTheTabletUntilThePortalManagesIt() throws Exception {
        ok("pinCheck", "{\"pin\":\"" + PIN + "\"}");
        assertEquals("Mode inconnu.", error("setSeasonLocal", "{\"mode\":\"hiver\"}"));
        ok("setSeasonLocal", "{\"mode\":\"install\"}");
        assertEquals("install", state().getJSONObject("season").getString("mode"));
        // With erase false the new season starts at or after t0, yet all 10 tank readings stay.
        ok("setSeasonLocal", "{\"mode\":\"active\",\"erase\":false}");
        JSONObject season = state().getJSONObject("season");
        assertEquals("active", season.getString("mode"));
        assertTrue(season.getLong("from") >= t0);
        assertEquals(10, historyLength(TANK));

        ok("setSeasonLocal", "{\"mode\":\"install\"}");
        // Without "erase" the switch back to active clears both sensors' history.
        ok("setSeasonLocal", "{\"mode\":\"active\"}");      // effacer par défaut
        assertEquals(0, historyLength(TANK));
        assertEquals(0, historyLength(THERMO));

        hub.store.saveReading(reading(THERMO, System.currentTimeMillis() - M, "TEMPERATURE", 3.0));
        assertEquals(1, historyLength(THERMO));
        ok("resetLocalData", "");
        assertEquals(0, historyLength(THERMO));

        // Compte lié et mode confirmé par le portail : la tablette ne décide plus.
        hub.prefs.edit().putString("syncAccount", "erabliere").putString("syncPass", "secret").apply();
        // With account and password saved, a mode applied from the portal marks the season as
        // managed. From then on the local season switch and data reset are refused.
        hub.portalModeApplied("active", 0, false);
        assertTrue(state().getJSONObject("season").getBoolean("managed"));
        assertTrue(error("setSeasonLocal", "{\"mode\":\"install\"}").startsWith("Le mode est géré par le portail"));
        assertTrue(error("resetLocalData", "").startsWith("Le compte du portail gère les données"));
        assertEquals("active", state().getJSONObject("season").getString("mode"));
    }

    @Test
    public void calibrationChangeRestartsTheRunRecords() throws Exception {
        await("run record", () -> state().has("sapRuns"));
        // Sets an empty offset of 12. The stored readings were measured under the old calibration.
        ok("updateSensor", "{\"mac\":" + TANK + ",\"cal\":{\"empty\":12,\"range\":100},"
                + "\"meta\":{\"tankType\":\"seve\",\"tankGallons\":\"2000\"}}");
        // « Vérifier les capteurs » relit les réglages : l'étalonnage a changé.
        assertTrue(call("sensorCheck", "{\"days\":3}").has("sensors"));
        // Calling state() lets the recount job run. The job is done once the "sapRuns" preference
        // is written, even if it holds no run.
        await("runs recounted", () -> { state(); return hub.prefs.contains("sapRuns"); });
        JSONObject s = state();
        assertFalse("a run measured before the new calibration still counts", s.has("sapRuns"));
        JSONObject newest = new JSONArray(bridge.call("log", "")).getJSONObject(0);
        assertTrue(newest.getString("text"), newest.getString("text").startsWith("Étalonnage modifié sur Bassin"));
        // Le record de température repart des mesures de l'autre capteur.
        await("temperature record rebuilt", () -> state().has("seasonTemp"));
        assertEquals(-6.5, state().getJSONObject("seasonTemp").getDouble("min"), 0);
    }
}
