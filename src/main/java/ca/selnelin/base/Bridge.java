/*
 * Routes named actions from the web page to the native side and answers each with a JSON string.
 * The page calls `call` with an action name and a JSON argument string. `call` matches the name
 * against a long chain of tests and hands the work to `Hub`, its subsystems or the activity. Quick
 * actions reply at once with their real result. Network, backup, import and signup work runs on a
 * named thread, replies `{"ok":true}` straight away, and later reports the real outcome by running
 * a `window.onX(...)` callback through `act.js`. Actions that mute alarms, erase data or relink
 * the portal first pass through `needPin`.
 */
package ca.selnelin.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import ca.selnelin.base.core.NodePacket;
import ca.selnelin.base.core.SensorKind;
import ca.selnelin.base.core.SensorLabel;
import ca.selnelin.base.core.SnapshotImport;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The single JavaScript-to-native channel: the page calls {@code Bridge.call(action, jsonArgs)} and
 *  gets a JSON string back. */
final class Bridge {
    /**
     * Activity used for JavaScript callbacks, system-settings intents, UI-thread work, permission
     * requests and the Bluetooth scanner.
     */
    private final MainActivity act;
    /**
     * Shared application state and subsystems (uploader, radio, siren, backup, updater, locator);
     * nearly every action delegates here.
     */
    private final Hub hub;

    Bridge(MainActivity act, Hub hub) {
        this.act = act;
        this.hub = hub;
    }

    /**
     * Fixed success reply, kept as a literal so it can never throw.
     */
    private static String ok() {
        return "{\"ok\":true}";
    }

