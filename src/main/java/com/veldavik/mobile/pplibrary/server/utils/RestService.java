/*
 * Sends a parameter map to a server as a form POST and keeps the reply body for later reads.
 * Callers build one instance per request, add parameters with addParam or addParams, call execute
 * (parameters packed into one encrypted JSON field) or executeUnencrypted (one form field per
 * parameter), and then read getResponse. Both send paths share the params map, log under the path
 * label, and go through executeRequest. executeRequest builds a client with a custom HTTPS socket
 * factory, and execute stores the body in the response field.
 */
package com.veldavik.mobile.pplibrary.server.utils;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.pplibrary.crypto.EncryptionUtil;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService {

    private final String url;
    /**
     * Keys are unique and a later put replaces an earlier value, and iteration order is not
     * insertion order.
     */
    private final HashMap<String, String> params = new HashMap<>();
    private static final String STATUS_KEY = "status";
    /**
     * Null until a request returns a body. Each later body replaces it.
     */
    private String response;

    /**
     * Used only as a label in log lines and as the lookup key for logParamsBlackList.
     */
    private String path = "";

    public RestService(final String url) {
        this.url = url;
        Matcher matcher = Pattern.compile("[^/]*$").matcher(url);
        if (matcher.find()) {
            path = matcher.group();
        }
        addBaseParams();
    }

    public RestService(String endpoint, String method, Boolean addBaseParams) {
        this.url = endpoint + method;
        this.path = method;
        if (addBaseParams) {
            addBaseParams();
        }
    }

    /**
     * Strips every Unicode control or format character (\p{C}), including the "\n" that
     * convertStreamToString appends to each line. It writes the cleaned text back to the field, so
     * calling it again gives the same result.
     */
    public String getResponse() {
        if (response != null) {
            response = response.trim();
            response = response.replaceAll("\\p{C}", "");
        }
        return response;
    }

    /**
     * The same identifier is stored under several key spellings. The parker keys are added only
     * when PARKER_ID is stored.
     */
    private void addBaseParams() {
        params.put("app_uuid", Utils.getInstallationId());
        params.put("appType", "app");
        params.put("apptype", "app");
        params.put("country_iso_code", LocaleUtils.getCountryCode());
        params.put("interface", "android");
        params.put("locale", LocaleUtils.getLocale().toString());
        params.put("operator_id", String.valueOf(Whitelabel.getId()));
        params.put("operatorid", String.valueOf(Whitelabel.getId()));
        params.put("operatorId", String.valueOf(Whitelabel.getId()));

        if (AppData.has("PARKER_ID")) {
            params.put("parker_id", AppData.getString("PARKER_ID"));
            params.put("parkerid", AppData.getString("PARKER_ID"));
            params.put("parkerId", AppData.getString("PARKER_ID"));
        }

        params.put("ppsessiondata", AppData.getString("SESSION_KEY"));
        params.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
        params.put("sess_uuid", AppData.getString("SESSION_ID"));
        params.put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
    }

    /**
     * A null value is ignored, so any existing entry for the key is kept.
     */
    public void addParam(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * Entries with null values are skipped one by one, and the others overwrite existing keys.
     */
    public void addParams(HashMap<String, String> moreParams) {
        if (moreParams != null) {
            Stream.of(moreParams.entrySet())
                    .filter(entry -> (entry.getValue() != null))
                    .forEach(entry -> params.put(entry.getKey(), entry.getValue()));
        }
    }

    public void execute() {
        PLog.i("Request: " + url);
        if (!$.contains(logParamsBlackList, path)) {
            PLog.i("Parameters for " + path + " => " + params);
        } else {
            PLog.i("Parameters not logged for " + path);
        }
        HttpPost request = new HttpPost(url);

        // The JSON text is encrypted and sent as the single form field "chloe", so the server sees
        // no individual parameter names.
        String value = convertToJSONString(params);
        value = EncryptionUtil.encryptParams(value);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("chloe", value));

        if (!nameValuePairs.isEmpty()) {
            try {
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        executeRequest(request, url);
    }

    public void executeUnencrypted() {
        PLog.i("Request: " + url);
        if (!$.contains(logParamsBlackList, path)) {
            PLog.i("Parameters for " + path + " => " + params);
        } else {
            PLog.i("Parameters not logged for " + path);
        }
        HttpPost request = new HttpPost(url);
        // Each map entry becomes its own form field. If params is empty, no entity is set and the
        // POST has no body.
        List<BasicNameValuePair> list = Stream.of(params.entrySet())
                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());

        if (!params.isEmpty()) {
            try {
                request.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        executeRequest(request, url);
    }

    /**
     * Indexed keys are collapsed: "items[0]" and "items[1]" both become "items[]", so only one of
     * their values survives, depending on HashMap order. Returns null if building the JSON throws.
     */
    private String convertToJSONString(HashMap<String, String> params) {
        String encryptedString = null;

        try {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                String newKey = key.replaceAll("\\[\\d+\\]", "[]");
                json.put(newKey, value);
            }

            encryptedString = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedString;
    }

    /**
     * The connection manager is shut down after each request. On IOException the response field
     * keeps its previous value.
     */
    private void executeRequest(HttpUriRequest request, String url) {
        HttpClient client = null;
        client = sslClient(new DefaultHttpClient());
        // If building the SSL client failed, no request is sent and response keeps its old value.
        if (client == null) {
            return;
        }

        try {
            execute(request, url, client);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private void execute(HttpUriRequest request, String url, HttpClient client) throws IOException {
        Log.v("Request", request.getURI().toString());
        Log.v("Method", request.getMethod());

        HttpResponse httpResponse = client.execute(request);
        HttpEntity entity = httpResponse.getEntity();
        // With no entity, response is left as it was from any earlier request.
        if (entity != null) {
            // A Simple JSON Response Read
            InputStream instream = entity.getContent();
            response = convertStreamToString(instream);

            // Request logging
            logResponse(response);

            // Close the connection
            instream.close();
        }
    }

    /**
     * Registers PPSSLSocketFactory for https on port 443 in the given client's scheme registry. It
     * then builds a new client that shares that connection manager and those params. Any exception
     * gives null.
     */
    private HttpClient sslClient(HttpClient client) {
        HttpClient resultClient = null;

        try {
            // SSL Setup
            PPSSLSocketFactory ssf = new PPSSLSocketFactory();
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            resultClient = new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultClient;
    }

    /**
     * Reads line by line and appends "\n" after every line, so "a\r\nb" becomes "a\nb\n". The
     * reader uses the platform default charset. After an IOException it returns whatever was read,
     * and it closes the stream either way.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * A JSON body whose numeric status is 200, 203 or 302 is logged as success. A missing, null or
     * other status, such as {"status":500}, is logged as failure. A non-numeric status or non-JSON
     * text is reported as a parse failure.
     */
    private void logResponse(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            if (!responseJson.isNull(STATUS_KEY) && Arrays.asList(200, 203, 302).contains(responseJson.getInt(STATUS_KEY))) {
                PLog.i(path + " success => " + response);
            } else {
                PLog.e(path + " failed => " + response);
            }
        } catch (JSONException ex) {
            PLog.e("Failed to parse response: " + ex.getMessage());
            PLog.e("Request Response: " + response);
        }
    }

    /**
     * Compared by exact match with path, so the constructor's last URL segment or method argument
     * must equal one of these names for its parameters to stay out of the log.
     */
    private final ArrayList<String> logParamsBlackList = new ArrayList<String>() {{
        add("savepaymentcard2");
        add("savepaymentcard3");
        add("verifypin");
    }};
}
