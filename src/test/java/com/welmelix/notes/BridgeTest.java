/*
 * Boots MainActivity under Robolectric and drives the HomeWidget and MicrophonePermission plugins
 * by invoking their methods directly with a PluginCall whose MessageHandler records the results.
 * It then reads the shared preferences file the widget uses to check what was stored or handed
 * back. ShadowServiceWorkerController lets the activity start. ShadowPreferences fires a one-shot
 * hook when the legacy completions key is read, which the concurrency test uses to start a widget
 * tap in the middle of consumeChanges. Every plugin call goes through call(), which clears the
 * captured results and idles the main looper so that posted work has run before the assertions.
 */
package com.welmelix.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.RemoteViewsService;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The app starts its Capacitor bridge, and the web app calls both plugins through it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeTest.ShadowServiceWorkerController.class, BridgeTest.ShadowPreferences.class })
public class BridgeTest {
    /** Robolectric has no WebView provider: this stands in for its service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a new controller on every call: its settings getter yields null and setting a
         * client is ignored.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Runs {@code onLegacyRead} once, right after the legacy completions are read. */
    @Implements(className = "android.app.SharedPreferencesImpl", isInAndroidSdk = false)
    public static class ShadowPreferences {
        /**
         * Static, so a test can set it before the call and the shadow of whichever preferences
         * object is read sees it; it is cleared on first use so it fires once.
         */
        static Runnable onLegacyRead;
        /**
         * The SharedPreferencesImpl this shadow is attached to, passed to the Real reflector to
         * run the framework getString.
         */
        @RealObject Object real;

        @Implementation
        protected String getString(String key, String defaultValue) {
            // The value is read before the hook runs, so the caller gets what was stored before
            // anything the hook starts could write.
            String value = reflector(Real.class, real).getString(key, defaultValue);
            // Taken into a local and the field nulled before running, so any later read of the
            // key, including one made while the hook runs, finds no hook.
            Runnable hook = onLegacyRead;
            if (WelmelixWidgetProvider.LEGACY_COMPLETIONS_KEY.equals(key) && hook != null) {
                onLegacyRead = null;
                hook.run();
            }
            return value;
        }

        @ForType(className = "android.app.SharedPreferencesImpl")
        interface Real {
            @Direct
            String getString(String key, String defaultValue);
        }
    }

    private MainActivity activity;
    private Bridge bridge;
    private SharedPreferences preferences;
    // Set by the handler in call(). responses counts every response over the whole test, not per
    // call.
    private PluginResult resolved;
    private PluginResult rejected;
    private int responses;

