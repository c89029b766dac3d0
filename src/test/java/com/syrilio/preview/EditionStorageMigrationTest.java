/*
 * Drives EditionStorageMigration by hand. Its source and destination WebViews are read from
 * private fields by reflection, their page loads are finished through the shadow clients, and each
 * script is answered in the order the migration sends it. The tests check that order, that the
 * preference flag is set only after the last write, and that the completion callback runs exactly
 * once, even after a failure and the watchdog's delay.
 */
package com.syrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the two hidden WebViews as their host would: pages finish, then each script is answered. */
@RunWith(RobolectricTestRunner.class)
public class EditionStorageMigrationTest {
    private final MainActivity host = MainActivityTest.start();
    private int completed;
    /**
     * completed counts callback runs, so a second call would show as 2.
     */
    private final EditionStorageMigration migration = new EditionStorageMigration(host, () -> completed++);
    private final WebView source = view("source");
    private final WebView destination = view("destination");

    private WebView view(String name) {
        try {
            // Reads the private fields named source and destination; renaming either makes this
            // throw an AssertionError.
            Field field = EditionStorageMigration.class.getDeclaredField(name);
            field.setAccessible(true);
            return (WebView) field.get(migration);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    /** Starts the migration, finishes both pages and answers the key list. */
    private void begin(String keys) {
        migration.start();
        shadowOf(source).getWebViewClient().onPageFinished(source, "https://source-edition.example/");
        shadowOf(destination).getWebViewClient().onPageFinished(destination, "https://destination-edition.example/");
        answer(source, "Object.keys(localStorage)", keys);
    }

    /** Answers the script that the view ran last, which must contain the given text. */
    private static void answer(WebView view, String script, String value) {
        // Only the last evaluated script can be answered, so each answer must follow the order in
        // which the migration sends its scripts.
        String last = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(last, last.contains(script));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private boolean migrated() {
        return host.getPreferences(Context.MODE_PRIVATE).getBoolean("independent-origin-migrated", false);
    }

    @Test public void skipsKeysTheDestinationHasAndCopiesLongValuesInSlices() {
        begin("[\"comet-a\",\"comet-b\"]");
        // comet-a already has a value in the destination and is skipped; only comet-b is read from
        // the source, reported as 40000 characters long.
        answer(destination, "localStorage.getItem(\"comet-a\")===null", "false");
        answer(destination, "localStorage.getItem(\"comet-b\")===null", "true");
        answer(source, "window.migrating=", "40000");
        answer(destination, "window.chunks=[]", "true");
        // 40000 characters go over in 16384-character slices: 0 to 16384, 16384 to 32768, then
        // 32768 to 40000, so three slices with 7232 in the last. Each slice is pushed to the
        // destination before the next is read.
        for (int offset = 0; offset < 40000; offset += 16384) {
            int end = Math.min(40000, offset + 16384);
            answer(source, "window.migrating.slice(" + offset + "," + end + ")",
                "\"" + "x".repeat(end - offset) + "\"");
            answer(destination, "chunks.push(\"xxx", "true");
        }
        assertFalse(migrated());
        answer(destination, "localStorage.setItem(\"comet-b\",v)", "true");
        assertTrue(migrated());
        assertEquals(1, completed);
    }

    @Test public void aFailedStepEndsItUnmigratedAndCompletesOnce() {
        begin("[\"chess-unscripted-a\"]");
        // Answering null instead of true or false fails the step. The callback runs at once, and
        // idling 13 seconds shows it does not run again.
        answer(destination, "localStorage.getItem(\"chess-unscripted-a\")===null", "null");
        assertEquals(1, completed);
        MainActivityTest.idle(13);
        assertEquals(1, completed);
        assertFalse(migrated());
    }
}
