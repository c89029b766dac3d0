/*
 * Copies localStorage entries with selected prefixes from one WebView origin to another. Two
 * hidden views load blank pages at distinct base URLs; after both finish, each source key absent
 * from the destination is copied. Values are serialized on the source page and fetched in slices,
 * then joined and parsed on the destination. Each step is an evaluateJavascript callback chained
 * to the next. A watchdog fails the run after 12 seconds without progress. finish() runs once,
 * records success and calls the completion callback.
 */
package com.syrilio.preview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EditionStorageMigration {
    private final Activity host;
    private final Runnable complete;
    private final WebView source;
    private final WebView destination;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Fires only if no step re-arms the timer within 12 seconds.
     */
    private final Runnable expired = () -> finish(false);
    private JSONArray keys;
    private int index;
    private int loaded;
    /**
     * Set once by finish(); every callback checks it so late replies after teardown do nothing.
     */
    private boolean finished;

    EditionStorageMigration(Activity host, Runnable complete) {
        this.host = host;
        this.complete = complete;
        source = privateView();
        destination = privateView();
    }

    /**
     * Views get JavaScript and DOM storage but no file, content or network loads; the shared
     * counter calls readKeys on the second page finish.
     */
    private WebView privateView() {
        WebView view = new WebView(host);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setBlockNetworkLoads(true);
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView ignored, String url) {
                if (++loaded == 2 && !finished) readKeys();
            }
        });
        return view;
    }

    /**
     * The watchdog is armed first, so a page that never loads still ends the run.
     */
    void start() {
        watchdog();
        source.loadDataWithBaseURL(
            "https://source-edition.example/",
            "<!doctype html><meta charset=utf-8>",
            "text/html", "UTF-8", null);
        destination.loadDataWithBaseURL(
            "https://destination-edition.example/",
            "<!doctype html><meta charset=utf-8>",
            "text/html", "UTF-8", null);
    }

    private void watchdog() {
        // Removing before posting keeps one pending expiry and restarts the countdown.
        timer.removeCallbacks(expired);
        timer.postDelayed(expired, 12000);
    }

    private void readKeys() {
        // The reply is a JSON array string; anything unparsable fails the run.
        String read = "Object.keys(localStorage).filter(k=>/^(comet-|circuit-seat-|chess-unscripted-)/.test(k))";
        source.evaluateJavascript(read, value -> {
            if (finished) return;
            try {
                keys = new JSONArray(value);
                next();
            } catch (Exception exception) {
                finish(false);
            }
        });
    }

    private void next() {
        if (finished) return;
        // Exhausting the key list, including an empty one, is the only success path.
        if (index >= keys.length()) {
            finish(true);
            return;
        }
        watchdog();
        String key = keys.optString(index++);
        // quote() turns the key into a JS string literal, so quotes or backslashes stay literal
        // text.
        String quotedKey = JSONObject.quote(key);
        String missing = "localStorage.getItem(" + quotedKey + ")===null";
        destination.evaluateJavascript(missing, missingValue -> {
            if (finished) return;
            // Present keys are skipped, never overwritten; replies other than true or false abort.
            if ("false".equals(missingValue)) {
                next();
                return;
            }
            if (!"true".equals(missingValue)) {
                finish(false);
                return;
            }
            // Escape non-ASCII characters so the serialized value can be sliced into chunks safely.
            String readValue = "window.migrating=JSON.stringify(localStorage.getItem("
                + quotedKey
                + ")).replace(/[^ -~]/g,c=>'\\\\u'+c.charCodeAt(0).toString(16).padStart(4,'0'));"
                + "window.migrating.length";
            // Only the length returns; the text stays in window.migrating. A stored value ab
            // serializes with its quotes to length 4.
            source.evaluateJavascript(readValue, lengthValue -> {
                if (finished) return;
                try {
                    int length = Integer.parseInt(lengthValue);
                    String reset = "window.chunks=[];true";
                    destination.evaluateJavascript(reset, ignored -> {
                        if (!finished) copy(quotedKey, 0, length);
                    });
                } catch (Exception exception) {
                    finish(false);
                }
            });
        });
    }

    /**
     * Copies slice [offset, end) and recurses with end until offset reaches length.
     */
    private void copy(String quotedKey, int offset, int length) {
        if (finished) return;
        watchdog();
        if (offset >= length) {
            // The joined chunks parse back to the original value, stored only if non-null and the
            // key is still absent; a parse error returns false.
            String storeValue =
                "(()=>{try{const v=JSON.parse(chunks.join(''));"
                + "if(v!==null&&localStorage.getItem("
                + quotedKey
                + ")===null)localStorage.setItem("
                + quotedKey
                + ",v);window.chunks=[];return true}catch{return false}})()";
            destination.evaluateJavascript(storeValue, stored -> {
                if (finished) return;
                if ("true".equals(stored)) next();
                else finish(false);
            });
            return;
        }
        int chunkSize = 16384;
        // Length 40000 gives slices 0-16384, 16384-32768, 32768-40000, then a store at offset
        // 40000.
        int end = Math.min(length, offset + chunkSize);
        String read = "window.migrating.slice(" + offset + "," + end + ")";
        source.evaluateJavascript(read, value -> {
            if (finished) return;
            try {
                Object decoded = new JSONTokener(value).nextValue();
                // The reply is JSON, so the slice arrives quoted; its decoded length must equal
                // the requested span.
                if (!(decoded instanceof String) || ((String)decoded).length() != end - offset) {
                    finish(false);
                    return;
                }
                String write = "chunks.push(" + JSONObject.quote((String)decoded) + ");true";
                destination.evaluateJavascript(write, pushed -> {
                    if ("true".equals(pushed)) copy(quotedKey, end, length);
                    else finish(false);
                });
            } catch (Exception exception) {
                finish(false);
            }
        });
    }

    /**
     * Only success sets independent-origin-migrated; completion runs on failure too, unless the
     * activity is finishing or destroyed.
     */
    private void finish(boolean migrated) {
        if (finished) return;
        finished = true;
        timer.removeCallbacks(expired);
        source.destroy();
        destination.destroy();
        if (migrated)
            host.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("independent-origin-migrated", true).apply();
        if (!host.isDestroyed() && !host.isFinishing()) complete.run();
    }
}