    @Before
    public void startApp() {
        // Gives ShadowWebView a current WebView package before setupActivity takes the activity
        // through its lifecycle and builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = activity.getBridge();
        // The same file the widget provider and plugin use, named by PREFS_NAME.
        preferences = activity.getSharedPreferences(WelmelixWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void call(String plugin, String method, JSObject data) throws Exception {
        // Overriding sendResponseMessage captures the success and error results here instead of
        // sending them to the WebView.
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView()) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                resolved = success;
                rejected = error;
                responses += 1;
            }
        };
        // Reset before each call so that a result left from an earlier call cannot satisfy an
        // assertion about this one.
        resolved = null;
        rejected = null;
        bridge.getPlugin(plugin).invoke(method, new PluginCall(handler, plugin, "1", method, data));
        // Runs whatever the plugin queued on the main looper, so a resolution posted
        // asynchronously is captured before call() returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startBuildsTheBridgeWithBothPlugins() {
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("HomeWidget"));
        assertNotNull(bridge.getPlugin("MicrophonePermission"));
    }

    @Test
    public void updateStoresTheNotesForThePlacedWidgetAndRejectsAMalformedList() throws Exception {
        // Places one widget first, so update runs while a widget of this provider is on the home
        // screen.
        shadowOf(AppWidgetManager.getInstance(activity)).createWidget(WelmelixWidgetProvider.class, R.layout.welmelix_widget);
        String notes = "[{\"id\":\"a\",\"title\":\"Shopping\"},{\"id\":\"b\",\"title\":\"Call\"}]";
        call("HomeWidget", "update", new JSObject().put("notes", notes));
        assertEquals(1, responses);
        assertNull(rejected);
        assertEquals(notes, preferences.getString(WelmelixWidgetProvider.NOTES_KEY, null));
        // A fresh factory from the service loads the notes from preferences in onCreate, and the
        // two stored notes give two rows.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WelmelixWidgetService.class).onGetViewFactory(new Intent());
        rows.onCreate();
        assertEquals(2, rows.getCount());

        // The malformed "[{" is rejected with "Invalid widget data", and the list stored by the
        // first call is left unchanged.
        call("HomeWidget", "update", new JSObject().put("notes", "[{"));
        assertEquals("{\"message\":\"Invalid widget data\"}", rejected.toString());
        assertEquals(notes, preferences.getString(WelmelixWidgetProvider.NOTES_KEY, null));
    }

    @Test
    public void consumeChangesHandsBackLegacyCompletionsFirstAndOnlyOnce() throws Exception {
        // Legacy completions hold bare note ids. The expected result shows each id becoming a
        // completed=true change, placed before the queued changes.
        preferences.edit()
            .putString(WelmelixWidgetProvider.LEGACY_COMPLETIONS_KEY, "[\"old\"]")
            .putString(WelmelixWidgetProvider.CHANGES_KEY, "[{\"noteId\":\"new\",\"completed\":false}]")
            .commit();
        call("HomeWidget", "consumeChanges", new JSObject());
        assertEquals(
            "{\"changes\":[{\"noteId\":\"old\",\"completed\":true},{\"noteId\":\"new\",\"completed\":false}]}",
            resolved.toString()
        );

        // An empty list on the second call shows that the first call cleared both the legacy key
        // and the queue.
        call("HomeWidget", "consumeChanges", new JSObject());
        assertEquals("{\"changes\":[]}", resolved.toString());
    }

    @Test
    public void consumeChangesCountsAnUnreadableQueueAsEmpty() throws Exception {
        preferences.edit()
            .putString(WelmelixWidgetProvider.LEGACY_COMPLETIONS_KEY, "[\"old\"]")
            .putString(WelmelixWidgetProvider.CHANGES_KEY, "not json")
            .commit();
        // An unreadable queue contributes nothing, but the legacy id "old" is still handed back.
        call("HomeWidget", "consumeChanges", new JSObject());
        assertEquals("{\"changes\":[{\"noteId\":\"old\",\"completed\":true}]}", resolved.toString());
    }

    @Test
    public void consumeChangesKeepsAChangeQueuedWhileItRuns() throws Exception {
        // A check tap while the plugin is between reading and clearing the queue: it runs until it is
        // done or waits for the plugin's lock.
        Thread tap = new Thread(() -> new WelmelixWidgetProvider().onReceive(activity,
            new Intent(WelmelixWidgetProvider.ACTION_TOGGLE).putExtra(WelmelixWidgetProvider.EXTRA_NOTE_ID, "a")));
        // Runs inside consumeChanges just after the legacy read. It starts the tap and spins until
        // the tap has either finished or entered BLOCKED, meaning it waits on a monitor, so the
        // tap's write either lands in this window or is held until the plugin releases its lock.
        ShadowPreferences.onLegacyRead = () -> {
            tap.start();
            while (tap.isAlive() && tap.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
        };
        call("HomeWidget", "consumeChanges", new JSObject());
        // A blocked tap finishes only after the first consumeChanges releases the lock, and join
        // waits for that.
        tap.join();
        // The second call must return note a's change. If the first call had cleared a queue the
        // tap had already written to, that change would be lost and this list would be empty.
        call("HomeWidget", "consumeChanges", new JSObject());
        assertEquals("{\"changes\":[{\"noteId\":\"a\",\"completed\":true}]}", resolved.toString());
    }

    @Test
    public void microphonePermissionIsCheckedThenRequested() throws Exception {
        // Before any request, the alias reports prompt.
        call("MicrophonePermission", "checkPermissions", new JSObject());
        assertEquals("{\"microphone\":\"prompt\"}", resolved.toString());

        call("MicrophonePermission", "requestPermissions", new JSObject());
        // Robolectric records the request, and its code and permissions are fed back through
        // onRequestPermissionsResult as the system would after the user answers.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        // Granted in the shadow application first, so the permission check made after the callback
        // reads granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED }
        );
        ShadowLooper.idleMainLooper();
        assertEquals("{\"microphone\":\"granted\"}", resolved.toString());
    }
}
