/*
 * Holds an operator's app settings, built either from a JSONObject of server keys or, through the
 * no-argument constructor, from the DEFAULT_ constants alone. The JSON constructor reads each key
 * when it is present and otherwise uses the matching DEFAULT_ constant. Integer flags are stored
 * as read, while most boolean settings are read as integers and count as true only when equal to
 * 1. No method changes a field after construction, so every getter returns the value fixed by the
 * constructor. A few helpers count enabled options to tell whether exactly one payment, login or
 * transit method is available, and the nested Profile turns a JSON string into lists of visible
 * and required profile fields.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.github.underscore.$;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances have no setters, so a settings object keeps one fixed snapshot; building a new object
 * is the only way to reflect changed server settings.
 */
public class POperatorSettings {
    private static final String DEFAULT_HELP_NUMBER = "+15555550100";
    /**
     * A comma-separated string that is stored as is and never parsed into numbers here.
     */
    private static final String DEFAULT_MINIMUM_VERSION = "1,0,0";

    private static final int DEFAULT_HOTSPOT_OPERATORKEY = 0;
    /**
     * An empty string, so getAcceptedCardTypes returns a one-element array holding an empty string
     * when no card types are configured, because String.split on "" returns [""].
     */
    private static final String DEFAULT_ACCEPTED_CARD_TYPES = "";
    private static final String DEFAULT_APP_STORE_URL = "market://details?id=com.veldavik.mobile";
    private static final String DEFAULT_CURRENCY_CODE = "USD";
    private static final String DEFAULT_CURRENCY_SYMBOL = "$";
    private static final String DEFAULT_FAQ_URL = "http://operator.example/faq";
    private static final String DEFAULT_PRIVACY_URL = "http://operator.example/privacy-policy";
    private static final String DEFAULT_TERMS_URL = "http://operator.example/terms";
    private static final String DEFAULT_ZONE_DISPLAY = "number";
    private static final String DEFAULT_RECENT_ZONES_TYPE = "regular";
    /**
     * A comma-separated list of locale tags, kept as one string; callers must split it themselves.
     */
    private static final String DEFAULT_LANGUAGES_ENABLED = "en_US,es_US";
    /**
     * A null default, so getDefaultState returns null whenever the JSON has no default_state key,
     * and always returns null from the no-argument constructor.
     */
    private static final String DEFAULT_STATE = null;
    /**
     * The no-argument constructor uses this constant, while the JSON constructor falls back to
     * DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT; both hold "US", so the result is the same either
     * way.
     */
    private static final String DEFAULT_COUNTRIES_STATE_SELECTOR = "US";
    private static final String DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT = "US";

    /**
     * Kept as a JSON string rather than as lists so both constructors can pass it through the same
     * Profile parsing path.
     */
    private static final String DEFAULT_PROFILE_SETTINGS = "{\"visible\":[\"firstname\",\"lastname\",\"emailaddress\"],\"required\":[\"emailaddress\"]}";
    private static final int DEFAULT_REMINDER_IN_MINUTES = 5;
    private static final int DEFAULT_PAYPAL_ENABLED = 1;
    private static final int DEFAULT_SINGLE_ZONE_NUMBER = 0;
    private static final int DEFAULT_CALL_ENABLED = 1;

    private static final String DEFAULT_CHAT_SUPPORT_CHANNEL = "pp_chatsupport";
    private static final String DEFAULT_PUBNUB_PUBLISHKEY = "YOUR_PUBNUB_PUBLISH_KEY";
    private static final String DEFAULT_PUBNUB_SUBSCRIBEKEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";

    private static final int DEFAULT_CHAT_ENABLED = 0;

    /**
     * 5 * 60 = 300 seconds.
     */
    private static final int DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = 5 * 60;
    private static final int DEFAULT_SINGLE_RATE_FORWARD_ENABLED = 1;
    private static final int DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED = 0;
    private static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP = 0;
    private static final int DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = 0;
    private static final int DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = 0;
    private static final int DEFAULT_RECENT_ZONES_LIMIT = 0;
    private static final int DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = 0;

    private static final boolean DEFAULT_ALWAYS_PLAY_REMINDER_SOUND = false;
    private static final boolean DEFAULT_WALLET_FUNDING_CC_ENABLED = false;
    private static final boolean DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED = false;
    private static final boolean DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED = false;
    private static final boolean DEFAULT_FAST_PASS_ENABLED = false;


    private static final boolean DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP = false;
    private static final boolean DEFAULT_HOTSPOT_FEEDBACK_ENABLED = false;
    private static final boolean DEFAULT_HOTSPOT_SURVEYS_ENABLED = false;
    private static final boolean DEFAULT_HOTSPOT_VALIDATION_ENABLED = false;
    private static final boolean DEFAULT_BLUETOOTH_SESSION_ENABLED = false;
    private static final boolean DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED = false;
    private static final boolean DEFAULT_DISPUTE_TICKET_ENABLED = false;
    private static final boolean DEFAULT_PAY_TICKET_ENABLED = false;
    private static final boolean DEFAULT_LPN_HELP_OVERLAY_ENABLED = false;
    private static final boolean DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = false;
    private static final boolean DEFAULT_VEHICLES_ENABLED = true;
    private static final boolean DEFAULT_SESSION_FIX_ENABLED = true;
    private static final boolean DEFAULT_EMAIL_LOGIN_ENABLED = true;
    private static final boolean DEFAULT_FB_LOGIN_ENABLED = true;
    private static final boolean DEFAULT_PHONE_LOGIN_ENABLED = true;
    private static final boolean DEFAULT_FINDPARKING_ENABLED = true;
    private static final boolean DEFAULT_MAP_GROUPING_ENABLED = true;
    private static final boolean DEFAULT_VALIDATION_ENABLED = true;
    private static final boolean DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO = true;
    private static final boolean DEFAULT_PARKING_ENABLED = true;
    private static final boolean DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED = true;
    private static final boolean DEFAULT_TRANSIT_METHOD_SCAN_ENABLED = true;
    private static final boolean DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED = true;
    private static final boolean DEFAULT_LICENSEPLATE_STATE_ENABLED = true;
    private static final boolean DEFAULT_TRANSIT_ENABLED = false;
    private static final boolean DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED = false;
    private static final boolean DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE = false;
    /**
     * Unlike the other booleans, alphanumeric_zones is tested with != 0, so any nonzero value
     * turns it on.
     */
    private static final boolean DEFAULT_ALPHANUMERIC_ZONES = false;
    public static final String NAME_ZONE_DISPLAY = "name";

