/*
 * Runs the app's start path under Robolectric and prints the loaded URL, the status and MIME type,
 * and the body that the WebView client returns for that URL. request builds the minimal
 * WebResourceRequest that the other tests also use to call BundledEdition and the client directly.
 */
package com.syrilio.preview;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: starts MainActivity under Robolectric and prints what the WebView
 * gets for the page that it loads. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // Robolectric's WebView runs no JavaScript, so the migration ends by its 12-second watchdog.
        MainActivityTest.idle(13);
        // load sets this URL only once the migration has ended, so the idle step must come first.
        String url = shadowOf(activity.web).getLastLoadedUrl();
        WebResourceResponse response =
            activity.web.getWebViewClient().shouldInterceptRequest(activity.web, request("GET", url));
        System.out.println(url);
        System.out.println(response.getStatusCode() + " " + response.getMimeType());
        // getData is read to the end here, so the stream cannot be read a second time.
        System.out.println(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A request as the WebView makes it. */
    static WebResourceRequest request(String method, String url) {
        // Only the URL and the method vary; every request is a main-frame, non-redirect request
        // with no gesture and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
