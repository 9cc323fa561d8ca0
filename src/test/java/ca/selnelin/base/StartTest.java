/*
 * Launches the app through the AppTest harness and checks the start-up behaviour. The web view
 * loads the bundled page, and the state answer carries each top-level section. The link status
 * moves from "off" to "none" once the monitor starts. Unknown actions and unparseable bodies get
 * refusals. A monitor step that throws does not stop the steps after it in the same round.
 */
package ca.selnelin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launchLoadsThePageAndAnswersState() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        JSONObject s = state();
        for (String k : new String[]{"sensors", "link", "sync", "pin", "season", "siren", "update"})
            assertTrue(k, s.has(k));
        assertEquals("off", s.getJSONObject("link").getString("status"));
        startMonitor();
        assertEquals("none", state().getJSONObject("link").getString("status"));
    }

    @Test
    public void unknownActionAndBadJsonAreRefused() throws Exception {
        JSONObject r = call("nope", "");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error").startsWith("Méthode inconnue"));
        // "state" is a known action, so this refusal comes only from parsing the body "{oops", not
        // from the action name.
        assertEquals("Requête illisible.", call("state", "{oops").getString("error"));
    }

    @Test
    public void monitorRunsEveryStepPastOneThatFails() throws Exception {
        // A wrong type under the siren's limit makes its step throw.
        hub.prefs.edit().putString("lim.levelHigh", "haut").apply();
        startMonitor();
        await("siren error logged", () -> hub.logJson().toString().contains("Étape « sirène » interrompue"));
        // The statistics step, last of the round, still ran: it made the install id.
        await("statistics step ran", () -> hub.prefs.contains("installId"));
    }
}
