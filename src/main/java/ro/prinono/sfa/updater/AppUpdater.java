/*
 * Checks a remote JSON manifest for a newer build of the app, then downloads the APK and hands it
 * to the system installer. At startup, one background check compares the server's versionCode with
 * the installed one. If the server's is newer, it shows a non-cancelable dialog; otherwise, or on
 * failure, a timer repeats the check every ten seconds, and those checks only record the pending
 * update and dispatch a custom event into the attached WebView. Both paths end in
 * checkInstallPermissionAndDownload, which may first send the user to the unknown-sources
 * settings, then downloads on the single-thread executor and installs through a FileProvider URI.
 * UI work is posted to the main-thread Handler, while network work stays on the executor or the
 * timer thread.
 */
package ro.prinono.sfa.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Clasa pentru gestionarea actualizărilor aplicației SFA
 */
public class AppUpdater {

    private static final String TAG = "AppUpdater";

    // ===== CONFIGURARE CENTRALIZATĂ =====
    // URL-ul server-ului de update
    private static final String UPDATE_URL = "https://updates.vendor.example/sfa/android/version.json";

    // Interval verificare periodică (10 secunde)
    private static final long UPDATE_CHECK_INTERVAL = 10000;

    // ===== VARIABILE GLOBALE =====
    private final Activity activity;
    /**
     * One worker thread, so the startup check and any APK download run one after another, never at
     * the same time.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;
    /**
     * Created on the main thread by downloadAndInstallApk, and read by its progress posts and by
     * dismissProgressDialog; it stays referenced after dismissal.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null exactly while periodic checks are scheduled; startPeriodicUpdateCheck uses it as
     * the guard against a second timer.
     */
    private Timer periodicTimer;
    /**
     * Target for the update event; if it is never set, periodic checks still record the update but
     * cannot announce it.
     */
    private WebView webView;  // Pentru a trimite evenimente către Angular

    // Status update disponibil
    private boolean isUpdateAvailable = false;
    /**
     * Set together with isUpdateAvailable and pendingUpdateInfo only by performPeriodicCheck, and
     * cleared together by resetUpdateAvailable; the startup dialog path leaves all three
     * untouched.
     */
    private String availableVersion = null;
    /**
     * Kept so installAvailableUpdate can start the download later without fetching the manifest
     * again.
     */
    private UpdateInfo pendingUpdateInfo = null;