    /**
     * A value of -1 marks the flag as unset; isOnlyOneValidPaymentMethod tests zone cash with > 0,
     * so -1 and 0 both count as off there.
     */
    private static final int DEFAULT_ZONE_CASH_ENABLED = -1;
    public static final String NO_PARENT_RECENT_ZONES_TYPE = "no_parent";
    private static final int DEFAULT_CVV_ENABLED = 1;
    private static final int DEFAULT_SAVE_CARD_ENABLED = 1;
    private static final int DEFAULT_CARD_SCAN_ENABLED = 1;
    private static final int DEFAULT_ZIP_ENABLED = 1;
    /**
     * Validation billing and card billing also default to -1; the payment-method count treats any
     * value of 0 or below as disabled.
     */
    private static final int DEFAULT_VALIDATION_BILLING_ENABLED = -1;
    private static final int DEFAULT_CARD_BILLING_ENABLED = -1;
    private static final int DEFAULT_FAMILY_ENABLED = 0;

    /**
     * The int fields hold raw server values with no range check, so values such as 2 or -1 reach
     * callers unchanged.
     */
    private int zonecashEnabled;
    private int cardBillingEnabled;
    private int validationBillingEnabled;
    private boolean validationEnabled;
    private boolean sessionFixEnabled;
    private String termsURL;
    private String faqURL;
    private String privacyURL;
    private String acceptedCardTypes;
    private String helpnumber;
    private int cvvEnabled;
    /**
     * Together with fbLoginEnabled and phoneLoginEnabled, this flag feeds
     * isOnlyOneValidLoginMethod.
     */
    private boolean  emailLoginEnabled; //Email support
    private boolean mapGroupingEnabled;
    private boolean fbLoginEnabled;
    private boolean phoneLoginEnabled;
    private int reminderTimeInMinutes;
    private boolean disputeTicketEnabled;
    private boolean payTicketEnabled;
    private int paypalEnabled;
    private int saveCardEnabled;
    private int cardScanEnabled;
    private String androidAppStoreURL;
    private String languagesEnabled;
    private String currencyCode;
    private boolean licenseStateEnabled;
    private String zoneDisplayField;
    private String recentZonesType;
    private boolean parkingEnabled;
    private boolean transitEnabled;
    private boolean transitMethodScanEnabled;
    private boolean transitMethodSkipscanEnabled;
    private boolean lpnHelpOverlayEnabled;
    private boolean transitDelayedSessionDefaultValue;
    private boolean transitDelayedSessionEnabled;
    private boolean transitSecurityAppUuidEnabled;
    private boolean bluetoothSessionEnabled;
    private boolean transitQrAuthenticationEnabled;
    private String countriesStateSelector;
    private Profile profile;
    private String defaultState;
    private int validationMerchantListEnabled;
    private int callEnabled;
    private int familyAccountBillingEnabled;
    private String minimumVersion;
    private int hotspotoperatorkey;
    /**
     * This field has no DEFAULT_ constant: it is false unless smsoffersenabled is present and
     * equal to 1.
     */
    private boolean smsOffersEnabled;
    private boolean vehiclesEnabled;
    private boolean hotspotvalidationEnabled;
    private boolean hotspotFeedbackEnabled;
    private int chatEnabled;
    private String chatSupportChannel;
    private String pubnubPublishKey;
    private String pubnubSubscribeKey;
    private boolean alwaysPlayReminderSound;
    private boolean walletFundingCCEnabled;
    private boolean walletFundingPaypalEnabled;
    private boolean parkingAppCitationPaymentEnabled;
    private boolean zoneSearchFocusOnMap;
    private boolean fastPassEnabled;
    private int singleRateForwardEnabled;
    private int chatSupportNoResponseTimeoutInSecs;
    private boolean showPoweredByPassportLogo;
    private int recentZonesLimit;
    private boolean zoneEntryAlternativeImagePersistent;
    private boolean alphanumericZones;
    private int singleZoneNumber;
    private int zipEnabled;
    private String currencySymbol;
    private int whitelabelZonecashOnlySignup;
    private int whitelabelZonecashOnlyPaymentMethod;
    private int whitelabelDisableCardFriendlyName;
    private int zoneInfoButtonShouldLaunchActivity;
    private boolean findParkingEnabled;

