package com.veldavik.mobile.pplibrary.server;

import org.json.JSONObject;

/**
 * Result of a synchronous request. SUCCESS only means the body arrived and parsed; the server's own
 * "status" is inside response.
 */
public class PResponse {

    public enum RequestStatus {
        SUCCESS,
        FAILURE
    }

    public JSONObject response;
    public RequestStatus status;
}
