// Stand-in for the hosted publish/subscribe service's client core, under the names the app calls
// (t, a = publish). The service cannot be had, so messages are relayed through the replacement
// server: a publish is an HTTP POST to <API base>pubsub/publish with the form fields "channel" and
// "message" (the JSON text), made on a background thread; the callback hears the server's answer
// there, as the service's own client calls back off the main thread.
package com.e.a;

import com.veldavik.mobile.pplibrary.server.PRestService;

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

public class t {
    static final int CONNECT_TIMEOUT_MS = 15000;

    public void a(final String channel, final JSONObject message, final f callback) {
        new Thread(() -> {
            try {
                String form = "channel=" + URLEncoder.encode(channel, "UTF-8")
                        + "&message=" + URLEncoder.encode(message.toString(), "UTF-8");
                JSONObject answer = request(PRestService.getApiBaseUrl() + "pubsub/publish", form, CONNECT_TIMEOUT_MS);
                callback.successCallback(channel, answer);
            } catch (IOException | JSONException e) {
                callback.errorCallback(channel, new x(103, "Publish failed: " + e.getMessage()));
            }
        }, "pubsub-publish").start();
    }

    /**
     * GET when form is null, else a form POST. The answer must be a JSON object with status 200.
     */
    static JSONObject request(String url, String form, int readTimeoutMs) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                JSONObject answer = new JSONObject(buffer.toString("UTF-8"));
                if (answer.optInt("status", 200) != 200) {
                    throw new IOException("status " + answer.optInt("status"));
                }
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }
}