    /**
     * When jsonObject is null the whole body is skipped and every field keeps Java's default of 0,
     * false or null, including profile and acceptedCardTypes. getInt and getString throw
     * JSONException when a present key holds a value they cannot convert; the exception leaves the
     * constructor instead of falling back to the default.
     */
    public POperatorSettings(JSONObject jsonObject) throws JSONException {
        super();
        if (jsonObject != null) {
            // These three billing flags are stored as raw ints, not booleans, so their sign
            // matters to isOnlyOneValidPaymentMethod: zone cash 1 counts, 0 or -1 does not.
            zonecashEnabled = jsonObject.has("zonecashenabled") ? jsonObject.getInt("zonecashenabled")
                    : DEFAULT_ZONE_CASH_ENABLED;
            cardBillingEnabled = jsonObject.has("cardbillingenabled") ? jsonObject.getInt("cardbillingenabled")
                    : DEFAULT_CARD_BILLING_ENABLED;
            validationBillingEnabled = jsonObject.has("validationbillingenabled") ? jsonObject.getInt("validationbillingenabled")
                    : DEFAULT_VALIDATION_BILLING_ENABLED;

            // A boolean read as an int counts as true only for exactly 1: the value 1 gives true,
            // while 0 and 2 both give false. A present key therefore always overrides the default,
            // even when that default is true.
            validationEnabled = jsonObject.has("validationenabled") ? (jsonObject.getInt("validationenabled") == 1)
                    : DEFAULT_VALIDATION_ENABLED;
            sessionFixEnabled = jsonObject.has("sessionfixenabled") ? (jsonObject.getInt("sessionfixenabled") == 1)
                    : DEFAULT_SESSION_FIX_ENABLED;
            disputeTicketEnabled = jsonObject.has("disputeticketenabled") ? (jsonObject.getInt("disputeticketenabled") == 1)
                    : DEFAULT_DISPUTE_TICKET_ENABLED;
            payTicketEnabled = jsonObject.has("payticketenabled") ? (jsonObject.getInt("payticketenabled") == 1)
                    : DEFAULT_PAY_TICKET_ENABLED;
            fbLoginEnabled = jsonObject.has("fbloginenabled") ? (jsonObject.getInt("fbloginenabled") == 1)
                    : DEFAULT_FB_LOGIN_ENABLED;
            phoneLoginEnabled = jsonObject.has("phoneloginenabled") ? (jsonObject.getInt("phoneloginenabled") == 1)
                    : DEFAULT_PHONE_LOGIN_ENABLED;
            emailLoginEnabled = jsonObject.has("emailloginenabled") ? (jsonObject.getInt("emailloginenabled") == 1)
                    : DEFAULT_EMAIL_LOGIN_ENABLED;
            // The string is stored unsplit, exactly as the server sent it.
            languagesEnabled = jsonObject.has("languagesenabled") ? (jsonObject.getString("languagesenabled"))
                    : DEFAULT_LANGUAGES_ENABLED; //possible languages to choose from
            currencySymbol = jsonObject.has("currency_symbol") ? jsonObject.getString("currency_symbol")
                    : DEFAULT_CURRENCY_SYMBOL;
            currencyCode = jsonObject.has("currency_iso_code") ? jsonObject.getString("currency_iso_code")
                    : DEFAULT_CURRENCY_CODE;
            licenseStateEnabled = jsonObject.has("licenseplatestateenabled") ? (jsonObject.getInt("licenseplatestateenabled") == 1)
                    : DEFAULT_LICENSEPLATE_STATE_ENABLED;
            zoneDisplayField = jsonObject.has("zonedisplayfield") ? jsonObject.getString("zonedisplayfield")
                    : DEFAULT_ZONE_DISPLAY;
            recentZonesType = jsonObject.has("recentzonestype") ? jsonObject.getString("recentzonestype")
                    : DEFAULT_RECENT_ZONES_TYPE;
            // The key is mobilefindparkingenabled, not the field name, so a server sending
            // findparkingenabled is ignored and the default true is used.
            findParkingEnabled = jsonObject.has("mobilefindparkingenabled") ? (jsonObject.getInt("mobilefindparkingenabled") == 1)
                    : DEFAULT_FINDPARKING_ENABLED;
            termsURL = jsonObject.has("termsurl") ? jsonObject.getString("termsurl") : DEFAULT_TERMS_URL;
            faqURL = jsonObject.has("faqurl") ? jsonObject.getString("faqurl") : DEFAULT_FAQ_URL;
            privacyURL = jsonObject.has("privacyurl") ? jsonObject.getString("privacyurl") : DEFAULT_PRIVACY_URL;
            androidAppStoreURL = jsonObject.has("androidappstoreurl") ? jsonObject.getString("androidappstoreurl") : DEFAULT_APP_STORE_URL;
            reminderTimeInMinutes = jsonObject.has("reminderinminutes") ? jsonObject.getInt("reminderinminutes") : DEFAULT_REMINDER_IN_MINUTES;
            acceptedCardTypes = jsonObject.has("acceptedcardtypes") ? jsonObject.getString("acceptedcardtypes") : DEFAULT_ACCEPTED_CARD_TYPES;
            helpnumber = jsonObject.has("helpnumber") ? jsonObject.getString("helpnumber") : DEFAULT_HELP_NUMBER;
            // Kept as the raw server string, for example "1,0,0" from the default, with no
            // validation of its format.
            minimumVersion = jsonObject.has("android_minversion") ? jsonObject.getString("android_minversion") : DEFAULT_MINIMUM_VERSION;
            // Stored as an int and returned as an int by isCallEnabled, so callers must compare
            // the number themselves.
            callEnabled = jsonObject.has("enable_call_support") ? jsonObject.getInt("enable_call_support") : DEFAULT_CALL_ENABLED;

            paypalEnabled = jsonObject.has("paypalenabled") ? jsonObject.getInt("paypalenabled") : DEFAULT_PAYPAL_ENABLED;  //Paypal
            familyAccountBillingEnabled = jsonObject.has("familyaccountbillingenabled") ? jsonObject.getInt("familyaccountbillingenabled") : DEFAULT_FAMILY_ENABLED;
            zipEnabled = jsonObject.has("mobilepay_zipenabled") ? jsonObject.getInt("mobilepay_zipenabled") : DEFAULT_ZIP_ENABLED;
            cvvEnabled = jsonObject.has("mobilepay_cvvenabled") ? jsonObject.getInt("mobilepay_cvvenabled") : DEFAULT_CVV_ENABLED;
            saveCardEnabled = jsonObject.has("mobilepay_savecard") ? jsonObject.getInt("mobilepay_savecard") : DEFAULT_SAVE_CARD_ENABLED;
            cardScanEnabled = jsonObject.has("card_scan_enabled") ? jsonObject.getInt("card_scan_enabled") : DEFAULT_CARD_SCAN_ENABLED;
            zoneInfoButtonShouldLaunchActivity = jsonObject.has("zone_info_button_should_launch_activity") ? jsonObject.getInt("zone_info_button_should_launch_activity") : DEFAULT_ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY;
            // Only this constructor reads vehicles_enabled; the no-argument constructor always
            // sets vehiclesEnabled to its default of true.
            vehiclesEnabled = jsonObject.has("vehicles_enabled") ? (jsonObject.getInt("vehicles_enabled") == 1)
                    : DEFAULT_VEHICLES_ENABLED;

            whitelabelZonecashOnlySignup = jsonObject.has("whitelabel_zonecash_only_signup") ? jsonObject.getInt("whitelabel_zonecash_only_signup") : DEFAULT_WHITELABEL_ZONECASH_ONLY_SIGNUP;
            whitelabelZonecashOnlyPaymentMethod = jsonObject.has("whitelabel_zonecash_only_payment_method") ? jsonObject.getInt("whitelabel_zonecash_only_payment_method") : DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD;
            whitelabelDisableCardFriendlyName = jsonObject.has("whitelabel_disable_card_friendly_name") ? jsonObject.getInt("whitelabel_disable_card_friendly_name") : DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME;

            // Parking and transit are independent flags; by default parking is on and transit is
            // off, and nothing here stops both from being on or both from being off.
            parkingEnabled = jsonObject.has("parking_enabled") ? jsonObject.getInt("parking_enabled") == 1 : DEFAULT_PARKING_ENABLED;
            transitEnabled = jsonObject.has("transit_enabled") ? jsonObject.getInt("transit_enabled") == 1 : DEFAULT_TRANSIT_ENABLED;
            // Both transit methods default to true, which makes isOnlyTransitMethodEnabled false
            // unless the server turns one of them off.
            transitMethodScanEnabled = jsonObject.has("transit_method_scan_enabled") ? jsonObject.getInt("transit_method_scan_enabled") == 1 : DEFAULT_TRANSIT_METHOD_SCAN_ENABLED;
            transitMethodSkipscanEnabled = jsonObject.has("transit_method_skipscan_enabled") ? jsonObject.getInt("transit_method_skipscan_enabled") == 1 : DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED;
            transitDelayedSessionEnabled = jsonObject.has("transit_delayed_session_enabled") ? jsonObject.getInt("transit_delayed_session_enabled") == 1 : DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED;
            transitDelayedSessionDefaultValue = jsonObject.has("transit_delayed_session_default_value") ? jsonObject.getInt("transit_delayed_session_default_value") == 1 : DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE;
            transitSecurityAppUuidEnabled = jsonObject.has("transit_security_app_uuid_enabled") ? jsonObject.getInt("transit_security_app_uuid_enabled") == 1 : DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED;
            bluetoothSessionEnabled = jsonObject.has("transit_bluetooth_session_enabled") ? jsonObject.getInt("transit_bluetooth_session_enabled") == 1 : DEFAULT_BLUETOOTH_SESSION_ENABLED;
            transitQrAuthenticationEnabled = jsonObject.has("transit_qr_authentication_enabled") ? jsonObject.getInt("transit_qr_authentication_enabled") == 1 : DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED;
            // This key is camelCase, unlike most keys read here, and must match the server
            // spelling exactly.
            countriesStateSelector = jsonObject.has("countriesInLPNentryStateSelect") ? jsonObject.getString("countriesInLPNentryStateSelect") : DEFAULT_COUNTRIES_IN_LPN_ENTRY_STATESELECT;

            if (jsonObject.has("profileSettings")) {
                String profileSettings = jsonObject.getString("profileSettings");
                // Turns each backslash-quote pair into a plain quote so that a string the server
                // sent with escaped quotes parses as JSON. For example,
                // {\"visible\":[\"firstname\"]} becomes {"visible":["firstname"]}.
                profileSettings = profileSettings.replace("\\\"", "\"");
                // Profile catches its own JSONException, so bad profile JSON never makes this
                // constructor throw; it only leaves the lists empty or partly filled.
                profile = new Profile(profileSettings);
            } else {
                // A missing key falls back to DEFAULT_PROFILE_SETTINGS, which shows first name,
                // last name and email address and requires email address.
                profile = new Profile(DEFAULT_PROFILE_SETTINGS);
            }
            // A value of 0 comes both from the default and from a server 0; the two cases cannot
            // be told apart afterwards.
            singleZoneNumber = jsonObject.has("single_zone_number") ? jsonObject.getInt("single_zone_number") : DEFAULT_SINGLE_ZONE_NUMBER;
            // The && short-circuits, so getInt is called only when the key exists; a missing key
            // gives false with no exception.
            smsOffersEnabled = ((jsonObject.has("smsoffersenabled")) && (jsonObject.getInt("smsoffersenabled")== 1));

            defaultState = jsonObject.has("default_state") ? jsonObject.getString("default_state") : DEFAULT_STATE;
            lpnHelpOverlayEnabled = jsonObject.has("lpn_help_overlay_enabled") ? jsonObject.getInt("lpn_help_overlay_enabled") == 1 : DEFAULT_LPN_HELP_OVERLAY_ENABLED;
            mapGroupingEnabled = jsonObject.has("findparking_map_grouping") ? jsonObject.getInt("findparking_map_grouping") == 1 : DEFAULT_MAP_GROUPING_ENABLED;

            // The key is read exactly as spelled here, so a server key spelled differently leaves
            // hotspot validation at its default of false.
            hotspotvalidationEnabled = jsonObject.has("hotspot_validaiton_enabled") ? (jsonObject.getInt("hotspot_validaiton_enabled") == 1) : DEFAULT_HOTSPOT_VALIDATION_ENABLED;// hotspot validation off by default
            hotspotFeedbackEnabled = jsonObject.has("hotspot_feedback_enabled") ? (jsonObject.getInt("hotspot_feedback_enabled") == 1) : DEFAULT_HOTSPOT_FEEDBACK_ENABLED;
            // The operator key is a plain int, defaulting to 0 when absent.
            hotspotoperatorkey = jsonObject.has("hotspot_operatorkey") ? (jsonObject.getInt("hotspot_operatorkey")) : DEFAULT_HOTSPOT_OPERATORKEY;

            validationMerchantListEnabled = jsonObject.has("validation_merchant_list_enabled") ? jsonObject.getInt("validation_merchant_list_enabled") : DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED;

            chatEnabled = jsonObject.has("chatenabled") ? jsonObject.getInt("chatenabled") : DEFAULT_CHAT_ENABLED;
            chatSupportChannel = jsonObject.has("chatsupport_default_channel") ? jsonObject.getString("chatsupport_default_channel") : DEFAULT_CHAT_SUPPORT_CHANNEL;
            // Both keys fall back to DEFAULT_PUBNUB_PUBLISHKEY and DEFAULT_PUBNUB_SUBSCRIBEKEY
            // when the server omits them.
            pubnubPublishKey = jsonObject.has("pubnub_publishkey") ? jsonObject.getString("pubnub_publishkey") : DEFAULT_PUBNUB_PUBLISHKEY;
            pubnubSubscribeKey = jsonObject.has("pubnub_subscribekey") ? jsonObject.getString("pubnub_subscribekey") : DEFAULT_PUBNUB_SUBSCRIBEKEY;
            // The value is in seconds, and the default is 300.
            chatSupportNoResponseTimeoutInSecs = jsonObject.has("chat_support_noresponse_timeout_in_secs") ? jsonObject.getInt("chat_support_noresponse_timeout_in_secs") : DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS;

            alwaysPlayReminderSound = jsonObject.has("always_play_reminder_sound") ? jsonObject.getInt("always_play_reminder_sound") == 1 : DEFAULT_ALWAYS_PLAY_REMINDER_SOUND;
            // Stored as an int, and it defaults to 1 (enabled), unlike most int flags here, which
            // default to 0.
            singleRateForwardEnabled = jsonObject.has("enable_forward_for_single_rate") ? (jsonObject.getInt("enable_forward_for_single_rate")) : DEFAULT_SINGLE_RATE_FORWARD_ENABLED;
            walletFundingCCEnabled = jsonObject.has("walletfundingccenabled") ? jsonObject.getInt("walletfundingccenabled") == 1 : DEFAULT_WALLET_FUNDING_CC_ENABLED;
            walletFundingPaypalEnabled = jsonObject.has("walletfundingpaypalenabled") ? jsonObject.getInt("walletfundingpaypalenabled") == 1 : DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED;
            parkingAppCitationPaymentEnabled = jsonObject.has("parking_app_citation_payments_enabled") ? jsonObject.getInt("parking_app_citation_payments_enabled") == 1 : DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED;
            hotspotFeedbackEnabled = jsonObject.has("hotspot_feedback_enabled") ? (jsonObject.getInt("hotspot_feedback_enabled") == 1) : DEFAULT_HOTSPOT_FEEDBACK_ENABLED;
            zoneSearchFocusOnMap = jsonObject.has("zonesearchfocusonmap") ? (jsonObject.getInt("zonesearchfocusonmap") == 1) : DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP;
            hotspotFeedbackEnabled = jsonObject.has("hotspot_feedback_enabled") ? (jsonObject.getInt("hotspot_feedback_enabled") == 1) : DEFAULT_HOTSPOT_FEEDBACK_ENABLED;
            fastPassEnabled = jsonObject.has("fast_pass_enabled") ? (jsonObject.getInt("fast_pass_enabled") == 1) : DEFAULT_FAST_PASS_ENABLED;
            showPoweredByPassportLogo = jsonObject.has("showpoweredbypassportlogo") ? (jsonObject.getInt("showpoweredbypassportlogo") == 1) : DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO;
            // The default of 0 is passed through unchanged; no code here gives 0 any special
            // meaning.
            recentZonesLimit = jsonObject.has("recent_zones_limit") ? jsonObject.getInt("recent_zones_limit") : DEFAULT_RECENT_ZONES_LIMIT;
            zoneEntryAlternativeImagePersistent = jsonObject.has("zone_entry_alternative_image_persistent") ? jsonObject.getInt("zone_entry_alternative_image_persistent") == 1 : DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT;
            // Any nonzero value turns this on: for example 2 gives true here, while 2 for any key
            // tested with == 1 gives false.
            alphanumericZones = jsonObject.has("alphanumeric_zones") ? jsonObject.getInt("alphanumeric_zones") != 0 : DEFAULT_ALPHANUMERIC_ZONES;
        }
    }

