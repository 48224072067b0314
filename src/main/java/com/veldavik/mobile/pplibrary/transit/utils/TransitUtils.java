/*
 * Builds the text payload for a transit session QR code, pairing the generation time with the
 * session's own serialized data. It also checks whether a session was created on this installation
 * or has no start time.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.Utils;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class TransitUtils {
    private static final String TRANSIT_SESSION_QR_GENERATION_TIME = "g";
    private static final String TRANSIT_SESSION_SESSIONS = "s";

    public static String getQrData(PTransitSession transitSession, boolean isServerFormat) {
        StringBuilder sb = new StringBuilder();
        Calendar now = Calendar.getInstance();
        // Day of year is not padded while the time parts are; for example, February 14 at 9:05:03
        // gives "45:09:05:03".
        String currentDay = Integer.toString(now.get(Calendar.DAY_OF_YEAR));
        String currentTime = StringUtils.leftPad(Integer.toString(now.get(Calendar.HOUR_OF_DAY)), 2, "0") + ":"
                + StringUtils.leftPad(Integer.toString(now.get(Calendar.MINUTE)), 2, "0") + ":"
                + StringUtils.leftPad(Integer.toString(now.get(Calendar.SECOND)), 2, "0");
        sb.append("{\"");
        sb.append(TRANSIT_SESSION_QR_GENERATION_TIME);
        sb.append("\":\"");
        sb.append(currentDay).append(":").append(currentTime);
        sb.append("\",\"");
        sb.append(TRANSIT_SESSION_SESSIONS);
        sb.append("\":");
        // The session text is inserted raw as the value of the sessions key, so it must already be
        // valid JSON; the first argument passes the quote character to use.
        sb.append(transitSession.getSessionStringToSend("\"", isServerFormat));
        sb.append("}");
        return sb.toString();
    }

    public static boolean checkSessionSecurity(PTransitSession transitSession) {
        // Returns true when the session's app id matches this installation's id, or when it has no
        // start time (null or empty) regardless of id.
        return transitSession.getAppUuid().equals(Utils.getInstallationId()) || transitSession.getStartTime() == null || "".equals(transitSession.getStartTime());
    }
}
