/*
 * Checks, under Robolectric and with the app's real assets, which requests BundledEdition answers
 * and with what type, encoding and headers. Each call to get builds a fresh BundledEdition, so no
 * state carries over between tests. A null result means the WebView would fetch the request
 * itself.
 */
package com.syrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundledEditionTest {
    private static final String ORIGIN = "https://destination-edition.example";

    private static WebResourceResponse get(String method, String url) throws Exception {
        return new BundledEdition(RuntimeEnvironment.getApplication().getAssets())
            .response(Start.request(method, url));
    }

    /**
     * The index is expected as UTF-8 HTML with status 200, no caching, nosniff and the
     * cross-origin opener, embedder and resource policies.
     */
    @Test public void theIndexOpensTheLibraryPageWithCharsetAndIsolationHeaders() throws Exception {
        WebResourceResponse page = get("GET", ORIGIN + "/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals(200, page.getStatusCode());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("same-origin", page.getResponseHeaders().get("Cross-Origin-Opener-Policy"));
        assertEquals("require-corp", page.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
        assertEquals("same-origin", page.getResponseHeaders().get("Cross-Origin-Resource-Policy"));
    }

    @Test public void binaryFilesGetNoCharset() throws Exception {
        // The wasm file gets a null encoding, unlike the UTF-8 HTML page.
        assertNull(get("GET", ORIGIN + "/vendor/rules/ffish.wasm").getEncoding());
    }

    @Test public void unlistedOtherMethodsAndUntrustedOriginsAreNotServed() throws Exception {
        // ffish.js is expected not to be served; POST, plain http, another host and an explicit
        // port 8443 each also give null.
        assertNull(get("GET", ORIGIN + "/vendor/rules/ffish.js"));
        assertNull(get("POST", ORIGIN + "/library.html"));
        assertNull(get("GET", "http://destination-edition.example/library.html"));
        assertNull(get("GET", "https://source-edition.example/library.html"));
        assertNull(get("GET", ORIGIN + ":8443/library.html"));
    }
}