    /**
     * Copies each argument into its field and parses profileSettings through Profile.
     * vehiclesEnabled, currencySymbol, reminderTimeInMinutes, saveCardEnabled and cardScanEnabled
     * come from their DEFAULT_ constants rather than from parameters. familyAccountBillingEnabled,
     * whitelabelZonecashOnlySignup, zoneInfoButtonShouldLaunchActivity, lpnHelpOverlayEnabled and
     * smsOffersEnabled are not assigned, so they keep 0 or false, which matches their defaults.
     */
    private POperatorSettings(int zonecashEnabled, int cardBillingEnabled, int validationBillingEnabled, boolean validationEnabled, boolean sessionFixEnabled,
                              boolean disputeTicketEnabled, boolean payTicketEnabled, boolean fbLoginEnabled, boolean phoneLoginEnabled, boolean emailLoginEnabled,
                              String languagesEnabled, String currencyCode, boolean licenseStateEnabled, String zoneDisplayField, String recentZonesType, boolean findParkingEnabled, String termsURL,
                              String faqURL, String privacyURL, String acceptedCardTypes, String helpnumber, String androidAppStoreURL, String minimumVersion,
                              int paypalEnabled, boolean parkingEnabled, boolean transitEnabled, boolean transitMethodScanEnabled,
                              boolean transitMethodSkipscanEnabled, String countriesStateSelector, boolean transitDelayedSessionEnabled,
                              boolean transitDelayedSessionDefaultValue, boolean transitSecurityAppUuidEnabled, boolean bluetoothSessionEnabled, boolean transitQrAuthenticationEnabled,
                              String profileSettings, int singleZoneNumber, int zipEnabled, int cvvEnabled, String defaultState, boolean mapGroupingEnabled, boolean hotspotvalidationEnabled,
                              boolean hotspotFeedbackEnabled, int hotspotoperatorkey, int validationMerchantListEnabled, int whitelabelZonecashOnlyPaymentMethod, int whitelabelDisableCardFriendlyName,
                              int chatEnabled, String chatSupportChannel, String pubnubPublisherChannel, String pubnubSubscribeKey, int chatSupportNoResponseTimeoutInSecs, boolean alwaysPlayReminderSound, int singleRateForwardEnabled, int callEnabled,
                              boolean walletFundingCCEnabled, boolean walletFundingPaypalEnabled, boolean parkingAppCitationPaymentEnabled,
                              boolean zoneSearchFocusOnMap, boolean fastPassEnabled,
                              boolean showPoweredByPassportLogo,
                              int recentZonesLimit,
                              boolean zoneEntryAlternativeImagePersistent,
                              boolean alphanumericZones) {
        this.zonecashEnabled = zonecashEnabled;
        this.cardBillingEnabled = cardBillingEnabled;
        this.validationBillingEnabled = validationBillingEnabled;
        this.validationEnabled = validationEnabled;
        this.sessionFixEnabled = sessionFixEnabled;
        this.disputeTicketEnabled = disputeTicketEnabled;
        this.payTicketEnabled = payTicketEnabled;
        this.fbLoginEnabled = fbLoginEnabled;
        this.phoneLoginEnabled = phoneLoginEnabled;
        this.emailLoginEnabled = emailLoginEnabled;
        this.languagesEnabled = languagesEnabled;
        this.currencyCode = currencyCode;
        this.licenseStateEnabled = licenseStateEnabled;
        this.zoneDisplayField = zoneDisplayField;
        this.recentZonesType = recentZonesType;
        this.findParkingEnabled = findParkingEnabled;
        this.termsURL = termsURL;
        this.faqURL = faqURL;
        this.privacyURL = privacyURL;
        this.acceptedCardTypes = acceptedCardTypes;
        this.helpnumber = helpnumber;
        this.androidAppStoreURL = androidAppStoreURL;
        this.minimumVersion = minimumVersion;
        this.paypalEnabled = paypalEnabled;
        this.chatEnabled = chatEnabled;
        this.chatSupportChannel = chatSupportChannel;
        // The parameter pubnubPublisherChannel fills pubnubPublishKey; the order of arguments at
        // the call site decides which string lands here.
        this.pubnubPublishKey = pubnubPublisherChannel;
        this.pubnubSubscribeKey = pubnubSubscribeKey;
        this.chatSupportNoResponseTimeoutInSecs = chatSupportNoResponseTimeoutInSecs;
        this.callEnabled = callEnabled;

        this.parkingEnabled = parkingEnabled;
        this.transitEnabled = transitEnabled;
        this.transitMethodScanEnabled = transitMethodScanEnabled;
        this.transitMethodSkipscanEnabled = transitMethodSkipscanEnabled;
        this.transitDelayedSessionEnabled = transitDelayedSessionEnabled;
        this.transitDelayedSessionDefaultValue = transitDelayedSessionDefaultValue;
        this.transitSecurityAppUuidEnabled = transitSecurityAppUuidEnabled;
        this.bluetoothSessionEnabled = bluetoothSessionEnabled;
        this.transitQrAuthenticationEnabled = transitQrAuthenticationEnabled;
        this.countriesStateSelector = countriesStateSelector;
        // Profile is an inner class, so it is created on this object; a null or blank string gives
        // empty visible and required lists.
        this.profile = new Profile(profileSettings);

        this.singleZoneNumber = singleZoneNumber;
        this.zipEnabled = zipEnabled;
        this.cvvEnabled = cvvEnabled;
        this.defaultState = defaultState;
        this.mapGroupingEnabled = mapGroupingEnabled;

        this.hotspotvalidationEnabled = hotspotvalidationEnabled;
        this.hotspotFeedbackEnabled = hotspotFeedbackEnabled;
        this.hotspotoperatorkey = hotspotoperatorkey;
        this.validationMerchantListEnabled = validationMerchantListEnabled;
        this.whitelabelZonecashOnlyPaymentMethod = whitelabelZonecashOnlyPaymentMethod;
        this.whitelabelDisableCardFriendlyName = whitelabelDisableCardFriendlyName;

        this.alwaysPlayReminderSound = alwaysPlayReminderSound;
        this.walletFundingCCEnabled = walletFundingCCEnabled;
        this.walletFundingPaypalEnabled = walletFundingPaypalEnabled;
        this.parkingAppCitationPaymentEnabled = parkingAppCitationPaymentEnabled;
        this.zoneSearchFocusOnMap = zoneSearchFocusOnMap;
        this.fastPassEnabled = fastPassEnabled;
        this.singleRateForwardEnabled = singleRateForwardEnabled;
        this.showPoweredByPassportLogo = showPoweredByPassportLogo;
        this.recentZonesLimit = recentZonesLimit;
        this.zoneEntryAlternativeImagePersistent = zoneEntryAlternativeImagePersistent;
        this.alphanumericZones = alphanumericZones;
        this.vehiclesEnabled = DEFAULT_VEHICLES_ENABLED;
        this.currencySymbol = DEFAULT_CURRENCY_SYMBOL;
        this.reminderTimeInMinutes = DEFAULT_REMINDER_IN_MINUTES;
        this.saveCardEnabled = DEFAULT_SAVE_CARD_ENABLED;
        this.cardScanEnabled = DEFAULT_CARD_SCAN_ENABLED;
    }

