// Stand-in for the web engine behind a WebView (the device's part): it loads the page the app asked for over
// HTTP with the cookies of Android's CookieManager (or takes the HTML the app gave), enters each loaded page in the
// view's back/forward history (showing again the page gone back or forward to), tells the view's client,
// runs the page's scripts (Rhino) on a small document (elements by id, innerHTML, textContent, cookie,
// location, XMLHttpRequest, alert) with the app's JavaScript bridges, and gives the page's visible text with
// its links and buttons. The device reaches no network but this machine.
package host;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

final class WebPage {

    private static final List<String> HIDDEN = Arrays.asList("head", "script", "style", "title", "template");
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol",
            "tr", "table", "form", "section", "header", "footer", "article", "hr", "pre", "blockquote");

    /**
     * In this script, XMLHttpRequest does its HTTP exchange synchronously inside send(). Its
     * onreadystatechange and onload run only after the current script or click handler ends, and
     * only readyState 4 is ever reported. A browser sends in the background and passes through the
     * earlier states. The document offers only getElementById and cookie, so a page script that
     * uses any other DOM call throws, and the error is printed.
     */
    private static final String PRELUDE = String.join("\n",
            "var window = this, self = this;",
            "function alert(m) { __alert(String(m)); }",
            "function Element(n) { this._n = n; }",
            "Object.defineProperty(Element.prototype, 'innerHTML', {set: function (h) { __setHtml(this._n, String(h)); }});",
            "Object.defineProperty(Element.prototype, 'textContent', {get: function () { return __text(this._n); },",
            "    set: function (t) { __setText(this._n, String(t)); }});",
            "var document = {getElementById: function (id) { var n = __byId(String(id)); return n == null ? null : new Element(n); }};",
            "Object.defineProperty(document, 'cookie', {get: function () { return __cookie(); }, set: function (c) { __setCookie(String(c)); }});",
            "var location = {assign: function (u) { __navigate(String(u)); }, replace: function (u) { __navigate(String(u)); },",
            "    reload: function () { __navigate(__location('href')); }};",
            "['protocol', 'host', 'hostname', 'port', 'pathname', 'search', 'hash'].forEach(function (part) {",
            "    Object.defineProperty(location, part, {get: function () { return __location(part); }}); });",
            "Object.defineProperty(location, 'href', {get: function () { return __location('href'); }, set: function (u) { __navigate(String(u)); }});",
            "var __tasks = [];",
            "function __runTasks() { while (__tasks.length) __tasks.shift()(); }",
            "function XMLHttpRequest() { this.readyState = 0; this._headers = []; }",
            "XMLHttpRequest.prototype.open = function (method, url) { this._method = String(method); this._url = String(url); this.readyState = 1; };",
            "XMLHttpRequest.prototype.setRequestHeader = function (k, v) { this._headers.push(k + ': ' + v); };",
            "XMLHttpRequest.prototype.send = function (body) {",
            "    var x = this, r = __request(x._method, x._url, x._headers.join('\\n'), body == null ? null : String(body));",
            "    __tasks.push(function () { x.status = r[0]; x.responseText = r[1]; x.readyState = 4;",
            "        if (x.onreadystatechange) x.onreadystatechange(); if (x.onload) x.onload(); }); };",
            "function __addBridge(name, methods) { var o = {}; methods.forEach(function (m) {",
            "    o[m] = function () { return __bridge(name, m, JSON.stringify(Array.prototype.slice.call(arguments))); }; });",
            "    window[name] = o; }",
            "function __click(n, code) { var r = new Function('event', code).call(new Element(n), {}); __runTasks(); return r !== false; }");

    private final WebView view;
    private final List<String> alerts;
    /** What the app last asked the view to load, as seen by this engine. */
    private Object seenUrl, seenData, seenDataWithBase;
    /** The entry of the view's back/forward history that this engine shows. */
    private int seenIndex = -1;

    private String address;
    private String error;
    private Document document;
    private ScriptableObject scope;
    private final List<Node> handles = new ArrayList<>();

    WebPage(WebView view, List<String> alerts) {
        this.view = view;
        this.alerts = alerts;
    }

    /** Loads what the app asked the view to load since the last look; true when there was something. */
    boolean loadRequested() {
        ShadowWebView shadow = shadowOf(view);
        if (shadow.getLastLoadedUrl() != seenUrl) {
            seenUrl = shadow.getLastLoadedUrl();
            if (seenUrl != null && !((String) seenUrl).startsWith("javascript:")) shadow.pushEntryToHistory((String) seenUrl);
            seenIndex = view.copyBackForwardList().getCurrentIndex();
            if (seenUrl != null) load((String) seenUrl);
            return true;
        }
        if (view.copyBackForwardList().getCurrentIndex() != seenIndex) {
            seenIndex = view.copyBackForwardList().getCurrentIndex();
            if (seenIndex >= 0) load(view.getUrl());
            return true;
        }
        if (shadow.getLastLoadData() != seenData) {
            ShadowWebView.LoadData data = shadow.getLastLoadData();
            seenData = data;
            if (data != null) show(null, "base64".equals(data.encoding) ? new String(android.util.Base64.decode(data.data, 0), StandardCharsets.UTF_8) : data.data);
            return true;
        }
        if (shadow.getLastLoadDataWithBaseURL() != seenDataWithBase) {
            ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
            seenDataWithBase = data;
            if (data != null) show(data.baseUrl, data.data);
            return true;
        }
        return false;
    }

    /** The address shown above the page, or null for HTML the app gave without one. */
    String address() {
        return address;
    }

    boolean shown() {
        return document != null || error != null;
    }

    /** The visible text of the page, a line for each block, with its links and buttons. */
    List<String> lines() {
        List<String> lines = new ArrayList<>();
        if (error != null) {
            lines.add("Webpage not available");
            lines.add("The webpage at " + address + " could not be loaded because:");
            lines.add(error);
        } else if (document != null) {
            StringBuilder line = new StringBuilder();
            render(document.getDocumentElement(), line, lines);
            flush(line, lines);
        }
        return lines;
    }

    /** The user follows a link or presses a button of the page, found by its text (exact first, then ignoring case). */
    void press(String text) {
        List<Element> targets = new ArrayList<>();
        if (document != null) clickables(document.getDocumentElement(), targets);
        Element target = null;
        for (Element e : targets) if (target == null && text.equals(label(e))) target = e;
        for (Element e : targets) if (target == null && text.equalsIgnoreCase(label(e))) target = e;
        if (target == null) throw new IllegalArgumentException("no link or button '" + text + "' on the page " + lines());
        if (!target.getAttribute("onclick").isEmpty() && scriptsOn()) {
            Context cx = enter();
            try {
                Object go = ScriptableObject.callMethod(cx, scope, "__click", new Object[]{handle(target), target.getAttribute("onclick")});
                if (!Context.toBoolean(go)) return;
            } catch (RhinoException e) {
                System.err.println("page script error: " + e.getMessage());
            } finally {
                Context.exit();
            }
        }
        // Only a link navigates. A button, including a form's submit button, does nothing beyond
        // its onclick, so a form is never submitted, unlike in a browser.
        if (isLink(target)) navigate(resolve(target.getAttribute("href")));
    }

    /** A navigation the page asks for (a link, location.href): the view's client is asked first, as on a phone. */
    private void navigate(String url) {
        if (url.startsWith("javascript:")) {
            run(url.substring("javascript:".length()), url);
            return;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(view, request(url, false))) return;
        view.loadUrl(url);
    }

    private void load(String url) {
        if (url.startsWith("javascript:")) {
            run(url.substring("javascript:".length()), address);
            return;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client != null) client.onPageStarted(view, url, null);
        String current = url;
        String[] response;
        try {
            // Redirects are followed here by hand, and each one is offered to
            // shouldOverrideUrlLoading with isRedirect true. After 21 redirects, the 22nd response
            // is opened as the page even when it is itself a redirect. Chromium instead fails the
            // load once a request redirects more than 20 times.
            for (int hops = 0; ; hops++) {
                response = http("GET", current, "", null);
                if (response[2] == null || hops > 20) break;
                String next = resolve(current, response[2]);
                if (client != null && client.shouldOverrideUrlLoading(view, request(next, true))) return;
                current = next;
            }
        } catch (LoadError e) {
            document = null;
            address = current;
            error = e.getMessage();
            if (client != null) {
                String failing = current;
                client.onReceivedError(view, request(failing, false), new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return e.code;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return e.getMessage();
                    }
                });
                client.onPageFinished(view, failing);
            }
            return;
        }
        open(current, response[1]);
        if (client != null) client.onPageFinished(view, current);
    }

    private void show(String base, String html) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = base != null ? base : "about:blank";
        if (client != null) client.onPageStarted(view, url, null);
        open(base, html);
        if (client != null) client.onPageFinished(view, url);
    }

    private void open(String url, String html) {
        address = url;
        error = null;
        document = parse(html);
        handles.clear();
        scope = null;
        if (!scriptsOn()) return;
        Context cx = enter();
        try {
            scope = cx.initSafeStandardObjects();
            defineHostFunctions();
            cx.evaluateString(scope, PRELUDE, "device", 1, null);
            addBridges(cx);
        } finally {
            Context.exit();
        }
        NodeList scripts = document.getElementsByTagName("script");
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < scripts.getLength(); i++) list.add((Element) scripts.item(i));
        for (Element script : list) {
            // The body of an external script is run whatever the status of its response. For
            // example, a 404 page's text is evaluated as code, and a failed fetch runs an empty
            // script. A browser runs no script whose response is an error.
            String code = script.getAttribute("src").isEmpty() ? script.getTextContent() : request("GET", resolve(script.getAttribute("src")), "", null)[1];
            run(code, url);
        }
    }

    private boolean scriptsOn() {
        return view.getSettings().getJavaScriptEnabled();
    }

    private void run(String code, String source) {
        if (scope == null) return;
        Context cx = enter();
        try {
            cx.evaluateString(scope, code, String.valueOf(source), 1, null);
            ScriptableObject.callMethod(cx, scope, "__runTasks", new Object[0]);
        } catch (RhinoException e) {
            System.err.println("page script error: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        WrapFactory wrap = new WrapFactory();
        wrap.setJavaPrimitiveWrap(false);
        cx.setWrapFactory(wrap);
        return cx;
    }

    private void define(String name, Callable body) {
        ScriptableObject.putProperty(scope, name, new LambdaFunction(scope, name, 0, body));
    }

    private static String arg(Object[] args, int i) {
        return i < args.length && args[i] != null && !(args[i] instanceof org.mozilla.javascript.Undefined) ? Context.toString(args[i]) : null;
    }

    private Node node(Object[] args) {
        return handles.get((int) Context.toNumber(args[0]));
    }

    private void defineHostFunctions() {
        define("__alert", (cx, s, self, args) -> {
            WebChromeClient chrome = shadowOf(view).getWebChromeClient();
            // The JsResult given to onJsAlert ignores confirm and cancel, and the page script goes
            // on at once. On a phone the script waits until the client answers. Without a chrome
            // client, or when it returns false, the text goes into the alerts list rather than a
            // dialog.
            if (chrome == null || !chrome.onJsAlert(view, address, arg(args, 0), new JsResult(result -> { }))) alerts.add(arg(args, 0));
            return null;
        });
        define("__byId", (cx, s, self, args) -> {
            Element found = byId(document.getDocumentElement(), arg(args, 0));
            return found == null ? null : handle(found);
        });
        define("__setHtml", (cx, s, self, args) -> {
            Node target = node(args);
            while (target.getFirstChild() != null) target.removeChild(target.getFirstChild());
            Node body = parse("<html><body>" + arg(args, 1) + "</body></html>").getElementsByTagName("body").item(0);
            for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) target.appendChild(document.importNode(child, true));
            return null;
        });
        define("__text", (cx, s, self, args) -> node(args).getTextContent());
        define("__setText", (cx, s, self, args) -> {
            node(args).setTextContent(arg(args, 1));
            return null;
        });
        define("__cookie", (cx, s, self, args) -> {
            String cookie = address == null ? null : CookieManager.getInstance().getCookie(address);
            return cookie == null ? "" : cookie;
        });
        define("__setCookie", (cx, s, self, args) -> {
            if (address != null) CookieManager.getInstance().setCookie(address, arg(args, 0));
            return null;
        });
        define("__location", (cx, s, self, args) -> location(arg(args, 0)));
        define("__navigate", (cx, s, self, args) -> {
            navigate(resolve(arg(args, 0)));
            return null;
        });
        define("__request", (cx, s, self, args) -> {
            String[] response = request(arg(args, 0), resolve(arg(args, 1)), arg(args, 2), arg(args, 3));
            return cx.newArray(s, new Object[]{Integer.parseInt(response[0]), response[1]});
        });
        define("__bridge", (cx, s, self, args) -> bridge(arg(args, 0), arg(args, 1), arg(args, 2)));
    }

    /** The app's objects added with addJavascriptInterface, each with its @JavascriptInterface methods, as on a phone. */
    @SuppressWarnings("unchecked")
    private void addBridges(Context cx) {
        Map<String, Object> bridges = (Map<String, Object>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(view), "javascriptInterfaces");
        for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
            List<String> methods = new ArrayList<>();
            for (Method m : bridge.getValue().getClass().getMethods()) {
                if (m.isAnnotationPresent(JavascriptInterface.class)) methods.add(org.json.JSONObject.quote(m.getName()));
            }
            cx.evaluateString(scope, "__addBridge(" + org.json.JSONObject.quote(bridge.getKey()) + ", [" + String.join(",", methods) + "]);", "device", 1, null);
        }
    }

    private Object bridge(String name, String method, String argsJson) {
        Object target = shadowOf(view).getJavascriptInterface(name);
        try {
            org.json.JSONArray args = new org.json.JSONArray(argsJson);
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(method) || !m.isAnnotationPresent(JavascriptInterface.class) || m.getParameterCount() != args.length()) continue;
                Object[] values = new Object[args.length()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    Object value = args.get(i);
                    values[i] = types[i] == String.class ? (value == org.json.JSONObject.NULL ? null : String.valueOf(value))
                            : types[i] == int.class ? args.getInt(i) : types[i] == long.class ? args.getLong(i)
                            : types[i] == double.class ? args.getDouble(i) : types[i] == boolean.class ? (Object) args.getBoolean(i) : value;
                }
                Object result = m.invoke(target, values);
                // Every result reaches the page as a string, or null, whatever its Java type. A
                // real WebView gives numbers and booleans to JavaScript as numbers and booleans.
                // An overload is chosen only by the name and the count of arguments.
                return result == null ? null : String.valueOf(result);
            }
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            System.err.println("page bridge " + name + "." + method + ": " + e);
        }
        return null;
    }

    private int handle(Node node) {
        int i = handles.indexOf(node);
        if (i >= 0) return i;
        handles.add(node);
        return handles.size() - 1;
    }

    private String location(String part) {
        if (address == null) return part.equals("href") ? "about:blank" : "";
        Uri uri = Uri.parse(address);
        switch (part) {
            case "href": return address;
            case "protocol": return uri.getScheme() + ":";
            case "host": return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
            case "hostname": return uri.getHost();
            case "port": return uri.getPort() < 0 ? "" : String.valueOf(uri.getPort());
            case "pathname": return uri.getPath();
            case "search": return uri.getQuery() == null ? "" : "?" + uri.getEncodedQuery();
            default: return uri.getEncodedFragment() == null ? "" : "#" + uri.getEncodedFragment();
        }
    }

    private String resolve(String url) {
        return resolve(address, url);
    }

    private static String resolve(String base, String url) {
        try {
            return base == null ? url : new URL(new URL(base), url).toString();
        } catch (IOException e) {
            return url;
        }
    }

    /** A request of the page's script: {status, body}; a failed one has status 0. */
    private String[] request(String method, String url, String headers, String body) {
        try {
            String[] response = http(method, url, headers, body);
            return new String[]{response[0], response[1]};
        } catch (LoadError e) {
            return new String[]{"0", ""};
        }
    }

    private static final class LoadError extends IOException {
        final int code;

        LoadError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One HTTP exchange with the page's cookies, redirects not followed: {status, body, redirect location}. */
    private static String[] http(String method, String address, String headers, String body) throws LoadError {
        URL url;
        try {
            url = new URL(address);
        } catch (IOException e) {
            throw new LoadError(WebViewClient.ERROR_BAD_URL, "net::ERR_INVALID_URL");
        }
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            throw new LoadError(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME");
        }
        try {
            // Only hosts that resolve to a loopback address are fetched. Any other host fails with
            // ERR_INTERNET_DISCONNECTED, as though the device had no connection, where a real
            // WebView would fetch it from the network.
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                throw new LoadError(WebViewClient.ERROR_CONNECT, "net::ERR_INTERNET_DISCONNECTED");
            }
        } catch (UnknownHostException e) {
            throw new LoadError(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            String cookie = CookieManager.getInstance().getCookie(address);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            for (String header : headers == null ? new String[0] : headers.split("\n")) {
                int colon = header.indexOf(':');
                if (colon > 0) connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            for (String set : setCookies == null ? Collections.<String>emptyList() : setCookies) CookieManager.getInstance().setCookie(address, set);
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (in != null) in.close();
            String location = status >= 300 && status < 400 ? connection.getHeaderField("Location") : null;
            return new String[]{String.valueOf(status), text, location};
        } catch (java.net.SocketTimeoutException e) {
            throw new LoadError(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT");
        } catch (IOException e) {
            throw new LoadError(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED");
        }
    }

    /**
     * The request given to the client always claims the main frame, the GET method and no headers.
     * A real WebView reports the request's actual frame, method and headers.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return !redirect;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Parses HTML as a browser would (TagSoup, which Android itself uses for Html.fromHtml) into a document. */
    private static Document parse(String html) {
        try {
            org.ccil.cowan.tagsoup.Parser parser = new org.ccil.cowan.tagsoup.Parser();
            parser.setFeature(org.ccil.cowan.tagsoup.Parser.namespacesFeature, false);
            javax.xml.transform.dom.DOMResult result = new javax.xml.transform.dom.DOMResult();
            javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                    new javax.xml.transform.sax.SAXSource(parser, new org.xml.sax.InputSource(new StringReader(html == null ? "" : html))), result);
            return (Document) result.getNode();
        } catch (org.xml.sax.SAXException | javax.xml.transform.TransformerException e) {
            throw new IllegalStateException("unreadable page", e);
        }
    }

    private static Element byId(Element element, String id) {
        if (id != null && id.equals(element.getAttribute("id"))) return element;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element found = byId((Element) child, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isLink(Element e) {
        return e.getTagName().equalsIgnoreCase("a") && e.hasAttribute("href");
    }

    private static boolean isButton(Element e) {
        String type = e.getAttribute("type").toLowerCase(Locale.ROOT);
        return e.getTagName().equalsIgnoreCase("button")
                || e.getTagName().equalsIgnoreCase("input") && (type.equals("button") || type.equals("submit"));
    }

    private static String label(Element e) {
        String text = e.getTagName().equalsIgnoreCase("input") ? e.getAttribute("value") : e.getTextContent();
        return text.replaceAll("\\s+", " ").trim();
    }

    private static void clickables(Element element, List<Element> found) {
        if (HIDDEN.contains(element.getTagName().toLowerCase(Locale.ROOT))) return;
        if (isLink(element) || isButton(element)) {
            found.add(element);
            return;
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) clickables((Element) child, found);
        }
    }

    private static void render(Node node, StringBuilder line, List<String> lines) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            line.append(node.getNodeValue().replaceAll("\\s+", " "));
            return;
        }
        if (!(node instanceof Element)) return;
        Element element = (Element) node;
        String tag = element.getTagName().toLowerCase(Locale.ROOT);
        if (HIDDEN.contains(tag)) return;
        if (isLink(element) || isButton(element)) {
            line.append(" [").append(isLink(element) ? "link" : "button").append(": ").append(label(element)).append("] ");
            return;
        }
        if (tag.equals("br")) {
            flush(line, lines);
            return;
        }
        boolean block = BLOCKS.contains(tag);
        if (block) flush(line, lines);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) render(child, line, lines);
        if (block) flush(line, lines);
    }

    private static void flush(StringBuilder line, List<String> lines) {
        String text = line.toString().replaceAll("\\s+", " ").trim();
        if (!text.isEmpty()) lines.add(text);
        line.setLength(0);
    }
}
