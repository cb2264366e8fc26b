/*
 * Exercises AppUpdater directly on a plain Robolectric Activity, pointed at a local
 * UpdateServerStub through the sfa.update.url property, and reuses the polling helpers and APK
 * bytes from MainActivityTest. One test follows the periodic check as it reports a newer version
 * to a WebView through a JavaScript CustomEvent, then shows that reporting stops after destroy.
 * The other test checks that installing does nothing while no update is known, and otherwise asks
 * for install permission first.
 */
package ro.prinono.sfa.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.prinono.sfa.MainActivityTest.APK;
import static ro.prinono.sfa.MainActivityTest.latestDialogTitle;
import static ro.prinono.sfa.MainActivityTest.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.prinono.sfa.UpdateServerStub;

/**
 * Verificarea periodică, întrebările paginii și instalarea la cerere
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private UpdateServerStub server;
    private Activity activity;
    private AppUpdater updater;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServerStub();
        System.setProperty("sfa.update.url", server.url("/version.json"));
        // A bare Activity is used instead of MainActivity, so no startup check runs and each test
        // starts the updater's work itself.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updater = new AppUpdater(activity);
    }

    @After
    public void tearDown() {
        updater.destroy();
        server.stop();
        System.clearProperty("sfa.update.url");
    }

    @Test
    public void periodicCheckTellsThePageUntilDestroyed() throws Exception {
        WebView webView = new WebView(activity);
        updater.setWebView(webView);
        server.publish("1.0", 1, APK);
        updater.startPeriodicUpdateCheck();

        // O versiune nouă apare cât timp aplicația e deschisă
        String version = "2.0 \"beta\"";
        server.publish(version, 2, APK);
        waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null, 15000);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("new CustomEvent('capacitor-update-available'"));
        assertTrue(js, js.contains("version: " + JSONObject.quote(version) + " }"));
        assertTrue(updater.isUpdateAvailable());
        assertEquals(version, updater.getAvailableVersion());

        // The reset clears both the flag and the stored version, as the next two asserts show.
        updater.resetUpdateAvailable();
        assertFalse(updater.isUpdateAvailable());
        assertNull(updater.getAvailableVersion());

        // Următoarea verificare ar fi avut loc la 20 de secunde de la pornire
        updater.destroy();
        Thread.sleep(12000);
        assertFalse(updater.isUpdateAvailable());
    }

    @Test
    public void installAvailableUpdateAsksLeaveToInstallPackages() throws Exception {
        // No update has been found yet, so installing shows no dialog at all.
        updater.installAvailableUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.publish("2.0", 2, APK);
        updater.startPeriodicUpdateCheck();
        waitFor(updater::isUpdateAvailable, 15000);
        updater.installAvailableUpdate();
        // With Robolectric's default of no install permission, the first dialog asks for it
        // instead of downloading.
        assertEquals("Permisiune necesară", latestDialogTitle());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The settings intent targets this app's own package, so the screen opens on its install
        // permission.
        assertEquals("package:ro.prinono.sfa", intent.getDataString());
    }
}