    /**
     * Passes every DEFAULT_ constant to the private constructor in the exact parameter order.
     * Because many neighbouring parameters share a type, swapping two of them would still compile
     * but store the wrong values.
     */
    public POperatorSettings() {
        this(DEFAULT_ZONE_CASH_ENABLED, DEFAULT_CARD_BILLING_ENABLED, DEFAULT_VALIDATION_BILLING_ENABLED, DEFAULT_VALIDATION_ENABLED, DEFAULT_SESSION_FIX_ENABLED, DEFAULT_DISPUTE_TICKET_ENABLED,
                DEFAULT_PAY_TICKET_ENABLED, DEFAULT_FB_LOGIN_ENABLED, DEFAULT_PHONE_LOGIN_ENABLED, DEFAULT_EMAIL_LOGIN_ENABLED, DEFAULT_LANGUAGES_ENABLED, DEFAULT_CURRENCY_CODE,
                DEFAULT_LICENSEPLATE_STATE_ENABLED, DEFAULT_ZONE_DISPLAY, DEFAULT_RECENT_ZONES_TYPE, DEFAULT_FINDPARKING_ENABLED, DEFAULT_TERMS_URL, DEFAULT_FAQ_URL, DEFAULT_PRIVACY_URL,
                DEFAULT_ACCEPTED_CARD_TYPES, DEFAULT_HELP_NUMBER, DEFAULT_APP_STORE_URL, DEFAULT_MINIMUM_VERSION,
                DEFAULT_PAYPAL_ENABLED, DEFAULT_PARKING_ENABLED, DEFAULT_TRANSIT_ENABLED,
                DEFAULT_TRANSIT_METHOD_SCAN_ENABLED, DEFAULT_TRANSIT_METHOD_SKIPSCAN_ENABLED,
                DEFAULT_COUNTRIES_STATE_SELECTOR, DEFAULT_TRANSIT_DELAYED_SESSION_ENABLED,
                DEFAULT_TRANSIT_DELAYED_SESSION_DEFAULT_VALUE, DEFAULT_TRANSIT_SECURITY_APP_UUID_ENABLED,
                DEFAULT_BLUETOOTH_SESSION_ENABLED, DEFAULT_TRANSIT_QR_AUTHENTICATION_ENABLED, DEFAULT_PROFILE_SETTINGS, DEFAULT_SINGLE_ZONE_NUMBER,
                DEFAULT_ZIP_ENABLED, DEFAULT_CVV_ENABLED, DEFAULT_STATE, DEFAULT_MAP_GROUPING_ENABLED, DEFAULT_HOTSPOT_VALIDATION_ENABLED, DEFAULT_HOTSPOT_FEEDBACK_ENABLED,
                DEFAULT_HOTSPOT_OPERATORKEY, DEFAULT_VALIDATION_MERCHANT_LIST_ENABLED, DEFAULT_WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD, DEFAULT_WHITELABEL_DISABLE_CARD_FRIENDLY_NAME,
                DEFAULT_CHAT_ENABLED, DEFAULT_CHAT_SUPPORT_CHANNEL, DEFAULT_PUBNUB_PUBLISHKEY, DEFAULT_PUBNUB_SUBSCRIBEKEY,
                DEFAULT_CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS,
                DEFAULT_ALWAYS_PLAY_REMINDER_SOUND, DEFAULT_SINGLE_RATE_FORWARD_ENABLED, DEFAULT_CALL_ENABLED,
                DEFAULT_WALLET_FUNDING_CC_ENABLED, DEFAULT_WALLET_FUNDING_PAYPAL_ENABLED, DEFAULT_PARKING_APP_CITATION_PAYMENT_ENABLED,
                DEFAULT_ZONE_SEARCH_FOCUS_ON_MAP, DEFAULT_FAST_PASS_ENABLED,
                DEFAULT_SHOW_POWERED_BY_PASSPORT_LOGO,
                DEFAULT_RECENT_ZONES_LIMIT,
                DEFAULT_ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT,
                DEFAULT_ALPHANUMERIC_ZONES);
    }

