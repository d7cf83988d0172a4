// Part of the stand-in for the shop's web service (stubs/webservice): the HTTP server, the protocol the
// app's RequestHelper speaks (form or multipart POST, ws_key check, the ResponseCore envelope with the
// full context), the dispatch of actions to the area classes, and the images and files it serves itself.
package shopstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class ShopStub {
    public static final String WS_KEY = "STANDINKEY2026";
    public static final int DEFAULT_PORT = 8765;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeAdapter(Store.L.class, Store.L.ADAPTER).create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final int port;
    private volatile Store store;
    final Map<String, Function<Req, Map<String, Object>>> actions = new HashMap<>();
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();
    private final List<String> actionLog = Collections.synchronizedList(new ArrayList<>());

    private ShopStub(int port) throws IOException {
        this.store = Store.load();
        Catalog.register(this);
        Checkout.register(this);
        Account.register(this);
        Modules.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "shopstub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.start();
        this.port = server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- public API (tests, README)

    /** Binds 127.0.0.1:port (0 = any free port) with a state freshly seeded from the data file. */
    public static ShopStub start(int port) {
        try { return new ShopStub(port); } catch (IOException e) { throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e); }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Drops every change: the state is seeded again from the data file. */
    public void reset() {
        store = Store.load();
        actionLog.clear();
    }

    public int port() { return port; }

    /** The web service address the app is given (manifest ws_url form). */
    public String wsUrl() { return "http://127.0.0.1:" + port + "/webservice/"; }

    /** The live state (for the plain accessors and toggles tests use). */
    public Store state() { return store; }

    /** Actions received, in order (e.g. to check that a screen sent something). */
    public List<String> actionsReceived() { synchronized (actionLog) { return new ArrayList<>(actionLog); } }

    public void setStartupRoute(String route) { store.setStartupRoute(route); }

    public String lastVerificationCode() { return store.lastVerificationCode(); }

    /** The only way an order paid through the gateway becomes paid (false: no such order awaiting payment). */
    public boolean markOrderPaid(int idOrder) {
        Store st = store;
        synchronized (st) { return Checkout.markPaid(st, idOrder); }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ShopStub stub = start(port);
        System.out.println("Shop web service stand-in on " + stub.wsUrl() + " (ws_key " + WS_KEY + "); stop with Ctrl-C");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) serveImage(ex, path);
            else if (path.startsWith("/upload/")) serveUpload(ex, path);
            else if (path.startsWith("/gateway/")) serveGateway(ex);
            else if (path.startsWith("/file/") || path.startsWith("/product/")) serveFile(ex, path);
            else if (path.startsWith("/webservice")) serveApi(ex);
            else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** /img/<group>/<id>[-<w>x<h>].png : a plain PNG whose colour follows group and id. */
    private void serveImage(HttpExchange ex, String path) throws IOException {
        String name = path.substring(5);
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        int w = 200, h = 200;
        String key = name;
        int dash = name.lastIndexOf('-');
        if (dash > 0 && name.substring(dash + 1).matches("\\d+x\\d+")) {
            String[] wh = name.substring(dash + 1).split("x");
            w = Integer.parseInt(wh[0]);
            h = Integer.parseInt(wh[1]);
            key = name.substring(0, dash);
        }
        String cacheKey = key + "@" + w + "x" + h;
        byte[] png = pngCache.get(cacheKey);
        if (png == null) { png = Util.png(key, w, h); pngCache.put(cacheKey, png); }
        send(ex, 200, "image/png", png);
    }

    private void serveUpload(HttpExchange ex, String path) throws IOException {
        int id = Util.toInt(path.substring(8).replaceAll("\\..*", ""), 0);
        Store.Upload u;
        Store st = store;
        synchronized (st) { u = st.uploads.get(id); }
        if (u == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        send(ex, 200, u.contentType == null ? "application/octet-stream" : u.contentType, u.bytes);
    }

    /** The payment gateway's page: outside the app; it never takes a payment (see markOrderPaid). */
    private void serveGateway(HttpExchange ex) throws IOException {
        String html = "<html><body><h1>Payment gateway (stand-in)</h1><p>This payment has not been made. "
                + "An order is marked paid only by ShopStub.markOrderPaid.</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** /file/<name>: attachments, invoices and downloads, as small plain texts. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = URLDecoder.decode(path.substring(path.indexOf('/', 1) + 1), StandardCharsets.UTF_8);
        String body = "Stand-in document: " + name + "\n";
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void serveApi(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Store.Upload> files = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, type, params, files);
        else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), params);

        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port : host);
        String json = answer(params, files, base);
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** One request through the protocol: key check, context, action, envelope. */
    String answer(Map<String, String> params, Map<String, Store.Upload> files, String base) {
        String action = params.getOrDefault("action", "");
        actionLog.add(action);
        if (!WS_KEY.equals(params.get("ws_key"))) {
            return GSON.toJson(Util.map("hasError", true, "errors", Util.list("Invalid web service key.")));
        }
        Store st = store;
        synchronized (st) { return answer(st, action, params, files, base); }
    }

    private String answer(Store st, String action, Map<String, String> params, Map<String, Store.Upload> files, String base) {
        Req r = new Req(this, st, action, params, files, base);
        Map<String, Object> data;
        Function<Req, Map<String, Object>> h = actions.get(action);
        if (h == null) data = r.fail("Unknown action: " + (action.isEmpty() ? "(none)" : action));
        else {
            try {
                data = h.apply(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                data = r.fail("The shop could not do that: " + e);
            }
        }
        return GSON.toJson(envelope(r, data));
    }

    private Map<String, Object> envelope(Req r, Map<String, Object> data) {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("hasError", !r.topErrors.isEmpty());
        env.put("errors", r.topErrors);
        env.put("context_id_shop", 1);
        env.put("context_id_lang", r.lang.id_lang);
        env.put("context_lang_iso_code", r.lang.iso_code);
        env.put("context_id_currency", r.cur.id_currency);
        Store.Cart cart = r.cart != null && r.cart.ordered == 0 ? r.cart : null;
        env.put("context_id_cart", cart == null ? 0 : cart.id_cart);
        env.put("context_nb_products", cart == null ? 0 : Checkout.count(cart));
        env.put("context_id_customer", r.customer == null ? 0 : r.customer.id_customer);
        env.put("context_id_guest", r.guest.id_guest);
        env.put("context_customer_display", r.customer == null ? null : Account.display(r.customer));
        env.put("context_customer_identity", r.customer == null ? null : Account.identity(r.customer));
        env.put("customer", r.customer == null ? null : Account.customerObject(r.customer));
        env.put("flag", r.flag);
        if (data != null) {
            data.putIfAbsent("hasError", false);
            data.putIfAbsent("errors", new ArrayList<String>());
            data.putIfAbsent("message", null);
            data.putIfAbsent("empty_message", null);
            data.putIfAbsent(Req.TRANSLATIONS, r.translations());
        }
        env.put("data", data == null && r.bare != null ? r.bare : data);
        return env;
    }

    // ---------------------------------------------------------------- body parsing

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, Store.Upload> files) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headerEnd < 0 || headerEnd > end) { headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); sep = 2; }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + sep;
                byte[] value = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                String ctype = null;
                for (String line : headers.split("\r?\n"))
                    if (line.toLowerCase().startsWith("content-type:")) ctype = line.substring(13).trim();
                if (name != null) {
                    if (filename != null) {
                        Store.Upload u = new Store.Upload();
                        u.name = name;
                        u.filename = filename;
                        u.contentType = ctype;
                        u.bytes = value;
                        files.put(name, u);
                        params.putIfAbsent(name, filename);
                    } else params.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- one request

    /** The request with its resolved context (language, currency, customer, guest, cart). */
    static final class Req {
        /** Name of the key -> text map DataCore.translate reads. */
        static final String TRANSLATIONS = "translations";

        final ShopStub stub;
        final Store s;
        final String action;
        final Map<String, String> p;
        final Map<String, Store.Upload> files;
        final String base;
        Store.Language lang;
        Store.Currency cur;
        Store.Customer customer;
        Store.Guest guest;
        Store.Cart cart;
        int flag;
        /** A bare value as the whole data (check_order_exists answers data 0 or 1). */
        Object bare;
        final List<String> topErrors = new ArrayList<>();

        Req(ShopStub stub, Store s, String action, Map<String, String> p, Map<String, Store.Upload> files, String base) {
            this.stub = stub;
            this.s = s;
            this.action = action;
            this.p = p;
            this.files = files;
            this.base = base;
            resolve();
        }

        private void resolve() {
            lang = s.language(i("id_lang"));
            if (lang == null) lang = s.languageByIso(str("device_language"));
            if (lang == null) lang = s.seed.languages.get(0);
            cur = s.currency(i("id_currency"));
            if (cur == null) cur = s.seed.currencies.get(0);

            // the customer: by email + password, else by id_customer with its guest id
            String email = str("email"), password = p.get("password");
            if (!Util.blank(email) && password != null && !"login".equals(action) && !"register".equals(action)) {
                Store.Customer c = s.customerByIdentity(email);
                if (c != null && password.equals(c.password)) customer = c;
            }
            int idGuest = i("id_guest");
            Store.Guest g = idGuest > 0 ? s.guests.get(idGuest) : null;
            if (customer == null && i("id_customer") > 0 && g != null && g.id_customer == i("id_customer"))
                customer = s.customer(g.id_customer);
            if (customer != null) {
                guest = g != null && g.id_customer == customer.id_customer ? g : guestOf(customer.id_customer);
            } else if (g != null && g.id_customer == 0) {
                guest = g;
            } else if (g == null && idGuest > 0) {
                // a guest id from before a restart of the stand-in: keep it
                guest = new Store.Guest();
                guest.id_guest = idGuest;
                s.guests.put(idGuest, guest);
                s.nextGuest = Math.max(s.nextGuest, idGuest + 1);
            } else guest = newGuest();

            Store.Cart c = s.cart(i("id_cart"));
            if (c != null && c.ordered == 0 && owns(c)) cart = c;
            if (cart == null && customer != null) cart = Checkout.lastOpenCart(s, customer.id_customer);
            if (cart != null && customer != null && cart.id_customer == 0) cart.id_customer = customer.id_customer;
            if (cart != null) cart.id_guest = guest.id_guest;
        }

        boolean owns(Store.Cart c) {
            if (c.id_customer != 0) return customer != null && customer.id_customer == c.id_customer;
            return customer != null || c.id_guest == guest.id_guest || c.id_guest == 0;
        }

        Store.Guest newGuest() {
            Store.Guest g = new Store.Guest();
            g.id_guest = s.nextGuest++;
            s.guests.put(g.id_guest, g);
            return g;
        }

        Store.Guest guestOf(int idCustomer) {
            for (Store.Guest g : s.guests.values()) if (g.id_customer == idCustomer) return g;
            Store.Guest g = newGuest();
            g.id_customer = idCustomer;
            return g;
        }

        /** Becomes this customer (login, registration): the guest id and the cart follow. */
        void become(Store.Customer c) {
            customer = c;
            if (c == null) { guest = newGuest(); cart = null; return; }
            Store.Cart guestCart = cart;
            guest = guestOf(c.id_customer);
            if (guestCart != null && guestCart.ordered == 0 && !guestCart.lines.isEmpty()) {
                guestCart.id_customer = c.id_customer;
                cart = guestCart;
            } else cart = Checkout.lastOpenCart(s, c.id_customer);
            if (cart != null) cart.id_guest = guest.id_guest;
        }

        String str(String k) { String v = p.get(k); return v == null ? null : v.trim(); }

        String raw(String k) { return p.get(k); }

        int i(String k) { return Util.toInt(p.get(k), 0); }

        double d(String k) { return Util.toDouble(p.get(k), 0); }

        boolean has(String k) { return p.containsKey(k) && p.get(k) != null; }

        boolean yes(String k) { String v = str(k); return v != null && (v.equals("1") || v.equalsIgnoreCase("true")); }

        String iso() { return lang.iso_code; }

        String l(Store.L text) { return text == null ? "" : text.get(lang.iso_code); }

        /** A shop text in the request's language (the data file's translations). */
        String t(String text) {
            Map<String, String> m = s.seed.translations.get(lang.iso_code);
            if (m != null && m.containsKey(text)) return m.get(text);
            return text;
        }

        String tf(String text, Object... args) { return String.format(t(text), args); }

        Map<String, String> translations() {
            Map<String, String> m = s.seed.translations.get(lang.iso_code);
            return m == null ? new LinkedHashMap<>() : m;
        }

        String money(double amount) { return Util.money(amount, cur); }

        /** An absolute address on this stand-in for a path such as /img/p/3-250x250.png. */
        String url(String path) { return path == null ? null : path.startsWith("/") ? base + path : path; }

        Map<String, Object> fail(String... errors) {
            List<String> e = new ArrayList<>();
            for (String x : errors) e.add(x);
            return Util.map("hasError", true, "errors", e);
        }

        Map<String, Object> failList(List<String> errors) { return Util.map("hasError", true, "errors", errors); }

        Map<String, Object> ok(Object... kv) { return Util.map(kv); }

        boolean logged() { return customer != null; }

        /** Seed JSON (menus, layouts...) with /img/... and /file/... paths made absolute and texts translated. */
        JsonElement seedJson(JsonElement e) {
            if (e == null || e.isJsonNull()) return e;
            if (e.isJsonPrimitive()) {
                JsonPrimitive prim = e.getAsJsonPrimitive();
                if (prim.isString()) {
                    String v = prim.getAsString();
                    if (v.startsWith("/img/") || v.startsWith("/file/") || v.startsWith("/gateway/")) return new JsonPrimitive(base + v);
                }
                return e;
            }
            if (e.isJsonArray()) {
                JsonArray a = new JsonArray();
                for (JsonElement x : e.getAsJsonArray()) a.add(seedJson(x));
                return a;
            }
            JsonObject o = e.getAsJsonObject();
            // {"en": "...", "fa": "..."} inside seed JSON is a text per language
            if (!o.isEmpty() && o.has("en") && o.entrySet().stream().allMatch(x -> x.getKey().length() == 2 && x.getValue().isJsonPrimitive())) {
                JsonElement v = o.has(lang.iso_code) ? o.get(lang.iso_code) : o.get("en");
                return v;
            }
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> x : o.entrySet()) out.add(x.getKey(), seedJson(x.getValue()));
            return out;
        }
    }
}
