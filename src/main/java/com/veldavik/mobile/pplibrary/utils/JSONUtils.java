package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Keeps the array order and size, so an index in the list is the index in the array. An entry
     * that is not an object throws.
     */
    public static ArrayList<JSONObject> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getJSONObject(i));
            }
        }
        return list;
    }

    /**
     * Stores the parking sessions ("data.sessions") and the transit sessions ("data.transit") of
     * a parker status response in the Session. A missing array clears that kind of session.
     */
    public static void loadSession(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("data");

        ArrayList<PSession> parkedSessions = new ArrayList<>();
        JSONArray sessions = data.optJSONArray("sessions");
        if (sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                parkedSessions.add(new PSession(sessions.getJSONObject(i)));
            }
        }
        Session.setParkedSessions(parkedSessions);

        loadTransitSession(response);
    }

    /**
     * Stores only the transit sessions ("data.transit") of a parker status response.
     */
    public static void loadTransitSession(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("data");

        ArrayList<PTransitSession> transitSessions = new ArrayList<>();
        JSONArray sessions = data.optJSONArray("transit");
        if (sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                transitSessions.add(new PTransitSession(sessions.getJSONObject(i)));
            }
        }
        Session.setTransitSessions(transitSessions);
    }

    /**
     * Like optString, but a JSON null gives the fallback instead of the text "null".
     */
    public static String optString(JSONObject jsonObject, String key, String fallback) {
        return jsonObject.isNull(key) ? fallback : jsonObject.optString(key, fallback);
    }
}
