/*
 * Drives MainActivity under Robolectric against a local UpdateServerStub, whose version.json
 * address reaches the app through the sfa.update.url system property. The property is set before
 * each test and cleared after it. The waitFor and latestDialogTitle helpers poll the main looper
 * until the updater's background work shows up as a dialog or a started activity. startAndInstall
 * walks through the install-permission round trip that both install tests share. The tests cover a
 * newer version installed through a content URI, three server answers that lead to no dialog, and
 * downloads that fail and end in an error dialog.
 */
package ro.prinono.sfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Pornirea aplicației față de server-ul de update înlocuitor
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Bytes published as the APK; the first test compares the downloaded cache file with them byte
     * for byte, and AppUpdaterTest reuses them.
     */
    public static final byte[] APK = {'P', 'K', 3, 4};

    private UpdateServerStub server;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServerStub();
        // Set before any activity is built so the updater reads this server's address; the port is
        // picked when the server starts, so it is only known here.
        System.setProperty("sfa.update.url", server.url("/version.json"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("sfa.update.url");
    }

    /**
     * Rulează looper-ul principal până când condiția e îndeplinită
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Wall-clock deadline; the looper is idled before each check so callbacks posted from
        // background work run, the condition is checked at least once even with a zero timeout,
        // and the test fails through assertTrue once the deadline passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("Timp de așteptare depășit", System.currentTimeMillis() < end);
            // Pausing between polls gives background network work time to finish without a busy
            // loop.
            Thread.sleep(50);
        }
    }

    public static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no AlertDialog has been shown yet; the title is a CharSequence, so
        // String.valueOf turns it into a String that equals() can compare.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Pornește MainActivity fără permisiunea de instalare și apasă "Instalează acum" în dialogul de
     * startup; trece prin setări, unde o permite, apoi apasă din nou în dialogul de startup, care revine
     */
    private MainActivity startAndInstall(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.setup().get();
        // Permission is denied before the install button is pressed, which in this flow is when it
        // is consulted.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        waitFor(() -> "Actualizare obligatorie".equals(latestDialogTitle()), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Permisiune necesară", latestDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also removes this settings intent, so a later wait for a started
        // activity sees only the install intent.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, the mandatory dialog is expected to come back, which shows
        // up as its title becoming the latest one again.
        waitFor(() -> "Actualizare obligatorie".equals(latestDialogTitle()), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void startupWithNewerVersionShowsMandatoryDialogAndInstalls() throws Exception {
        // versionCode 2 is above the installed app's version, which the dialog message shows as
        // 1.0.
        server.publish("2.0", 2, APK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startAndInstall(controller);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Versiune curentă: 1.0"));
        assertTrue(message, message.contains("Versiune nouă: 2.0"));
        // The mandatory dialog cannot be dismissed with back or a tap outside it.
        assertFalse(shadowOf(dialog).isCancelable());
        // The install intent only starts after the download finishes in the background, hence the
        // wait.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("ro.prinono.sfa.fileprovider", uri.getAuthority());
        // The file name is built from the published version, so 2.0 gives LINKsfa-2.0.apk, and the
        // file is served through the app's FileProvider authority as a content URI.
        assertEquals("LINKsfa-2.0.apk", uri.getLastPathSegment());
        // The downloaded copy is stored in the external cache directory and must match the
        // published bytes exactly.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalCacheDir(), "LINKsfa-2.0.apk").toPath()));
        controller.destroy();
    }

    @Test
    public void startupWithoutUsableNewerVersionShowsNoDialogAndStartsPeriodicCheck() throws Exception {
        // 404 (nimic publicat), JSON fără apkUrl, aceeași versiune ca cea instalată
        String[] answers = {
                null,
                "{\"version\":\"2.0\",\"versionCode\":2}",
                "{\"version\":\"1.0\",\"versionCode\":1,\"apkUrl\":\"" + server.url("/LINKsfa.apk") + "\"}"
        };
        // Each answer gets a fresh activity, and each activity starts one periodic check, so after
        // answer i the log holds i + 1 start messages, for example 2 after the JSON without
        // apkUrl.
        for (int i = 0; i < answers.length; i++) {
            server.publishJson(answers[i]);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            int started = i + 1;
            waitFor(() -> ShadowLog.getLogsForTag("AppUpdater").stream()
                    .filter(log -> log.msg.startsWith("Pornire verificare periodică")).count() == started, 10000);
            // One more idle lets any dialog posted right after the log line appear before the test
            // asserts that none exists.
            shadowOf(Looper.getMainLooper()).idle();
            // The answer itself is the failure message, naming which response wrongly produced a
            // dialog; null stands for the 404 case.
            assertNull(answers[i], ShadowAlertDialog.getLatestAlertDialog());
            controller.destroy();
        }
    }

    @Test
    public void failedDownloadEndsInErrorDialog() throws Exception {
        // APK-ul lipsește de pe server
        server.publish("2.0", 2, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        startAndInstall(controller);
        waitFor(() -> "Eroare".equals(latestDialogTitle()), 10000);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("404"));
        controller.destroy();

        // Versiunea ar duce fișierul în afara directorului de cache
        server.publish("/../../x", 2, APK);
        // A new controller is needed because the first one was destroyed, and the server's
        // published version has already been replaced.
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = startAndInstall(controller);
        waitFor(() -> "Eroare".equals(latestDialogTitle()), 10000);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Nume de fișier invalid"));
        assertFalse(new File(activity.getExternalCacheDir().getParentFile(), "x.apk").exists());
        controller.destroy();
    }
}
