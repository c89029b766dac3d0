/*
 * Starts MainActivity through Robolectric's full lifecycle and checks its startup path, its
 * request interception and the chessStore bridge. The other test classes share start and idle.
 * idle advances the main looper's clock so that delayed tasks, such as the migration's watchdog,
 * run. Fresh preferences lack the migration flag, so every start goes through the migration first
 * unless a test sets the flag.
 */
package com.syrilio.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four jobs, each from MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test public void startLoadsTheTrustedOriginOnceTheMigrationEnds() {
        MainActivity activity = start();
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        // load runs only when the migration ends, so no URL has been loaded yet.
        assertNull(shadowOf(activity.web).getLastLoadedUrl());
        // Robolectric's WebView runs no script, so the watchdog fails the migration, which is
        // then tried again on the next start.
        idle(13);
        assertEquals("https://destination-edition.example/", shadowOf(activity.web).getLastLoadedUrl());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE)
            .getBoolean("independent-origin-migrated", false));
    }

    @Test public void aStartAfterTheMigrationLoadsAtOnce() {
        MainActivity first = start();
        // commit writes the flag synchronously, so the second start reads it from the same
        // preferences and loads at once.
        first.getPreferences(Context.MODE_PRIVATE).edit()
            .putBoolean("independent-origin-migrated", true).commit();
        assertEquals("https://destination-edition.example/", shadowOf(start().web).getLastLoadedUrl());
    }

    @Test public void everyRequestOfThePageGoesToTheBundle() throws Exception {
        WebView web = start().web;
        // Calls the installed client directly; a response shows that the assets loaded and bundled
        // is not null.
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(web,
            Start.request("GET", "https://destination-edition.example/"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("chessStore.open('buy'"));
        WebResourceResponse rules = web.getWebViewClient().shouldInterceptRequest(web,
            Start.request("GET", "https://destination-edition.example/vendor/rules/ffish.wasm"));
        assertEquals("application/wasm", rules.getMimeType());
        // Only the first four bytes are compared, which is enough to show binary content arrives
        // from the bundle.
        assertArrayEquals(new byte[] {0, 'a', 's', 'm'}, Arrays.copyOf(rules.getData().readAllBytes(), 4));
    }

    @Test public void thePageOpensTheStoreThroughChessStore() {
        WebView web = start().web;
        ((MainActivity) shadowOf(web).getJavascriptInterface("chessStore")).open("buy", "player-1");
        // Runs the tasks already queued on the main looper without moving its clock, so the
        // message script is evaluated before it is read.
        idle(0);
        assertEquals("window.chessStoreMessage?.(\"Google Play is unavailable on this device.\")",
            shadowOf(web).getLastEvaluatedJavascript());
    }
}
