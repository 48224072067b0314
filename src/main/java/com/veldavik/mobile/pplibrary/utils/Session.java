/*
 * Keeps the logged-in parker's state in static fields that every screen reads and writes through
 * the accessors. The fields fall into two groups. The first is the parker status, cleared only by
 * clear. The second is the parking or transit flow, cleared by resetParkingFlow, which clear also
 * calls, so logout empties both groups. getCurrentZoneCashOffers is the one accessor that combines
 * fields: it picks offers from the zone or else from the fare.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;

import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * In-memory state of the logged-in parker: the parsed parker status (sessions, card, family and
 * zone cash accounts) and the parking or transit flow in progress. Nothing here is persisted.
 */
public final class Session {

    // Parker status
    private static ArrayList<PSession> parkedSessions = new ArrayList<>();
    /**
     * Like parkedSessions, this list is replaced rather than emptied, so a reference obtained
     * earlier keeps its old contents after clear or a setter call.
     */
    private static ArrayList<PTransitSession> transitSessions = new ArrayList<>();
    private static boolean parkerHasSetCard = false;
    private static PParkerZoneCash whitelabelZoneCashAccount = null;
    private static int currentFamilyCount = 0;
    private static int currentMemberFamilyCount = 0;
    private static boolean isPinResetInProgress = false;
    /**
     * Held until logout; resetParkingFlow leaves it in place.
     */
    private static Intent afterLoginIntent = null;

    // Parking and transit flow
    private static PZone zone = null;
    private static PZone parentZone = null;
    private static ZoneItem zoneItem = null;
    private static String spaceNumber = null;
    private static String licensePlateNumber = null;
    private static String licensePlateState = null;
    private static Date entryTime = null;
    private static Date exitTime = null;
    private static int durationInSeconds = 0;
    private static int logOffTimeInSeconds = 0;
    /**
     * Unlike the session lists, this list is final and emptied in place. A reference from
     * getShortcuts therefore stays live, and it sees the reset.
     */
    private static final ArrayList<PShortcut> shortcuts = new ArrayList<>();
    private static String billingTypeId = null;
    private static String zcBillingType = null;
    private static String validationCode = null;
    private static String paymentOptions = null;
    private static boolean payingWithFamily = false;
    private static String currentFamilyId = null;
    private static boolean startParking = false;
    private static String redirectBackTo = null;
    /**
     * Starts as an empty object and resetParkingFlow installs a new one, so the getter is non-null
     * unless null is passed to the setter.
     */
    private static JSONObject sessionFlowQuestionAnswers = new JSONObject();
    private static PTFare fare = null;
    private static String jsonFares = null;
    private static boolean delaySession = false;

    private Session() {
    }

    /**
     * Forgets everything, as on logout.
     */
    public static void clear() {
        // New lists rather than clear(), so lists already handed to callers are left untouched.
        parkedSessions = new ArrayList<>();
        transitSessions = new ArrayList<>();
        parkerHasSetCard = false;
        whitelabelZoneCashAccount = null;
        currentFamilyCount = 0;
        currentMemberFamilyCount = 0;
        isPinResetInProgress = false;
        afterLoginIntent = null;
        // The flow fields are reset in one place, so adding a flow field needs only a line in
        // resetParkingFlow.
        resetParkingFlow();
    }

    /**
     * Forgets the parking or transit flow in progress, keeping the parker status.
     */
    public static void resetParkingFlow() {
        zone = null;
        parentZone = null;
        zoneItem = null;
        spaceNumber = null;
        licensePlateNumber = null;
        licensePlateState = null;
        entryTime = null;
        exitTime = null;
        durationInSeconds = 0;
        logOffTimeInSeconds = 0;
        // Emptied in place because the field is final; holders of the list see it empty.
        shortcuts.clear();
        billingTypeId = null;
        zcBillingType = null;
        validationCode = null;
        paymentOptions = null;
        payingWithFamily = false;
        currentFamilyId = null;
        startParking = false;
        redirectBackTo = null;
        // A new object is installed, so answers held through an old reference are not erased.
        sessionFlowQuestionAnswers = new JSONObject();
        fare = null;
        jsonFares = null;
        delaySession = false;
    }

    public static ArrayList<PSession> getParkedSessions() { return parkedSessions; }

    /**
     * null is turned into an empty list, so getParkedSessions never returns null.
     */
    public static void setParkedSessions(ArrayList<PSession> sessions) { parkedSessions = sessions != null ? sessions : new ArrayList<>(); }

    public static ArrayList<PTransitSession> getTransitSessions() { return transitSessions; }

    /**
     * Same null rule as setParkedSessions: getTransitSessions never returns null.
     */
    public static void setTransitSessions(ArrayList<PTransitSession> sessions) { transitSessions = sessions != null ? sessions : new ArrayList<>(); }

    public static boolean parkerHasSetCard() { return parkerHasSetCard; }

    public static void setParkerHasSetCard(boolean hasSetCard) { parkerHasSetCard = hasSetCard; }

    public static PParkerZoneCash getWhitelabelZoneCashAccount() { return whitelabelZoneCashAccount; }

