/*
 * Builds the common request fields from the app settings and the cookie, then POSTs them to the
 * web service address on a shared pool of daemon threads. sendRequest and sendWithFiles first
 * check that an address and a network exist, return a tag at once, and later post the answer to
 * the main looper for the activity; sendInBackground drops the answer. post picks a url-encoded or
 * multipart body and turns any failure into an unsuccessful answer with an empty body. G.wsUrl is
 * shared state that every send may rewrite.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends web service actions as HTTP POSTs off the main thread. Every answer goes back on the main
 * looper to the activity's handleResponse(success, tag, action, body), with the tag this class
 * returned when sending.
 */
public class RequestHelper {

    /**
     * Used as both the connect and the read timeout, so each stage may wait up to 15 seconds
     * before the caller gets an unsuccessful answer.
     */
    private static final int TIMEOUT_MS = 15000;
    // Daemon threads, so an idle pool never keeps the process (or a test JVM) alive.
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "RequestHelper");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared by every send, and incrementAndGet gives distinct numbers even when sends race; for
     * example, action x sent twice with nothing in between gives x:1 and then x:2.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Returns the request's tag, or null when nothing was sent (no network or no web service url).
     */
    public static String sendRequest(ApiActivity activity, String action, HashMap<String, String> params) {
        return sendWithFiles(activity, action, params, null);
    }

    /**
     * files maps a field name to a local file path; with files the body is multipart/form-data.
     */
    public static String sendWithFiles(ApiActivity activity, String action, HashMap<String, String> params, HashMap<String, String> files) {
        // Checked on the calling thread before a tag exists, so a null return means no
        // handleResponse call will follow.
        if (!canSend(activity, true)) return null;
        final String tag = action + ":" + counter.incrementAndGet();
        // The fields are copied into a new map now, on the caller's thread, so later changes to
        // the cookie or to params do not alter what is sent.
        final LinkedHashMap<String, String> fields = buildFields(action, params);
        final HashMap<String, String> fileCopy = files == null ? null : new HashMap<>(files);
        final String url = wsUrl();
        executor.execute(() -> {
            // post turns every exception into an unsuccessful Answer, so there is always a result
            // to deliver.
            Answer answer = post(url, fields, fileCopy);
            new Handler(Looper.getMainLooper()).post(() -> {
                // A destroyed screen gets no answer; its views are gone.
                if (activity.isDestroyed()) return;
                activity.handleResponse(answer.success, tag, action, answer.body);
            });
        });
        // Returned before the answer arrives; compare it with the tag passed to handleResponse.
        return tag;
    }

    /**
     * Sends without any screen waiting for the answer (device registration); the answer is
     * dropped.
     */
    public static void sendInBackground(String action, HashMap<String, String> params) {
        // Uses the application context and warn false, so a missing network shows no toast.
        if (!canSend(G.getContext(), false)) return;
        final LinkedHashMap<String, String> fields = buildFields(action, params);
        final String url = wsUrl();
        executor.execute(() -> post(url, fields, null));
    }

    /**
     * The address with the variant flags applied, kept in G.wsUrl, where the splash reads the
     * variant tried last.
     */
    private static String wsUrl() {
        G.wsUrl = ImageLoader.applyUrlScheme(G.wsUrl);
        return G.wsUrl;
    }

    /**
     * Reports unavailable only when the system reports no connected active network; a null context
     * or a missing ConnectivityManager counts as available, and the request is tried.
     */
    public static boolean isNetworkUnavailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    private static boolean canSend(Context context, boolean warn) {
        // An empty address may only mean the settings are not loaded yet, so they are loaded once
        // and the address is checked again before giving up.
        if (ToolsCore.isNullOrEmpty(G.wsUrl)) G.loadAppSettings();
        if (ToolsCore.isNullOrEmpty(G.wsUrl)) return false;
        if (isNetworkUnavailable(context)) {
            if (warn) ToolsCore.displayWarning(Tr.trans("Please check your internet connection."));
            return false;
        }
        return true;
    }

    /**
     * action, ws_key, app_id, the cookie's context, then the params (a param replaces a context
     * field of the same name).
     */
    private static LinkedHashMap<String, String> buildFields(String action, HashMap<String, String> params) {
        // LinkedHashMap keeps insertion order, and a repeated put keeps the first position; for
        // example, params {id_lang=2} leaves id_lang in fourth place with the value 2.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("action", action);
        // Null settings become empty strings, because URLEncoder.encode and getBytes cannot take a
        // null value.
        fields.put("ws_key", G.wsKey == null ? "" : G.wsKey);
        fields.put("app_id", G.appId == null ? "" : G.appId);
        CookieCore.Cookie cookie = G.getCookie();
        fields.put("id_lang", String.valueOf(cookie.id_lang));
        fields.put("id_currency", String.valueOf(cookie.id_currency));
        fields.put("id_cart", String.valueOf(cookie.id_cart));
        fields.put("id_guest", String.valueOf(cookie.id_guest));
        fields.put("id_customer", String.valueOf(cookie.id_customer));
        if (!ToolsCore.isNullOrEmpty(cookie.email)) fields.put("email", cookie.email);
        if (!ToolsCore.isNullOrEmpty(cookie.password)) fields.put("password", cookie.password);
        if (params != null)
            for (Map.Entry<String, String> entry : params.entrySet())
                if (entry.getKey() != null) fields.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        return fields;
    }

    /**
     * success is true only for HTTP 200; body is the response text or empty.
     */
    private static class Answer {
        final boolean success;
        final String body;

        Answer(boolean success, String body) {
            this.success = success;
            this.body = body;
        }
    }

    /**
     * Always returns an Answer; a bad URL, timeout or I/O error gives success false with an empty
     * body.
     */
    private static Answer post(String url, LinkedHashMap<String, String> fields, HashMap<String, String> files) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            if (files != null && files.size() > 0) {
                // The boundary must not occur inside any part; here it is the fixed prefix
                // followed by the current time in milliseconds.
                String boundary = "----ShopBoundary" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    writeMultipart(out, boundary, fields, files);
                }
            } else {
                // The body is encoded first so that its exact byte length can go to
                // setFixedLengthStreamingMode, which must be called before the output stream is
                // opened.
                byte[] body = encodeForm(fields).getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int status = connection.getResponseCode();
            // From status 400 on, getInputStream throws and the body is in the error stream; that
            // stream may be null, which reads as empty text.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readAll(in);
            // Only exactly 200 counts; for example, 201 or 204 arrive with success false but with
            // their body kept.
            return new Answer(status == HttpURLConnection.HTTP_OK, text);
        } catch (Exception e) {
            return new Answer(false, "");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Pairs are joined as k=v with '&' in map order, each side UTF-8 url-encoded; for example,
     * {action=login, id_lang=1} gives action=login&id_lang=1, and a space becomes '+'.
     */
    private static String encodeForm(Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Each text field becomes one part, then each file, then the closing boundary ending in "--";
     * every part ends with CRLF before the next boundary line.
     */
    private static void writeMultipart(OutputStream out, String boundary, Map<String, String> fields, Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> entry : files.entrySet()) {
            // A null path or a path that is not an existing regular file is skipped, so the server
            // sees no part for that field.
            if (entry.getValue() == null) continue;
            File file = new File(entry.getValue());
            if (!file.isFile()) continue;
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) type = "application/octet-stream";
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Closes the given stream. The bytes are collected first and decoded once, so a multi-byte
     * UTF-8 character split across two reads stays whole.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
