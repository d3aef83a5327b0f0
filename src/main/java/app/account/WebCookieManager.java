/*
 * Bridges java.net cookie handling to the WebView's cookie store. AppUtils.initCookies installs it
 * as the default CookieHandler, so HttpURLConnection requests read their Cookie header from
 * android.webkit.CookieManager and write Set-Cookie headers back into it. As a result, network
 * calls and WebViews share one set of cookies. Only get and put are served; the inherited store is
 * not exposed.
 */
package app.account;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebCookieManager extends CookieManager {
    /**
     * The WebView cookie manager is the process-wide instance, taken when this object is
     * constructed.
     */
    public android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();

    public WebCookieManager(CookiePolicy policy) {
        // A null store makes the superclass use an in-memory one. get and put below never call
        // super, though, so neither that store nor the policy is consulted by them.
        super(null, policy);
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        // Null arguments are rejected, as the CookieHandler contract for get requires.
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        // Get cookies for uri
        String cookie = webCookieManager.getCookie(uri.toString());

        Map<String, List<String>> cookieMap = new HashMap<>();
        // Prepare the return value
        if (cookie != null) {
            cookieMap.put("Cookie", Arrays.asList(cookie));
        }

        return cookieMap;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        // Unlike get, null arguments are ignored here rather than rejected.
        if (uri == null || responseHeaders == null) {
            return;
        }
        // Save cookies to WebkitCookieManager, where Android webview can access
        String url = uri.toString();
        for (String headerKey : responseHeaders.keySet()) {
            // Only Set-Cookie and Set-Cookie2 headers are kept, compared case-insensitively. The
            // null key that HttpURLConnection uses for the status line is skipped.
            if (headerKey == null || (!headerKey.equalsIgnoreCase("Set-Cookie2")
                    && !headerKey.equalsIgnoreCase("Set-Cookie"))) {
                continue;
            }

            for (String headerValue : responseHeaders.get(headerKey)) {
                // Each header value is stored separately under the full request URL.
                webCookieManager.setCookie(url, headerValue);
            }
        }
    }

    @Override
    public CookieStore getCookieStore() {
        // Callers that ask for the store get an exception, because the cookies live in the WebView
        // store.
        throw new UnsupportedOperationException();
    }
}
