// Stand-in for the app maker's log uploader, under the names the app calls (b_2): a small working
// replacement. a(serverMode, url) and a(url) set where logs go; a(callback, text) posts the text
// with the parker, app and operator details as form fields to that URL on a background thread and
// hands the parsed JSON answer and the HTTP status to the callback on the main thread.
package com.passport.pplogback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {
    private static final int TIMEOUT_MS = 30000;

    private final String parkerId;
    private final String appName;
    private final String operatorId;
    private final String appVersion;
    private int serverMode;
    private String url;

    public b_2(Context context, String parkerId, String appName, String operatorId, String appVersion) {
        this.parkerId = parkerId;
        this.appName = appName;
        this.operatorId = operatorId;
        this.appVersion = appVersion;
    }

    public void a(int serverMode, String url) {
        this.serverMode = serverMode;
        this.url = url;
    }

    public void a(String url) {
        this.url = url;
    }

    public void a(final c_2 callback, final String text) {
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("parker_id", parkerId == null ? "" : parkerId);
        fields.put("app_name", appName);
        fields.put("operator_id", operatorId);
        fields.put("app_version", appVersion);
        fields.put("server_mode", String.valueOf(serverMode));
        fields.put("log", text);
        final String target = url;
        new Thread(() -> {
            int code = -1;
            JSONObject answer = new JSONObject();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formEncode(fields).getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : readAll(in);
                if (!body.trim().isEmpty()) {
                    answer = new JSONObject(body);
                }
                connection.disconnect();
            } catch (IOException | JSONException | RuntimeException e) {
                try {
                    answer.put("error", String.valueOf(e.getMessage()));
                } catch (JSONException ignored) {
                }
            }
            final int responseCode = code;
            final JSONObject response = answer;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(response, responseCode));
            }
        }, "pplogback-upload").start();
    }

    private static String formEncode(Map<String, String> fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        }
    }
}