    /**
     * Family billing reads Session.getCurrentFamilyCount() on every call, so the result can change
     * between calls even though these settings stay the same.
     */
    public boolean isOnlyOneValidPaymentMethod(int zoneCashBalance, boolean hasPrepaidBalance, boolean hasWalletCredit, boolean isCardValidWithPrepaidOrWalletCredit, boolean isPaypalValidWithPrepaidOrWalletCredit) {
        // The sum counts five payment methods, each as 0 or 1. Card: 0 when a prepaid balance or
        // wallet credit exists and the card cannot be combined with it, or when neither exists and
        // card billing is not positive; 1 otherwise. Zone cash: 1 only for a balance of at least 1
        // with zone cash enabled and no prepaid balance or wallet credit. Family: 1 when family
        // billing is positive, the session reports at least one family member and there is no
        // prepaid balance or wallet credit. Validation
        // billing: 1 when positive and there is no prepaid balance or wallet credit. PayPal
        // follows the same rule as the card. Example: no prepaid or wallet credit, card billing 1,
        // PayPal 0, zone cash -1, family 0, validation -1 gives 1+0+0+0+0 = 1, so the result is
        // true; PayPal 1 instead gives 2 and false.
        int validMethods = (((hasPrepaidBalance || hasWalletCredit) && !isCardValidWithPrepaidOrWalletCredit) || (!hasPrepaidBalance && !hasWalletCredit && getCardBillingEnabled() <= 0) ? 0 : 1) +
                (zoneCashBalance >= 1 && getZonecashEnabled() > 0 && !hasPrepaidBalance && !hasWalletCredit ? 1 : 0) +
                ((getFamilyAccountEnabled() > 0 && Session.getCurrentFamilyCount() > 0 && !hasPrepaidBalance && !hasWalletCredit) ? 1 : 0) +
                (getValidationBillingEnabled() > 0 && !hasPrepaidBalance && !hasWalletCredit ? 1 : 0) +
                (((hasPrepaidBalance || hasWalletCredit) && !isPaypalValidWithPrepaidOrWalletCredit) || (!hasPrepaidBalance && !hasWalletCredit && getPaypalEnabled() <= 0) ? 0 : 1);
        // Both zero valid methods and two or more valid methods return false; only an exact count
        // of one returns true.
        return validMethods == 1;
    }