    /**
     * Builds `{"ok":false,"error":msg}`. With org.json, putting a null value removes the key, so
     * `fail(null)` yields `{"ok":false}`. If building the object throws, the fallback reply has no
     * message.
     */
    private static String fail(String msg) {
        try {
            return new JSONObject().put("ok", false).put("error", msg).toString();
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Adapts the Hub convention where a method returns null on success and an error text
     * otherwise. For example, `pinSetup` returning "too short" becomes `{"ok":false,"error":"too
     * short"}`.
     */
    private static String result(String error) {
        return error == null ? ok() : fail(error);
    }

    /**
     * PIN gate shared by the guarded actions. Null means proceed. Otherwise it returns a ready
     * reply with error "pin" and the current `lockSec`, which the caller passes back unchanged.
     */
    private String needPin() {
        if (hub.pinUnlocked()) return null;
        try {
            return new JSONObject().put("ok", false).put("error", "pin").put("lockSec", hub.pinLockSec()).toString();
        } catch (JSONException e) {
            return fail("pin");
        }
    }

    /**
     * Entry point exposed to the page. JavascriptInterface methods run on a WebView binder thread,
     * not the UI thread. That is why window, clipboard and scanner work below goes through
     * `runOnUiThread`, and why blocking network calls get their own threads.
     */
    @JavascriptInterface
    public String call(String action, String raw) {
        try {
            // A null or empty argument string becomes an empty object, so every `opt*` lookup
            // below falls back to its default rather than throwing.
            JSONObject args = raw == null || raw.length() == 0 ? new JSONObject() : new JSONObject(raw);
            if ("state".equals(action)) return hub.state().toString();
            if ("pinSetup".equals(action)) return result(hub.pinSetup(args.optString("pin")));
            if ("pinCheck".equals(action)) {
                // `pinCheck` returns 0 on success. A return of 2 is reported as "locked" and any
                // other value as "wrong". Both failure replies carry the lock time and the tries
                // left, so the page can show a countdown.
                int check = hub.pinCheck(args.optString("pin"));
                return check == 0 ? ok() : new JSONObject().put("ok", false)
                        .put("error", check == 2 ? "locked" : "wrong")
                        .put("lockSec", hub.pinLockSec()).put("left", hub.pinTriesLeft()).toString();
            }
            if ("pinChange".equals(action)) return result(hub.pinChange(args.optString("old"), args.optString("pin")));
            if ("pinSetAfterCode".equals(action)) return result(hub.pinSetAfterCode(args.optString("pin")));
            // Both halves of the identity code (forgotten-PIN step). No PIN check: the user has just
            // forgotten it. The result arrives through onPinCode.
            if ("pinCodeRequest".equals(action) || "pinCodeConfirm".equals(action)) {
                // Request and confirm share one branch. `confirm` picks the endpoint and the
                // single body field: the request sends `{"channel":...}` and the confirm sends
                // `{"code":...}`.
                final boolean confirm = "pinCodeConfirm".equals(action);
                final String channel = args.optString("channel");
                final String code = args.optString("code");
                async("nip-code", new Runnable() { public void run() {
                    String r;
                    try {
                        Uploader.Http h = hub.uploader.request("POST",
                                "https://api.portal.example" + (confirm ? "/account/pin/confirm" : "/account/pin/request"),
                                new JSONObject().put(confirm ? "code" : "channel", confirm ? code : channel).toString(),
                                null);
                        // An empty body parses as an empty object, so the `optString` fallbacks
                        // below still work.
                        JSONObject res = h.body.length() > 0 ? new JSONObject(h.body) : new JSONObject();
                        // Code 0 means no HTTP answer at all, so the uploader's own error text is
                        // used. A 401 gets a fixed account message. Any other non-2xx answer uses
                        // the portal's `message`, or for example "Erreur 503" when it sent none.
                        if (h.code == 0) r = fail(h.error);
                        else if (h.code == 401)
                            r = fail("Compte ou mot de passe du portail refusé : la tablette doit être reliée à un compte RÉSOTIK.");
                        else if (h.code < 200 || h.code >= 300)
                            r = fail(res.optString("message", "Erreur " + h.code));
                        else {
                            // Only a successful confirm reports the code as accepted to the hub; a
                            // successful request just echoes the contact.
                            if (confirm) hub.pinCodeAccepted();
                            // "to" = the contact the portal actually reached, as the portal wrote it.
                            r = new JSONObject().put("ok", true).put("step", confirm ? "confirm" : "request")
                                    .put("to", res.optString("to", "")).toString();
                        }
                    } catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    // `r` is always a JSON object text, so it is inserted unquoted as the
                    // callback's argument.
                    act.js("window.onPinCode && window.onPinCode(" + r + ")");
                } });
                // This immediate reply only means the request thread was started; the real outcome
                // arrives through onPinCode.
                return ok();
            }
            // Forward the season mode to the portal. Fires `onSeasonPortal` on completion (never
            // before), so the page tracks only a "pending" mode until the portal confirms it.
            if ("setSeasonPortal".equals(action)) {
                final String mode = args.optString("mode");
                final String password = args.optString("password");
                // `erase` defaults to true when the page omits it, and the same value is later
                // given to `portalModeApplied`.
                final boolean erase = args.optBoolean("erase", true);
                async("mode-portail", new Runnable() { public void run() {
                    String r;
                    try {
                        // The password rides along; erase is only sent with the "active" mode.
                        JSONObject body = new JSONObject().put("mode", mode).put("password", password);
                        if ("active".equals(mode)) body.put("erase", erase);
                        Uploader.Http h = hub.uploader.request("POST",
                                "https://api.portal.example/account/season-mode", body.toString(), null);
                        JSONObject res = h.body.length() > 0 ? new JSONObject(h.body) : new JSONObject();
                        // Unlike the PIN-code branch, a 401 here still prefers the portal's own
                        // `message`, and uses the fixed refusal text only when the body has none.
                        if (h.code == 0) r = fail(h.error);
                        else if (h.code < 200 || h.code >= 300)
                            r = fail(res.optString("message", h.code == 401
                                    ? "Compte ou mot de passe du portail refusé." : "Erreur " + h.code));
                        else {
                            // The portal accepted and returned its state: apply it now instead of
                            // waiting for the next push.
                            hub.portalModeApplied(res.optString("mode", mode),
                                    (long) res.optDouble("dataFrom", 0), erase);
                            // Before this reply, the hub has applied the portal's answer. It falls
                            // back to the requested mode if none came back, and to 0 when
                            // `dataFrom` is missing (the double is truncated to long).
                            r = ok();
                        }
                    } catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    // Fires in every path, including exceptions, so the page always leaves its
                    // pending state.
                    act.js("window.onSeasonPortal && window.onSeasonPortal(" + r + ")");
                } });
                return ok();
            }
            // Local season switch — PIN-gated.
            if ("setSeasonLocal".equals(action)) {
                // Local switch is synchronous. The same `erase` default of true applies as for the
                // portal switch.
                String gate = needPin();
                return gate == null ? result(hub.setSeasonLocal(args.optString("mode"),
                        args.optBoolean("erase", true))) : gate;
            }
            // "Tout supprimer" — PIN-gated.
            if ("resetLocalData".equals(action)) {
                String gate = needPin();
                return gate == null ? result(hub.resetLocalData()) : gate;
            }
            // Returns the hub's log as JSON without an `ok` wrapper, like `state`.
            if ("log".equals(action)) return hub.logJson().toString();
            // Sensor history.
            if ("history".equals(action)) return hub.history(args.optInt("mac"), args.optInt("hours", 24)).toString();
            // Malfunction detection over the stored window.
            if ("sensorCheck".equals(action)) return hub.sensorCheck(args.optInt("days", 30)).toString();
            // The whole argument object is passed on, so the field names are validated by the hub.
            if ("addSensor".equals(action)) return result(hub.addSensor(args));
            if ("updateSensor".equals(action)) return result(hub.updateSensor(args));
            if ("deleteSensor".equals(action)) {
                String gate = needPin();       // PIN gate when one is set
                // A missing `mac` reads as 0 and is still passed to the hub.
                return gate == null ? result(hub.deleteSensor(args.optInt("mac"))) : gate;
            }
            if ("ignoreDetected".equals(action)) { hub.ignoreDetected(args.optInt("mac")); return ok(); }
            // Bonded-device listing; see `devices`, which may ask for a permission instead of
            // answering.
            if ("devices".equals(action)) return devices();
            if ("setGatewayName".equals(action)) return result(hub.setGatewayName(args.optString("name")));
            // ── Réglages radio ────
            if ("radioRead".equals(action)) return result(hub.radio.readNow());
            // Defaults when the page omits a field: 8 hops, div 20, bcastIn 1. Each radio call
            // follows the null-or-error convention.
            if ("radioNormal".equals(action)) return result(hub.radio.setNormal(
                    args.optInt("hops", 8), args.optInt("div", 20), args.optInt("bcastIn", 1)));
            if ("radioInstall".equals(action)) return result(hub.radio.startInstall(args.optInt("minutes", 60)));
            if ("radioInstallEnd".equals(action)) return result(hub.radio.endInstall());
            // A missing combo is sent as -1 rather than refused here.
            if ("radioChannel".equals(action)) return result(hub.radio.setChannel(args.optInt("combo", -1)));
            if ("radioChannelRevert".equals(action)) return result(hub.radio.revertChannel());
            // ── Guide intégré ─────────────────────
            if ("helpData".equals(action)) return hub.help.read();
            if ("helpRefresh".equals(action)) { hub.help.refresh(); return ok(); }
            // ── Mises à jour ────────────────
            if ("updateCheck".equals(action)) { hub.updater.check(true); return ok(); }
            if ("updateInstall".equals(action)) { hub.updater.install(true); return ok(); }
            if ("export".equals(action)) {
                // Period defaults to "7" and format to "csv". Weekly grouping is on only when
                // `group` is exactly "week".
                return hub.export(args.optString("period", "7"), "week".equals(args.optString("group")),
                        args.optString("format", "csv")).toString();
            }
            if ("setSiren".equals(action)) {
                // turning the siren off is a muting — PIN-gated
                String gate = args.optBoolean("on", true) ? null : needPin();
                if (gate != null) return gate;
                hub.siren.setEnabled(args.optBoolean("on", true));
                return ok();
            }
            if ("silenceSiren".equals(action)) { hub.siren.silence(); return ok(); }
            if ("testSiren".equals(action)) { hub.siren.test(); return ok(); }
            if ("setAlertNotify".equals(action)) {
                // turning this off is a muting — PIN-gated like the siren switch.
                String gate = args.optBoolean("on", true) ? null : needPin();
                if (gate != null) return gate;
                hub.alerts.setEnabled(args.optBoolean("on", true));
                return ok();
            }
            // Telemetry has no PIN gate in either direction.
            if ("setTelemetry".equals(action)) {
                hub.telemetry.setEnabled(args.optBoolean("on", true));
                return ok();
            }
            if ("updateSettings".equals(action)) {
                // All three update settings default to true when absent.
                hub.updater.saveSettings(args.optBoolean("notify", true), args.optBoolean("auto", true),
                        args.optBoolean("check", true));
                return ok();
            }
            // Open the system screen that lets this app install applications (its own updates).
            if ("updatePermission".equals(action)) {
                // The `package:` URI opens the page for this app rather than the generic list.
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName()));
                // Needed when launching an activity from a non-UI context; the same flag is used
                // for every settings intent below.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                return ok();
            }
            if ("scanQr".equals(action)) { act.startScan(args.optString("hint", "")); return ok(); }
            // connect the sync portal: relinking an already-linked tablette is PIN-gated
            if ("linkPortal".equals(action)) {
                // The first link is free; the PIN is asked only when a portal link already exists.
                String gate = hub.portalLinked() ? needPin() : null;
                return gate == null ? result(hub.linkPortal(args.optString("text"))) : gate;
            }
            // QR text is decoded here, without calling the hub except for the `known` lookup.
            if ("parseQr".equals(action)) return parseQr(args.optString("text"));
            if ("locateStart".equals(action)) { act.startLocate(); return ok(); }
            // The locator supplies its own JSON text, returned unchanged.
            if ("locateGet".equals(action)) return hub.locator.json();
            if ("locateStop".equals(action)) { hub.locator.stop(); return ok(); }
            // Open the system location settings.
            if ("locationSettings".equals(action)) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                return ok();
            }
            if ("setSource".equals(action)) {
                // A missing key becomes null rather than "", so the hub can tell "not given" from
                // an empty value. The source defaults to "bluetooth".
                hub.chooseSource(args.optString("source", "bluetooth"),
                        args.has("address") ? args.optString("address") : null,
                        args.has("name") ? args.optString("name") : null);
                return ok();
            }
            if ("uiSettings".equals(action)) {
                // The page's settings are stored as one opaque string, and `apply()` writes them
                // in the background.
                hub.prefs.edit().putString("uiBlob", args.optString("blob")).apply();
                return ok();
            }
            if ("splashDone".equals(action)) { hub.endStartup(); return ok(); }
            // Open the system "draw over other apps" screen.
            if ("overlayPermission".equals(action)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + act.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                return ok();
            }
            if ("saveUiTheme".equals(action)) { hub.setUiTheme(args.optString("theme")); return ok(); }
            if ("saveLimits".equals(action)) {
                // org.json's `optDouble` returns NaN for a missing key, so the hub receives NaN
                // for any limit the page leaves out. `vacOn` defaults to false.
                hub.setLimits(args.optDouble("vac"), args.optDouble("bat"), args.optDouble("stale"),
                        args.optDouble("levelHigh"), args.optBoolean("vacOn", false));
                return ok();
            }
            // Persistent flag only; nothing else happens here.
            if ("welcomeDone".equals(action)) { hub.prefs.edit().putBoolean("welcomeDone", true).apply(); return ok(); }
            if ("backupNow".equals(action)) {            // off the UI thread
                async("sauvegarde", new Runnable() { public void run() {
                    String result = hub.backup.backupNow();
                    // The backup result is a plain string, so it is quoted as a JS string literal,
                    // and null becomes "".
                    act.js("window.onBackupDone && window.onBackupDone(" + JSONObject.quote(result == null ? "" : result) + ")");
                } });
                return ok();
            }
            if ("backupList".equals(action)) {
                async("sauvegardes", new Runnable() { public void run() {
                    String r;
                    // `items` is whatever `list()` returns. Any exception, including one from the
                    // backup store, becomes a `fail` reply.
                    try { r = new JSONObject().put("ok", true).put("items", hub.backup.list()).toString(); }
                    catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onBackupList && window.onBackupList(" + r + ")");
                } });
                return ok();
            }
            if ("backupRestore".equals(action)) {        // PIN-gated
                // The gate is checked synchronously, before the thread, so a locked PIN answers at
                // once.
                String gate = needPin();
                if (gate != null) return gate;
                final String id = args.optString("id");
                async("restauration", new Runnable() { public void run() {
                    String r;
                    try {
                        JSONObject ui = hub.backup.restore(id);
                        // The restored UI settings come back in `ui` so the page can reapply them.
                        r = new JSONObject().put("ok", true).put("ui", ui).toString();
                    } catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onBackupRestored && window.onBackupRestored(" + r + ")");
                } });
                return ok();
            }
            if ("importScan".equals(action)) {
                // Network + storage sweeps — never on the UI thread.
                async("import-scan", new Runnable() { public void run() {
                    // Scan reply fields: `direct` is the legacy item count, or -1 when
                    // `readDirect` returns null. `storage` is the access flag. `backups` appears
                    // only with storage access. `sites` or `sitesError` gives the portal result.
                    JSONObject out = new JSONObject();
                    try {
                        List<SnapshotImport.Item> direct = LegacyImport.readDirect(act.getApplicationContext());
                        out.put("direct", direct == null ? -1 : direct.size());
                        boolean storage = LegacyImport.storageAccess(act.getApplicationContext());
                        out.put("storage", storage);
                        if (storage) out.put("backups", LegacyImport.backups(act.getApplicationContext()));
                        // named site list from the logged-in portal session
                        try { out.put("sites", LegacyImport.portalSites(hub.uploader)); }
                        catch (IllegalStateException pe) { out.put("sitesError", pe.getMessage()); }
                        // `out` is a JSONObject, so string concatenation inserts its JSON text.
                        act.js("window.onImportScan && window.onImportScan(" + out + ")");
                    } catch (JSONException e) {
                        // A JSON build failure still fires the callback, with an empty object.
                        act.js("window.onImportScan && window.onImportScan({})");
                    }
                } });
                return ok();
            }
            if ("importApply".equals(action)) {      // PIN-gated
                String gate = needPin();
                if (gate != null) return gate;
                // `from` picks the source. "file" reads the backup named by `table`, and "direct"
                // reads legacy data on the device. Any other value treats `table` as a portal site
                // id.
                final String src = args.optString("from"), file = args.optString("table");
                async("import", new Runnable() { public void run() {
                    String r;
                    try {
                        int added;
                        if ("file".equals(src)) {
                            SnapshotImport.Result result =
                                    LegacyImport.readBackup(act.getApplicationContext(), file);
                            added = hub.importSensors(result.sensors, result.gatewayName);
                        } else if ("direct".equals(src)) {
                            List<SnapshotImport.Item> legacy = LegacyImport.readDirect(act.getApplicationContext());
                            // No legacy data counts as 0 added. Direct imports carry no gateway
                            // name, so an empty one is passed.
                            added = legacy == null ? 0 : hub.importSensors(legacy, "");
                        } else {
                            SnapshotImport.Result site =
                                    LegacyImport.portalSite(hub.uploader, file);
                            added = hub.importSensors(site.sensors, site.gatewayName);
                        }
                        // `added` is the count returned by `importSensors`.
                        r = new JSONObject().put("ok", true).put("added", added).toString();
                    } catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onImportDone && window.onImportDone(" + r + ")");
                } });
                return ok();
            }
            if ("signupConfig".equals(action)) {
                async("signup-config", new Runnable() { public void run() {
                    String r;
                    // Registration mode is fetched off the UI thread because `Signup` may contact
                    // the server.
                    try { r = new JSONObject().put("ok", true).put("mode", Signup.registrationMode()).toString(); }
                    catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onSignupConfig && window.onSignupConfig(" + r + ")");
                } });
                return ok();
            }
            if ("signup".equals(action)) {
                async("signup", new Runnable() { public void run() {
                    String r;
                    // `register` returns the server's step object, and `ok:true` is added to it
                    // before sending it to the page.
                    try { r = Signup.register(args).put("ok", true).toString(); }
                    catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onSignupStep && window.onSignupStep(" + r + ")");
                } });
                return ok();
            }
            if ("signupVerify".equals(action)) {
                // Values are copied into finals before the thread starts.
                final String nm = args.optString("name"), pw = args.optString("password"), ac = args.optString("code");
                async("signup-verify", new Runnable() { public void run() {
                    String r;
                    try {
                        // A rejected code throws, which skips the login and reports `fail`.
                        Signup.verify(nm, ac);
                        // login completes the signup
                        String err = hub.connectAccount(nm.trim().toLowerCase(Locale.ROOT), pw);
                        r = err == null ? ok() : fail(err);
                    } catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onSignup && window.onSignup(" + r + ")");
                } });
                return ok();
            }
            if ("signupResend".equals(action)) {
                final String nm = args.optString("name"), ch = args.optString("channel");
                async("signup-resend", new Runnable() { public void run() {
                    String r;
                    // The resend reply keeps the server's fields, with `ok:true` added.
                    try { r = Signup.resend(nm, ch).put("ok", true).toString(); }
                    catch (Exception e) { r = fail(String.valueOf(e.getMessage())); }
                    act.js("window.onSignupResent && window.onSignupResent(" + r + ")");
                } });
                return ok();
            }
            if ("askStorage".equals(action)) { act.askStorage(); return ok(); }
            // One relay channel on or off.
            if ("setRelay".equals(action)) {
                // A missing `on` reads as false, so the channel is switched off.
                return result(hub.setRelay(args.optInt("mac"), args.optInt("ch"), args.optBoolean("on")));
            }
            if ("connectAccount".equals(action)) {
                // logging in over an existing portal link is PIN-gated
                String gate = hub.portalLinked() ? needPin() : null;
                return gate == null ? result(hub.connectAccount(args.optString("account"),
                        args.optString("password"))) : gate;
            }
            if ("disconnectPortal".equals(action)) {
                // Disconnecting always needs the PIN, linked or not.
                String gate = needPin();
                if (gate != null) return gate;
                hub.disconnectPortal();
                return ok();
            }
            // A missing interval defaults to 1 minute.
            if ("setSyncInterval".equals(action)) { hub.setSyncInterval(args.optInt("min", 1)); return ok(); }
            if ("testSync".equals(action)) { runTest(); return ok(); }
            if ("syncNow".equals(action)) {
                // Manual push with no callback; the page learns of the result only through later
                // state.
                new Thread(new Runnable() { public void run() { hub.uploader.pushNow(); } }, "envoi-manuel").start();
                return ok();
            }
            if ("queryGateway".equals(action)) { hub.queryGateway(); return ok(); }
            if ("bluetoothSettings".equals(action)) {
                Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                return ok();
            }
            // The scanner is started and stopped on the UI thread because this method runs on a
            // binder thread.
            if ("btScan".equals(action)) { act.runOnUiThread(new Runnable() { public void run() { act.scanner.start(); } }); return ok(); }
            if ("btScanStop".equals(action)) { act.runOnUiThread(new Runnable() { public void run() { act.scanner.stop(); } }); return ok(); }
            // Open this app's own system settings page (where Permissions lives).
            if ("appSettings".equals(action)) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + act.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                return ok();
            }
            // Leave the app; mode "close" is passed on to the activity.
            if ("exitApp".equals(action)) { act.leave("close".equals(args.optString("mode"))); return ok(); }
            // Window flag changes must happen on the UI thread; see `keepAwake`.
            if ("keepAwake".equals(action)) { keepAwake(args.optBoolean("on")); return ok(); }
            if ("copy".equals(action)) { copy(args.optString("text")); return ok(); }
            // Reached only when no action above matched.
            return fail("Méthode inconnue : " + action);
        } catch (JSONException e) {
            // Raised by an unparsable argument string or a JSON build failure in a synchronous
            // branch.
            return fail("Requête illisible.");
        } catch (RuntimeException e) {
            // Any other runtime failure in a synchronous branch is returned as an error reply
            // instead of crashing through the bridge.
            return fail("Erreur : " + e);
        }
    }

    /**
     * Turns scanned text into a sensor description, or recognises a gateway pairing code.
     */
    private String parseQr(String text) throws JSONException {
        SensorLabel qr = SensorLabel.parse(text);
        if (qr.error != null) {
            // a gateway pairing QR is not a sensor label — return its Bluetooth address and serial
            String btAddr = qr.bluetoothAddress();
            // A gateway code fails as a sensor label but has a Bluetooth address and no sensor
            // MAC. The reply stays `ok:false` with the error, yet adds `gatewayBt` and
            // `gatewaySerial` so the page can switch to gateway pairing.
            if (btAddr != null && qr.mac <= 0) {
                return new JSONObject().put("ok", false).put("error", qr.error)
                        .put("gatewayBt", btAddr).put("gatewaySerial", qr.serial).toString();
            }
            return fail(qr.error);
        }
        SensorKind kind = qr.kind();
        // For a valid label, it returns the numeric and formatted MAC, type details from
        // `SensorKind`, and whether the hub already has this sensor.
        return new JSONObject().put("ok", true)
                .put("mac", qr.mac).put("macStr", NodePacket.macString(qr.mac))
                .put("type", qr.typeId).put("typeLabel", kind.labelFr).put("category", kind.category)
                .put("decodable", kind.isDecodable()).put("vendor", kind.vendor).put("serial", qr.serial)
                .put("known", hub.hasSensor(qr.mac)).toString();
    }

    /**
     * Lists paired Bluetooth devices as `{enabled, devices:[{name,address}]}`, or a
     * `needPermission` or `error` reply instead.
     */
    private String devices() throws JSONException {
        // Android 12+ needs the runtime Bluetooth grant before any bonded-device access. Ask and
        // tell the page to retry.
        if (Build.VERSION.SDK_INT >= 31 && !act.hasBluetoothPermission()) {
            act.askPermissions();
            return new JSONObject().put("needPermission", true).toString();
        }
        // Null means the device has no Bluetooth at all.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        JSONObject o = new JSONObject();
        if (bt == null) return o.put("error", "Cet appareil n'a pas de Bluetooth.").toString();
        o.put("enabled", bt.isEnabled());
        JSONArray list = new JSONArray();
        try {
            Set<BluetoothDevice> bonded = bt.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice dev : bonded) {
                    JSONObject d = new JSONObject();
                    String nm = dev.getName();
                    // An unnamed device falls back to its address, so the list never shows a blank
                    // name.
                    d.put("name", nm == null ? dev.getAddress() : nm);
                    d.put("address", dev.getAddress());
                    list.put(d);
                }
            }
        } catch (SecurityException e) {
            // permission not actually granted (revoked): ask again rather than crash
            return o.put("needPermission", true).toString();
        }
        // An empty array is returned when nothing is paired or the bonded set is null.
        return o.put("devices", list).toString();
    }

    /**
     * Runs `job` on a new thread named `what`. Each call starts a fresh thread, with no pool or
     * queue.
     */
    private static void async(final String what, final Runnable job) {
        new Thread(job, what).start();
    }

    /**
     * The portal test runs on its own thread and reports its string through onTestResult, quoted,
     * with null as "".
     */
    private void runTest() {
        new Thread(new Runnable() { public void run() {
            String result = hub.uploader.test();          // blocking call, off the UI thread
            act.js("window.onTestResult && window.onTestResult(" + JSONObject.quote(result == null ? "" : result) + ")");
        } }, "test-portail").start();
    }

    /**
     * Adds or clears the keep-screen-on flag on the activity window.
     */
    private void keepAwake(final boolean on) {
        act.runOnUiThread(new Runnable() { public void run() {
            if (on) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } });
    }

    /**
     * Puts `text` on the system clipboard as plain text. This runs on the UI thread, and an
     * existing clip is replaced.
     */
    private void copy(final String text) {
        act.runOnUiThread(new Runnable() { public void run() {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("RÉSOTIK", text));
        } });
    }
}
