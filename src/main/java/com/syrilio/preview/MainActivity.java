/*
 * Hosts a single WebView whose requests are answered from the app's assets by BundledEdition, and
 * exposes this activity to the page as chessStore so purchase actions reach StoreEdition. onCreate
 * sets up the client, the store and the interface before anything loads. It then either loads
 * ORIGIN at once or first runs EditionStorageMigration, which calls load when it ends. A stored
 * preference flag decides which of the two paths runs.
 */
package com.syrilio.preview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Shows the game page of the trusted origin in one WebView. Its requests are served from the
 * bundled files, and the page reaches Google Play through the chessStore interface.
 */
public final class MainActivity extends Activity {
    static final String ORIGIN = "https://destination-edition.example/";
    WebView web;
    private BundledEdition bundled;
    private StoreEdition store;

    static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "destination-edition.example".equals(uri.getHost())
            && uri.getPort() == -1;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            bundled = new BundledEdition(getAssets());
        } catch (IOException exception) {
            // Without a complete bundle the page loads as it is, and nothing is intercepted.
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
                // Returning null, when the assets failed to load or the request is not answered,
                // lets the WebView fetch the request itself.
                return bundled == null ? null : bundled.response(request);
            }
        });
        store = new StoreEdition(this, web);
        // Added before any loadUrl, so chessStore exists from the page's first load.
        web.addJavascriptInterface(this, "chessStore");
        setContentView(web);
        // Old localStorage is copied to this origin once, before the page first loads.
        if (getPreferences(MODE_PRIVATE).getBoolean("independent-origin-migrated", false)) load();
        else new EditionStorageMigration(this, this::load).start();
    }

    private void load() {
        web.loadUrl(ORIGIN);
    }

    /** Called by the page as chessStore.open('buy' | 'restore', account). */
    @JavascriptInterface public void open(String action, String account) {
        store.open(action, account);
    }
}