    /**
     * Splits on commas with no trimming, so "visa, mc" gives "visa" and " mc" with a leading
     * space. Trailing empty entries are dropped by String.split, but an empty string gives one
     * empty element. Calling this on an object built from a null JSONObject fails, because
     * acceptedCardTypes is then null.
     */
    public String[] getAcceptedCardTypes() {
        return acceptedCardTypes.split(",");
    }

    /**
     * The underscore library's $.filter keeps the entries that are true, and $.size counts them.
     * For example, phone true, email false and Facebook false give 1, so the result is true; with
     * the defaults all three are true, which gives 3 and false.
     */
    public boolean isOnlyOneValidLoginMethod() {
        // Counts the enabled login methods
        return 1 == $.size((Iterable) $.filter(Arrays.asList(new Boolean[]{isPhoneLoginEnabled(), isEmailLoginEnabled(), isFbLoginEnabled()}),
                enabled -> enabled));
    }

    /**
     * Sums the two transit method flags as 0 or 1 each: scan on and skip-scan off gives 1 and
     * true, while both on (the defaults) or both off gives false.
     */
    public boolean isOnlyTransitMethodEnabled() {
        int validMethods = (isTransitMethodScanEnabled() ? 1 : 0) +
                           (isTransitMethodSkipscanEnabled() ? 1 : 0);
        return validMethods == 1;
    }

    public boolean getAlphanumericZones() { return alphanumericZones; }

    public boolean getAlwaysPlayReminderSound() { return alwaysPlayReminderSound; }

    public boolean getVehiclesEnabled() { return vehiclesEnabled; }

    public boolean isBluetoothSessionEnabled() { return bluetoothSessionEnabled; }

    public boolean isDisputeTicketEnabled() { return disputeTicketEnabled; }

    public boolean isEmailLoginEnabled() { return emailLoginEnabled; }

    public boolean isFastPassEnabled() { return fastPassEnabled; }

    public boolean isFbLoginEnabled() { return fbLoginEnabled; }

    public boolean isFindParkingEnabled() { return findParkingEnabled; }

    public boolean isHotspotFeedbackEnabled() { return hotspotFeedbackEnabled; }

    public boolean isHotspotValidationEnabled() { return hotspotvalidationEnabled; }

    public boolean isLicenseStateEnabled() { return licenseStateEnabled; }

    public boolean isLpnHelpOverlayEnabled() { return lpnHelpOverlayEnabled; }

    public boolean isMapGroupingEnabled() { return mapGroupingEnabled; }

    public boolean isParkingAppCitationPaymentsEnabled() { return parkingAppCitationPaymentEnabled; }

    public boolean isParkingEnabled() { return parkingEnabled; }

    public boolean isPayTicketEnabled() { return payTicketEnabled; }

    public boolean isPhoneLoginEnabled() { return phoneLoginEnabled; }

    public boolean isSessionFixEnabled() { return sessionFixEnabled; }

    public boolean isSMSOffersEnabled() { return smsOffersEnabled; }

    public boolean isTransitDelayedSessionDefaultValue() { return transitDelayedSessionDefaultValue; }