    public static void setWhitelabelZoneCashAccount(PParkerZoneCash account) { whitelabelZoneCashAccount = account; }

    public static int getCurrentFamilyCount() { return currentFamilyCount; }

    public static void setCurrentFamilyCount(int count) { currentFamilyCount = count; }

    public static int getCurrentMemberFamilyCount() { return currentMemberFamilyCount; }

    public static void setCurrentMemberFamilyCount(int count) { currentMemberFamilyCount = count; }

    public static boolean getIsPinResetInProgress() { return isPinResetInProgress; }

    public static void setIsPinResetInProgress(boolean inProgress) { isPinResetInProgress = inProgress; }

    public static Intent getAfterLoginIntent() { return afterLoginIntent; }

    public static void setAfterLoginIntent(Intent intent) { afterLoginIntent = intent; }

    public static PZone getZone() { return zone; }

    public static void setZone(PZone newZone) { zone = newZone; }

    public static PZone getParentZone() { return parentZone; }

    public static void setParentZone(PZone zone) { parentZone = zone; }

    public static ZoneItem getZoneItem() { return zoneItem; }

    public static void setZoneItem(ZoneItem item) { zoneItem = item; }

    /**
     * The zone cash offers of the current zone, or of the current fare in the transit flow (which
     * clears the zone); empty without either.
     */
    public static ArrayList<PZoneCashOffer> getCurrentZoneCashOffers() {
        // The zone takes precedence: with both a zone and a fare set, the zone's offers are
        // returned. The result is a new list, so adding to it or removing from it leaves the
        // zone's or fare's list unchanged.
        return zone != null ? new ArrayList<>(zone.getZoneCashOffers()) : fare != null ? new ArrayList<>(fare.getZoneCashOffers()) : new ArrayList<>();
    }

    public static String getSpaceNumber() { return spaceNumber; }

    public static void setSpaceNumber(String number) { spaceNumber = number; }

    public static String getLicensePlateNumber() { return licensePlateNumber; }

    public static void setLicensePlateNumber(String number) { licensePlateNumber = number; }

    public static String getLicensePlateState() { return licensePlateState; }

    public static void setLicensePlateState(String state) { licensePlateState = state; }

    public static Date getEntryTime() { return entryTime; }

    public static void setEntryTime(Date time) { entryTime = time; }

    public static Date getExitTime() { return exitTime; }

    public static void setExitTime(Date time) { exitTime = time; }

    public static int getDurationInSeconds() { return durationInSeconds; }

    public static void setDurationInSeconds(int seconds) { durationInSeconds = seconds; }

    public static int getLogOffTimeInSeconds() { return logOffTimeInSeconds; }

    public static void setLogOffTimeInSeconds(int seconds) { logOffTimeInSeconds = seconds; }

    /**
     * The rate shortcuts of the current zone; callers fill and clear this list in place.
     */
    public static ArrayList<PShortcut> getShortcuts() { return shortcuts; }

    public static String getBillingTypeId() { return billingTypeId; }

    public static void setBillingTypeId(String id) { billingTypeId = id; }

    public static String getZCBillingType() { return zcBillingType; }

    public static void setZCBillingType(String type) { zcBillingType = type; }

    public static String getValidationCode() { return validationCode; }

    public static void setValidationCode(String code) { validationCode = code; }

    public static String getPaymentOptions() { return paymentOptions; }

    public static void setPaymentOptions(String options) { paymentOptions = options; }

    public static boolean getPayingWithFamily() { return payingWithFamily; }

    public static void setPayingWithFamily(boolean paying) { payingWithFamily = paying; }

    public static String getCurrentFamilyId() { return currentFamilyId; }

    public static void setCurrentFamilyId(String id) { currentFamilyId = id; }

    public static boolean isStartParking() { return startParking; }

    public static void setStartParking(boolean start) { startParking = start; }

    public static String getRedirectBackTo() { return redirectBackTo; }

    public static void setRedirectBackTo(String activityName) { redirectBackTo = activityName; }

    public static JSONObject getSessionFlowQuestionAnswers() { return sessionFlowQuestionAnswers; }

    /**
     * Unlike the session setters, null is stored as given, and getSessionFlowQuestionAnswers then
     * returns null until the next reset.
     */
    public static void setSessionFlowQuestionAnswers(JSONObject answers) { sessionFlowQuestionAnswers = answers; }

    public static PTFare getFare() { return fare; }

    public static void setFare(PTFare newFare) { fare = newFare; }

    /**
     * The chosen tickets as JSON members without braces, spliced into the transit requests.
     */
    public static String getJsonFares() { return jsonFares; }

    /**
     * Stored as given; the transit requests splice it in verbatim, so it must already be valid
     * JSON members.
     */
    public static void setJsonFares(String fares) { jsonFares = fares; }

    public static boolean isDelaySession() { return delaySession; }

    /**
     * resetParkingFlow sets this back to false, so the flag lasts only for the flow in progress.
     */
    public static void setDelaySession(boolean delay) { delaySession = delay; }
}
