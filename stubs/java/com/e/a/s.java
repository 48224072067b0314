// Stand-in for the hosted publish/subscribe service's client, under the names the app calls
// (s(publishKey, subscribeKey), h = subscribe, b = unsubscribe; publish comes from t). The keys
// belong to the hosted service; the relay through the replacement server needs none. Each
// subscribed channel has a background thread that long-polls
// <API base>pubsub/poll?channel=<channel>&since=<last seen>&timeout=20000 and hands each message
// of the answer's "data" array ({seq, channel, message}) to successCallback(channel, message); the
// answer's "since" is the position to ask from next. A new subscription reads the channel from its
// start, so nothing sent to it just before is missed. connectCallback follows the first answer,
// errorCallback a failed poll (retried after a pause), reconnectCallback the first answer after a
// failure, disconnectCallback an unsubscribe.
package com.e.a;

import com.veldavik.mobile.pplibrary.server.PRestService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class s extends t {
    private static final int POLL_TIMEOUT_MS = 20000;
    private static final long RETRY_DELAY_MS = 3000;

    private final Map<String, Thread> subscriptions = new HashMap<>();

    public s(String publishKey, String subscribeKey) {
    }

    public void h(final String channel, final f callback) throws y {
        if (channel == null || channel.isEmpty()) {
            throw new y("Channel is missing");
        }
        synchronized (subscriptions) {
            if (subscriptions.containsKey(channel)) {
                return;
            }
            Thread poller = new Thread(() -> poll(channel, callback), "pubsub-" + channel);
            poller.setDaemon(true);
            subscriptions.put(channel, poller);
            poller.start();
        }
    }

    public void b(String[] channels) {
        for (String channel : channels) {
            Thread poller;
            synchronized (subscriptions) {
                poller = subscriptions.remove(channel);
            }
            if (poller != null) {
                poller.interrupt();
            }
        }
    }

    private boolean isSubscribed(String channel) {
        synchronized (subscriptions) {
            return subscriptions.get(channel) == Thread.currentThread();
        }
    }

    private void poll(String channel, f callback) {
        long since = 0;
        boolean connected = false;
        boolean failing = false;
        while (isSubscribed(channel)) {
            try {
                JSONObject answer = request(PRestService.getApiBaseUrl() + "pubsub/poll?channel=" + URLEncoder.encode(channel, "UTF-8")
                        + "&since=" + since + "&timeout=" + POLL_TIMEOUT_MS, null, POLL_TIMEOUT_MS + CONNECT_TIMEOUT_MS);
                if (!isSubscribed(channel)) {
                    break;
                }
                if (!connected) {
                    connected = true;
                    callback.connectCallback(channel, "Connected to channel " + channel);
                } else if (failing) {
                    callback.reconnectCallback(channel, "Reconnected to channel " + channel);
                }
                failing = false;
                JSONArray messages = answer.optJSONArray("data");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject entry = messages.getJSONObject(i);
                    if (channel.equals(entry.optString("channel"))) {
                        callback.successCallback(channel, entry.opt("message"));
                    }
                }
                since = answer.optLong("since", since);
            } catch (IOException | JSONException e) {
                if (!isSubscribed(channel)) {
                    break;
                }
                if (!failing) {
                    failing = true;
                    callback.errorCallback(channel, new x(104, "Subscribe failed: " + e.getMessage()));
                }
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
        callback.disconnectCallback(channel, "Disconnected from channel " + channel);
    }
}
