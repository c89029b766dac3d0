/*
 * Serves bundled assets to a WebView from the APK. The constructor loads an allow-list of request
 * paths from offline-paths.txt. response() answers only GET requests to URIs that
 * MainActivity.trusted accepts and whose path is on that list, streaming the file from the club
 * asset folder. A null result means the request has no bundled answer.
 */
package com.syrilio.preview;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BundledEdition {
    private final AssetManager assets;
    private final Set<String> paths = new HashSet<>();

    /**
     * Each manifest line is kept verbatim, so entries must match encoded request paths exactly. A
     * bundle missing either required entry fails construction instead of failing at request time.
     */
    BundledEdition(AssetManager assets) throws IOException {
        this.assets = assets;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            assets.open("offline-paths.txt"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) paths.add(line);
        }
        if (!paths.contains("/vendor/rules/ffish.wasm") || !paths.contains("/library.html"))
            throw new IOException("Incomplete game assets");
    }

    WebResourceResponse response(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"GET".equals(request.getMethod()) || !MainActivity.trusted(uri))
            return null;
        String path = uri.getEncodedPath();
        if ("/".equals(path) || "/index.html".equals(path)) path = "/library.html";
        // Unlisted paths are never opened.
        if (!paths.contains(path)) return null;
        try {
            // The path /library.html becomes asset club/library.html; the open stream passes to
            // the response unclosed.
            InputStream input = assets.open("club" + path, AssetManager.ACCESS_STREAMING);
            String type = mimeType(path);
            Map<String, String> headers = new HashMap<>();
            // no-store disables caching; the COOP/COEP pair makes pages cross-origin isolated.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cross-Origin-Opener-Policy", "same-origin");
            headers.put("Cross-Origin-Embedder-Policy", "require-corp");
            headers.put("Cross-Origin-Resource-Policy", "same-origin");
            return new WebResourceResponse(type,
                type.startsWith("text/") || type.endsWith("json") ? "UTF-8" : null,
                200, "OK", headers, input);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Matching is on the lowercased name, so /Logo.PNG is image/png; unknown extensions fall back
     * to text/plain.
     */
    private static String mimeType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".json") || name.endsWith(".webmanifest")) return "application/json";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".wasm")) return "application/wasm";
        return "text/plain";
    }
}
