// Stand-in for the device's WebView engine (the browser behind android.webkit.WebView, on
// Robolectric's ShadowWebView), with Rhino as its JavaScript engine. On the page's own thread:
// loadUrl of a page asks the WebViewClient's shouldInterceptRequest for it, as the device does, and
// else fetches it over http(s), then runs its inline <script>s with the page objects they use
// (window, location.href, document.getElementById(..).textContent); setting location.href is a
// navigation: its URL goes the same way, and a URL that gives no page (another scheme, or a page
// that cannot be fetched) leaves the page as it was. loadUrl("javascript:...") and
// evaluateJavascript run in the page's scope, the latter handing the value back as JSON on the main
// looper; a script's error goes to the WebChromeClient's console; about:blank empties the page.
// What the page draws is a renderer's: plain.
package device;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    /**
     * Only bare <script> tags match. A browser also runs scripts from <script src=...> and from
     * tags with other attributes.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);
    // the page's look is the host's: an element's textContent is only kept
    private static final String PAGE_OBJECTS = "var window = this, elements = {};\n"
            + "var location = {get href() { return String(page.url); }, set href(u) { page.go(String(u)); }};\n"
            + "var document = {getElementById: function (id) {\n"
            + "  return page.html.indexOf('id=\"' + id + '\"') < 0 ? null : elements[id] || (elements[id] = {id: id, textContent: ''}); }};";
    @RealObject
    private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService pageThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WebView page");
        thread.setDaemon(true);
        return thread;
    });
    private Page page;

    /** A loaded page and the scope its scripts run in (used on the page's thread only). */
    public class Page {
        public final String url;
        public final String html;
        private final Scriptable scope;

        Page(String url, String html) {
            this.url = url;
            this.html = html;
            try (Context cx = enter()) {
                scope = cx.initStandardObjects();
                ScriptableObject.putProperty(scope, "page", Context.javaToJS(this, scope));
                cx.evaluateString(scope, PAGE_OBJECTS, "page objects", 1, null);
            }
        }

        /**
         * A script's navigation here skips the WebViewClient's shouldOverrideUrlLoading, which
         * Android calls for navigations a page starts.
         */
        public void go(String url) {
            onPage(() -> load(url));
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /** Queues work on the page's thread; a destroyed view does nothing more. */
    private void onPage(Runnable work) {
        if (!pageThread.isShutdown()) {
            pageThread.execute(work);
        }
    }

    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            onPage(() -> run(url.substring("javascript:".length())));
            return;
        }
        super.loadUrl(url);
        onPage(() -> load(url));
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        onPage(() -> {
            String value = run(script);
            if (callback != null) {
                main.post(() -> callback.onReceiveValue(value));
            }
        });
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        pageThread.shutdown();
    }

    private void load(String url) {
        String html = "";
        if (!url.equals("about:blank")) {
            WebViewClient client = getWebViewClient();
            WebResourceResponse response = client == null ? null : client.shouldInterceptRequest(view, request(url));
            try (InputStream in = response != null ? response.getData() : url.startsWith("http") ? new URL(url).openStream() : null) {
                if (in == null) {
                    return;
                }
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A failed fetch here keeps the old page and calls no onReceivedError. Android's
                // WebView reports the failure to the client and shows an error page.
                return;
            }
        }
        page = new Page(url, html);
        for (Matcher script = SCRIPT.matcher(html); script.find(); ) {
            run(script.group(1));
        }
    }

    /** Runs a script in the page's scope and gives its value as JSON ("null" for none). */
    private String run(String script) {
        if (page == null) {
            return "null";
        }
        try (Context cx = enter()) {
            Object value = NativeJSON.stringify(cx, page.scope, cx.evaluateString(page.scope, script, page.url, 1, null), null, null);
            return value instanceof String ? (String) value : "null";
        } catch (RhinoException e) {
            WebChromeClient chrome = getWebChromeClient();
            if (chrome != null) {
                main.post(() -> chrome.onConsoleMessage(new ConsoleMessage("Uncaught " + e.details(), e.sourceName(),
                        e.lineNumber(), ConsoleMessage.MessageLevel.ERROR)));
            }
            return "null";
        }
    }

    /** The main-frame GET request for url, as the device hands it to shouldInterceptRequest. */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
