package ca.selnelin.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import ca.selnelin.base.stubs.Redirect;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as it starts on a tablet: MainActivity, its page and its Bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;
    protected Bridge bridge;
    protected Hub hub;

    @Before
    public void launch() throws Exception {
        // Clears the static Hub.instance first, so a Hub held from an earlier test in the same
        // process is not carried into this one.
        setHub(null);
        Redirect.install();
        // Runs before open(), so prefs written there are in place when MainActivity is created.
        beforeLaunch();
        open();
    }

    /** MainActivity, its page and its Bridge; after {@link #stopHub()}, the app started again on the same data. */
    protected void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Takes the first child of the content view as the page; any other view there fails here
        // with a ClassCastException.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Null if the page has no interface registered under the name "Bridge".
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("Bridge");
        hub = Hub.get(activity);
    }

    /** Runs before the activity starts: prefs, stand-ins. */
    protected void beforeLaunch() throws Exception {
    }

    @After
    public void stopHub() throws Exception {
        // hub is null when launch failed before open() set it.
        if (hub != null) hub.stopSource();
        setHub(null);
    }

    private static void setHub(Hub h) throws Exception {
        Field f = Hub.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, h);
    }

    /** The page's call: {@code Bridge.call(action, args)}, its answer parsed. */
    protected JSONObject call(String action, String args) throws Exception {
        return new JSONObject(bridge.call(action, args));
    }

    /** Starts the MonitorService that MainActivity asked for: the source, then its ticks. */
    protected MonitorService startMonitor() {
        return Robolectric.buildService(MonitorService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    protected JSONObject state() throws Exception {
        return call("state", "");
    }

    /** Asserts the call was refused; its error. */
    protected String error(String action, String args) throws Exception {
        JSONObject r = call(action, args);
        assertFalse(action + " " + args, r.getBoolean("ok"));
        return r.getString("error");
    }

    protected void ok(String action, String args) throws Exception {
        assertTrue(action + " " + args, call(action, args).getBoolean("ok"));
    }

    /** The sensor with this mac in {@code state.sensors}. */
    protected JSONObject sensor(int mac) throws Exception {
        JSONArray a = state().getJSONArray("sensors");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("mac") == mac) return a.getJSONObject(i);
        throw new AssertionError("no sensor " + mac);
    }

    /** Waits until the page was sent a script that contains {@code part}; returns that script. */
    protected String awaitJs(String part) throws Exception {
        // Ten seconds at most, polling every 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Running the main looper lets posted scripts reach the WebView; the sleep leaves time
            // to background threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last script is visible: a matching one followed by another before this
            // check is missed.
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("no script with " + part + ", last: " + shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The JSON argument of the last {@code window.onX(...)} script. */
    protected static String jsArg(String js) {
        // The argument starts at the first "(" after "&&": "window.onX && window.onX({\"a\":1})"
        // gives {"a":1}. With no "&&" the search starts at 0.
        int at = js.indexOf("(", js.indexOf("&&"));
        return js.substring(at + 1, js.lastIndexOf(')'));
    }

    /** Polls a condition that background work makes true. */
    protected static void await(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!c.ok()) {
            // The condition is checked before the deadline, so one already true returns at once.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * May throw; the exception ends the wait and the test.
     */
    protected interface Check { boolean ok() throws Exception; }
}