    /**
     * Constructor
     */
    public AppUpdater(Activity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that dialogs and WebView calls posted from worker threads
        // run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Setează WebView pentru comunicare cu Angular
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Verifică dacă există un update disponibil (pentru Angular)
     */
    public boolean isUpdateAvailable() {
        return isUpdateAvailable;
    }

    /**
     * Returnează versiunea disponibilă pentru update
     */
    public String getAvailableVersion() {
        return availableVersion;
    }

    /**
     * Resetează flag-ul de update disponibil (după descărcare)
     */
    public void resetUpdateAvailable() {
        Log.d(TAG, "Reset update available flag");
        // Clearing the flag lets the next periodic tick fetch again; if the installed versionCode
        // is still lower then, the update is flagged and announced anew.
        isUpdateAvailable = false;
        availableVersion = null;
        pendingUpdateInfo = null;
    }

    /**
     * Instalează update-ul disponibil
     */
    public void installAvailableUpdate() {
        // Both conditions are only met after performPeriodicCheck found an update; after a
        // startup-only detection or after resetUpdateAvailable, this just logs.
        if (isUpdateAvailable && pendingUpdateInfo != null) {
            Log.d(TAG, "Install available update v" + availableVersion);
            // A null callback means nothing reopens when the permission dialog closes, so the
            // caller must invoke this again after permission is granted; the permission branch
            // builds a dialog directly, so this call belongs on the main thread.
            checkInstallPermissionAndDownload(pendingUpdateInfo, null);
        } else {
            Log.e(TAG, "Nu există update disponibil pentru instalare");
        }
    }

    /**
     * Verificare obligatorie la pornire
     */
    public void performStartupCheck() {
        Log.d(TAG, "========================================");
        Log.d(TAG, "STARTUP CHECK - verificare obligatorie");
        Log.d(TAG, "========================================");

        // The whole check runs on the executor because it does network I/O; every outcome except a
        // newer version falls through to periodic checking.
        executor.execute(() -> {
            try {
                int currentVersionCode = getCurrentVersionCode();
                String currentVersionName = getCurrentVersionName();
                Log.d(TAG, "Versiune curentă: " + currentVersionName + " (code: " + currentVersionCode + ")");

                // Obține informații despre update
                UpdateInfo info = fetchUpdateInfo();
                if (info == null) {
                    Log.d(TAG, "Nu s-au putut obține informațiile despre update");
                    // A failed fetch does not block the app; periodic checks take over.
                    startPeriodicUpdateCheck();
                    return;
                }

                Log.d(TAG, "Versiune pe server: " + info.version + " (code: " + info.versionCode + ")");

                // Verifică dacă există update mai nou
                if (info.versionCode > currentVersionCode) {
                    Log.d(TAG, "Update disponibil la startup!");
                    // The periodic timer is not started on this path, so the mandatory dialog is
                    // the way forward.
                    showStartupUpdateDialog(currentVersionName, info);
                } else {
                    Log.d(TAG, "Nu există update disponibil la startup");
                    // Pornește verificarea periodică
                    startPeriodicUpdateCheck();
                }

            } catch (Exception e) {
                Log.e(TAG, "Eroare la startup check: " + e.getMessage(), e);
                startPeriodicUpdateCheck();
            }
        });
    }

    /**
     * Afișează dialog obligatoriu la startup când există update
     */
    private void showStartupUpdateDialog(String currentVersion, UpdateInfo info) {
        // Posted because this runs on the executor thread, and dialogs must be built on the UI
        // thread.
        mainHandler.post(() -> {
            try {
                // Not cancelable and with only a positive button, so back presses and outside taps
                // cannot close it; the callback passed on reopens this same dialog whenever the
                // permission dialog closes, whether through Settings or Cancel.
                new AlertDialog.Builder(activity)
                        .setTitle("Actualizare obligatorie")
                        .setMessage("O nouă versiune este disponibilă!\n\n" +
                                "Această actualizare este necesară pentru a continua.\n\n" +
                                "Versiune curentă: " + currentVersion + "\n" +
                                "Versiune nouă: " + info.version)
                        .setPositiveButton("Instalează acum", (dialog, which) -> {
                            // Fără permisiune, dialogul obligatoriu revine după setări sau anulare
                            checkInstallPermissionAndDownload(info, () -> showStartupUpdateDialog(currentVersion, info));
                        })
                        .setCancelable(false)
                        .show();

            } catch (Exception e) {
                Log.e(TAG, "Eroare la afișare dialog startup: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Pornește verificarea periodică (la fiecare 10 secunde)
     */
    public void startPeriodicUpdateCheck() {
        // A second call while a timer exists does nothing, so callers from the startup branches
        // and elsewhere can all invoke this.
        if (periodicTimer != null) {
            Log.d(TAG, "Verificare periodică deja activă");
            return;
        }

        Log.d(TAG, "Pornire verificare periodică la fiecare " + (UPDATE_CHECK_INTERVAL / 1000) + " secunde");

        // Timer runs its task on its own background thread, not on the executor, so periodic
        // fetches do not wait behind a download.
        periodicTimer = new Timer();
        // First run comes after one interval, then runs repeat at a fixed rate: with 10000 ms that
        // is 10 s, 20 s, 30 s after start, and a delayed run is followed by catch-up runs.
        periodicTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                performPeriodicCheck();
            }
        }, UPDATE_CHECK_INTERVAL, UPDATE_CHECK_INTERVAL);
    }

    /**
     * Oprește verificarea periodică
     */
    public void stopPeriodicUpdateCheck() {
        if (periodicTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is nulled to let
            // startPeriodicUpdateCheck create a fresh one.
            periodicTimer.cancel();
            periodicTimer = null;
            Log.d(TAG, "Verificare periodică oprită");
        }
    }

    /**
     * Execută verificarea periodică pentru update-uri
     */
    private void performPeriodicCheck() {
        // Dacă există deja un update disponibil, nu mai verificăm
        if (isUpdateAvailable) {
            // Once flagged, the network is not touched again until resetUpdateAvailable clears the
            // flag, so the event fires once per detection.
            Log.d(TAG, "Periodic check: update deja disponibil, skip");
            return;
        }

        try {
            Log.d(TAG, "Periodic check: verificare pentru update-uri...");
            int currentVersionCode = getCurrentVersionCode();
            UpdateInfo info = fetchUpdateInfo();

            // Fetch failures are only logged; the timer keeps running and retries on the next
            // tick.
            if (info == null) {
                Log.d(TAG, "Periodic check: nu s-au putut obține informații");
                return;
            }

            // Strict greater-than: server 42 against installed 42 is not an update, and a lower
            // server code is ignored.
            if (info.versionCode > currentVersionCode) {
                Log.d(TAG, "Periodic check: update găsit v" + info.version);
                // Fields are set before notifying because the event's version text is read from
                // availableVersion.
                isUpdateAvailable = true;
                availableVersion = info.version;
                pendingUpdateInfo = info;

                // Trimite evenimentul la Angular (NU afișăm dialogBox!)
                notifyAngularUpdateAvailable();
            } else {
                Log.d(TAG, "Periodic check: nu există update");
            }

        } catch (Exception e) {
            Log.e(TAG, "Eroare la periodic check: " + e.getMessage(), e);
        }
    }

    /**
     * Notifică Angular-ul că există un update disponibil
     */
    private void notifyAngularUpdateAvailable() {
        // Because later ticks skip once the flag is set, a WebView attached after this point never
        // receives this event.
        if (webView == null) {
            Log.e(TAG, "WebView nu este setat, nu pot notifica Angular");
            return;
        }

        Log.d(TAG, "Notificare Angular: update disponibil v" + availableVersion);

        // evaluateJavascript has to be called on the UI thread, while this method runs on the
        // Timer thread.
        mainHandler.post(() -> {
            try {
                // Versiunea vine de pe server, deci e inserată ca literal JS escapat
                String quotedVersion = JSONObject.quote(String.valueOf(availableVersion));

                // Dispatch custom event cu informații despre update
                String jsCode = "javascript:(function() {" +
                        "var event = new CustomEvent('capacitor-update-available', {" +
                        "  detail: { available: true, version: " + quotedVersion + " }" +
                        "});" +
                        "window.dispatchEvent(event);" +
                        "console.log('[Capacitor] Native update available event dispatched: v' + " + quotedVersion + ");" +
                        "})();";

                // With version 2.1.0, quote yields "2.1.0" including the quotes, so listeners on
                // window receive detail { available: true, version: "2.1.0" }; a null version
                // becomes the text "null". The script's return value is ignored.
                webView.evaluateJavascript(jsCode, null);

            } catch (Exception e) {
                Log.e(TAG, "Eroare la notificare Angular: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Obține version code curent al aplicației
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // The legacy integer version code; the manifest's versionCode is compared against this
            // value.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Nu s-a putut obține versiunea aplicației", e);
            // Falling back to 0 makes any positive manifest versionCode look newer, so a lookup
            // failure leads to an update prompt.
            return 0;
        }
    }

    /**
     * Obține version name curent al aplicației
     */
    private String getCurrentVersionName() {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Nu s-a putut obține versiunea aplicației", e);
            // Only used for display and logs, so a placeholder suffices.
            return "unknown";
        }
    }

    /**
     * Descarcă informații despre update de pe server
     */
    private UpdateInfo fetchUpdateInfo() {
        HttpURLConnection connection = null;
        try {
            // When the system property sfa.update.url is set, it replaces the built-in manifest
            // URL.
            URL url = new URL(System.getProperty("sfa.update.url", UPDATE_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 10 s connect and read limits keep a stalled server from holding the executor or
            // timer thread indefinitely; a timeout surfaces as an exception and becomes null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Server a răspuns cu cod: " + responseCode);
                return null;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON does not need between tokens, so the joined
            // text still parses.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject(response.toString());

            UpdateInfo info = new UpdateInfo();
            // version, versionCode and apkUrl are required: getString and getInt throw when a key
            // is missing, and the catch turns that into null; only releaseNotes has a fixed
            // fallback text.
            info.version = json.getString("version");
            info.versionCode = json.getInt("versionCode");
            info.apkUrl = json.getString("apkUrl");
            info.releaseNotes = json.optString("releaseNotes", "Îmbunătățiri și corecții.");

            return info;

        } catch (Exception e) {
            // Network, status and parsing failures all come back as null, so callers cannot tell
            // them apart.
            Log.e(TAG, "Eroare la descărcare info update: " + e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Verifică permisiunile și descarcă APK-ul; onPermissionDialogClosed (poate fi null) rulează
     * când dialogul de permisiune se închide
     */
    private void checkInstallPermissionAndDownload(UpdateInfo info, Runnable onPermissionDialogClosed) {
        // Pentru Android 8.0+ (API 26+), verificăm permisiunea de instalare
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls reflects the per-app "install unknown apps" setting; below
            // API 26 the check is skipped and the download starts directly.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Arată dialog pentru a cere permisiunea
                new AlertDialog.Builder(activity)
                        .setTitle("Permisiune necesară")
                        .setMessage("Pentru a instala actualizarea, trebuie să permiteți instalarea din surse necunoscute pentru această aplicație.")
                        .setPositiveButton("Setări", (dialog, which) -> {
                            // Opens this app's own entry in the unknown-sources settings; the
                            // result is not awaited, so the download does not resume by itself
                            // when the user returns.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        })
                        .setNegativeButton("Anulare", null)
                        .setOnDismissListener(dialog -> {
                            // OnDismissListener fires after either button and after any other
                            // dismissal, so the callback runs in every case, including right after
                            // Settings opens.
                            if (onPermissionDialogClosed != null) onPermissionDialogClosed.run();
                        })
                        .show();
                // Returns without downloading; the caller's callback is the only follow-up.
                return;
            }
        }

        // Descarcă APK-ul direct prin HTTP
        downloadAndInstallApk(info);
    }

    /**
     * Descarcă APK-ul prin HTTP și îl instalează
     */
    private void downloadAndInstallApk(UpdateInfo info) {
        // The show runnable is queued on the main looper before the download is submitted, and
        // progress posts queue behind it on the same looper, so setProgress never runs before
        // show.
        mainHandler.post(() -> {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Se descarcă actualizarea...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable: it closes only through dismissProgressDialog, on success or failure.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        });

        executor.execute(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            File apkFile = null;

            try {
                // Construiește numele fișierului
                String fileName = "LINKsfa-" + info.version + ".apk";

                // Salvează în directorul de cache al aplicației
                File cacheDir = activity.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = activity.getCacheDir();
                }
                // The name embeds the server-supplied version, so version 3.4 gives
                // LINKsfa-3.4.apk.
                apkFile = new File(cacheDir, fileName);

                // Fișierul trebuie să rămână în directorul de cache
                String cachePath = cacheDir.getCanonicalPath() + File.separator;
                // Canonical paths resolve ".." and symbolic links, so a version string whose
                // separators climb out of the cache dir fails the prefix test and aborts before
                // anything is written; the trailing separator keeps a sibling directory with the
                // same prefix from passing.
                if (!apkFile.getCanonicalPath().startsWith(cachePath)) {
                    throw new Exception("Nume de fișier invalid: " + fileName);
                }

                // Șterge fișierul vechi dacă există
                if (apkFile.exists()) {
                    // Removes an earlier download of the same version so the new file starts
                    // empty.
                    apkFile.delete();
                }

                Log.d(TAG, "Descărcare APK de la: " + info.apkUrl);
                Log.d(TAG, "Salvare în: " + apkFile.getAbsolutePath());

                // Conectare la server
                URL url = new URL(info.apkUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                // 30 s limits, longer than the manifest fetch; the read timeout applies to each
                // read, not to the whole download.
                connection.setReadTimeout(30000);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Non-200 becomes an exception so the shared catch dismisses the progress
                    // dialog and shows an error.
                    throw new Exception("Server a răspuns cu cod: " + responseCode);
                }

                // Obține dimensiunea fișierului pentru progress
                int fileLength = connection.getContentLength();
                // getContentLength gives -1 when the length is unknown or exceeds int range, and
                // then the bar stays at 0.
                Log.d(TAG, "Dimensiune fișier: " + fileLength + " bytes");

                // Descarcă fișierul
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(apkFile);

                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                int lastProgress = 0;

                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    output.write(buffer, 0, count);

                    // Actualizează progress-ul
                    if (fileLength > 0) {
                        // total is long, so total * 100 cannot overflow; 8192 of 200000 bytes
                        // gives 819200 / 200000 = 4 percent.
                        int progress = (int) (total * 100 / fileLength);
                        // Posts only when the whole percent changes, so the UI gets roughly one
                        // update per percent, however many chunks arrive.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            // progress is a fresh variable each iteration, so each posted lambda
                            // carries its own value.
                            mainHandler.post(() -> {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setProgress(progress);
                                }
                            });
                        }
                    }
                }

                output.flush();
                output.close();
                // Closed and nulled here so the finally block does not close it again, and so the
                // file is complete before the installer reads it.
                output = null;

                input.close();
                input = null;

                Log.d(TAG, "Descărcare completă: " + total + " bytes");

                // Resetează flag-ul de update disponibil după descărcare
                resetUpdateAvailable();

                // Instalează APK-ul
                final File finalApkFile = apkFile;
                // The flag was cleared before the installer opens, so if the user backs out, a
                // running periodic check detects the same version again.
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    // installApk runs on the main thread, which the error dialog it may show
                    // requires.
                    installApk(finalApkFile);
                });

            } catch (Exception e) {
                Log.e(TAG, "Eroare la descărcare: " + e.getMessage(), e);

                // The mandatory startup dialog is not reshown after a failed download; only this
                // error dialog appears.
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    showError("Eroare la descărcare: " + e.getMessage());
                });

            } finally {
                try {
                    // Only streams still open after an exception reach here; errors while closing
                    // are ignored.
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Instalează APK-ul descărcat
     */
    private void installApk(File apkFile) {
        try {
            Log.d(TAG, "Instalare APK: " + apkFile.getAbsolutePath());

            // ACTION_VIEW with the package-archive MIME type opens the system package installer.
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Folosește FileProvider pentru a genera URI-ul corect
            Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile
            );

            // Grants the installer temporary read access to the content URI; without it the
            // installer could not open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "Eroare la instalare APK: " + e.getMessage(), e);
            showError("Eroare la instalare: " + e.getMessage());
        }
    }

    /**
     * Închide dialogul de progress dacă este deschis
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Afișează un mesaj de eroare
     */
    private void showError(String message) {
        // Builds a dialog, so it must run on the main thread; both callers reach it there.
        new AlertDialog.Builder(activity)
                .setTitle("Eroare")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Eliberează resursele
     */
    public void destroy() {
        // Stops the timer first so no new periodic fetch starts; shutdown lets a queued or running
        // task such as a download finish, and open dialogs are not dismissed here.
        stopPeriodicUpdateCheck();
        executor.shutdown();
    }

    /**
     * Clasa pentru informații despre update
     */
    private static class UpdateInfo {
        String version;
        /**
         * Compared with the installed versionCode; version is display text and part of the file
         * name only.
         */
        int versionCode;
        String apkUrl;
        String releaseNotes;
    }
}
