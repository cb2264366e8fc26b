/*
 * Hosts the app's WebView as the whole screen and hands it to an AppUpdater, which runs a startup
 * update check when the activity is created and is released in onDestroy before the activity
 * itself is torn down.
 */
package ro.prinono.sfa;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import ro.prinono.sfa.updater.AppUpdater;

/**
 * Activitatea principală: WebView-ul aplicației și verificarea de update la pornire
 */
public class MainActivity extends Activity {

    private AppUpdater appUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        appUpdater = new AppUpdater(this);
        appUpdater.setWebView(webView);
        appUpdater.performStartupCheck();
    }

    @Override
    protected void onDestroy() {
        appUpdater.destroy();
        super.onDestroy();
    }
}