    public boolean isTransitDelayedSessionEnabled() { return transitDelayedSessionEnabled; }

    public boolean isTransitEnabled() { return transitEnabled; }

    public boolean isTransitMethodScanEnabled() { return transitMethodScanEnabled; }

    public boolean isTransitMethodSkipscanEnabled() { return transitMethodSkipscanEnabled; }

    public boolean isTransitQrAuthenticationEnabled() { return transitQrAuthenticationEnabled; }

    public boolean isTransitSecurityAppUuidEnabled() { return transitSecurityAppUuidEnabled; }

    public boolean isValidationEnabled() { return validationEnabled; }

    public boolean isWalletFundingCCEnabled() { return walletFundingCCEnabled; }

    public boolean isWalletFundingPaypalEnabled() { return walletFundingPaypalEnabled; }

    public boolean isZoneEntryAlternativeImagePersistent() { return zoneEntryAlternativeImagePersistent; }

    public boolean isZoneSearchFocusOnMap() { return zoneSearchFocusOnMap; }

    public boolean showPoweredByPassportLogo() { return showPoweredByPassportLogo; }

    public int getCardBillingEnabled() { return cardBillingEnabled; }

    public int getCardScanEnabled() { return cardScanEnabled; }

    public int getChatSupportNoResponseTimeoutSecs() { return chatSupportNoResponseTimeoutInSecs; }

    public int getCvvEnabled() { return cvvEnabled; }

    public int getFamilyAccountEnabled() { return familyAccountBillingEnabled; }

    public int getHotSpotOperatorKey() { return hotspotoperatorkey; }

    public int getPaypalEnabled() { return paypalEnabled; }

    public int getRecentZonesLimit() { return recentZonesLimit; }

    public int getReminderTimeInMinutes() { return reminderTimeInMinutes; }

    public int getSaveCardEnabled() { return saveCardEnabled; }

    public int getSingleRateForwardEnabled() { return singleRateForwardEnabled; }

    public int getSingleZoneNumber() { return singleZoneNumber; }

    public int getValidationBillingEnabled() { return validationBillingEnabled; }

    public int getValidationMerchantListEnabled() { return validationMerchantListEnabled; }

    public int getWhitelabelDisableCardFriendlyName() { return whitelabelDisableCardFriendlyName; }

    public int getWhitelabelZonecashOnlyPaymentMethod() { return whitelabelZonecashOnlyPaymentMethod; }

    public int getWhitelabelZonecashOnlySignup() { return whitelabelZonecashOnlySignup; }

    public int getZonecashEnabled() { return zonecashEnabled; }

    public int getZoneInfoButtonShouldLaunchActivity() {return zoneInfoButtonShouldLaunchActivity;}

    /**
     * Despite the "is" prefix this returns the raw int, and the same holds for isChatEnabled and
     * isZipEnabled.
     */
    public int isCallEnabled() { return callEnabled; }

    public int isChatEnabled() { return chatEnabled; }

    public int isZipEnabled() { return zipEnabled; }

    /**
     * Returns null when the object was built from a null JSONObject, because profile is then never
     * assigned.
     */
    public Profile getProfile() { return profile; }

    public String getAndroidAppStoreURL() { return androidAppStoreURL; }

    public String getChatSupportDefaultChannel() { return chatSupportChannel; }

    public String getCountriesStateSelector() { return countriesStateSelector; }

    public String getCurrencyCode() { return currencyCode; }

    /**
     * In the no-argument constructor this is always DEFAULT_CURRENCY_SYMBOL; only the JSON
     * constructor reads currency_symbol.
     */
    public String getCurrencySymbol() { return currencySymbol; }

    public String getDefaultState() { return defaultState; }

    public String getFaqURL() { return faqURL; }

    public String getHelpnumber() { return helpnumber; }

    public String getLanguagesEnabled() { return languagesEnabled; }

    public String getMinimumVersion() { return minimumVersion; }

    public String getPrivacyURL() { return privacyURL; }

    public String getPubnubPublishKey() { return pubnubPublishKey; }

    public String getPubnubSubscribeKey() { return pubnubSubscribeKey; }

    public String getRecentZonesType() { return recentZonesType; }

    public String getTermsURL() { return termsURL; }

    public String getZoneDisplayField() { return zoneDisplayField; }

    /** Settings for collecting and displaying various elements of a user profile */
    public class Profile {
        /**
         * Both lists are filled only in the constructor and never changed afterwards, so show and
         * requires give stable answers for a given Profile.
         */
        private final ArrayList<String> visible = new ArrayList<String>();
        private final ArrayList<String> required = new ArrayList<String>();
        public Profile(String profileSettings) {
            // A null or blank string, or the word null in any letter case with surrounding spaces,
            // returns at once and leaves both lists empty, so show and requires then return false
            // for every field.
            if (profileSettings == null || profileSettings.trim().toLowerCase().equals("null") || profileSettings.trim().isEmpty()) {
                return;
            }
            try {
                JSONObject profile = new JSONObject(profileSettings);
                if (profile.has("visible")) {
                    JSONArray visibleJsonArray = profile.getJSONArray("visible");
                    for(int i = 0; i < visibleJsonArray.length(); i++) {
                        // Each element goes through toString, so a number in the array is stored
                        // as its text and must be looked up as a string.
                        visible.add(visibleJsonArray.get(i).toString());
                    }
                }
                // The required list is parsed after the visible list, so if "required" holds
                // something other than an array, the exception comes after visible is already
                // filled; visible stays filled and required stays empty.
                if (profile.has("required")) {
                    JSONArray requiredJsonArray = profile.getJSONArray("required");
                    for(int i = 0; i < requiredJsonArray.length(); i++) {
                        required.add(requiredJsonArray.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                // Only JSONException is caught and logged; entries added before the failure stay
                // in the lists, and the Profile is still usable.
                e.printStackTrace();
                PLog.i("exception in creating profile object in POperatorSettings");
                PLog.i(e.getMessage());
            }
        }
        /**
         * The match uses ArrayList.contains, so it is exact and case-sensitive: "EmailAddress"
         * does not match "emailaddress".
         */
        public boolean show(String field) {
            return visible.contains(field);
        }
        /**
         * A field counts as required only when it is also visible. For example, if "phone" is in
         * required but not in visible, requires("phone") returns false.
         */
        public boolean requires(String field) {
            return show(field) && required.contains(field);
        }
    }

}
