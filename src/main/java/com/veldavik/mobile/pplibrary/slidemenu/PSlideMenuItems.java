/*
 * Builds the ordered list of entries for the slide menu. A stored login flag picks either the
 * logged-out layout or the logged-in layout. Each layout calls section helpers that append a
 * header and then its items to one shared list, so the order of those calls is the order shown on
 * screen. Every entry is a MenuHelper.SlideMenuItem filled in by a few builders: activity items
 * hold a class to open, callback items hold a Runnable, link items hold a URL, and headers hold
 * only a section id. Operator settings, AppData flags and the parking and transit sessions at
 * build time decide which entries appear.
 */
package com.veldavik.mobile.pplibrary.slidemenu;

import android.support.v4.content.res.ResourcesCompat;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardListActivity;
import com.veldavik.mobile.pplibrary.activity.CardPreviewActivity;
import com.veldavik.mobile.pplibrary.activity.ChatActivity;
import com.veldavik.mobile.pplibrary.activity.FAQActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountStartActivity;
import com.veldavik.mobile.pplibrary.activity.FastPassActivity;
import com.veldavik.mobile.pplibrary.activity.HelpActivity;
import com.veldavik.mobile.pplibrary.activity.HotspotFeedbackActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.OptionsActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.PayCitationActivity;
import com.veldavik.mobile.pplibrary.activity.PermitActivity;
import com.veldavik.mobile.pplibrary.activity.PrivacyActivity;
import com.veldavik.mobile.pplibrary.activity.ProfilePreviewActivity;
import com.veldavik.mobile.pplibrary.activity.SendLogReportActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.TermsActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.pplibrary.transit.MethodActivity;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSlideMenuItems {
    /**
     * Both history entries open ParkerHistoryActivity, so this value is the only field that tells
     * the parking history entry apart from the rider history entry.
     */
    public enum ClickType{PARKING,TRANSIT}

    /**
     * Entry point for the menu. Each call builds a new list from the USER_IS_LOGGED_IN flag and
     * the current settings, so the caller must call it again after login, logout or a session
     * change for the menu to show them.
     */
    static ArrayList<MenuHelper.SlideMenuItem> initSlideMenuItems() {
        boolean isLoggedIn = AppData.getBoolean("USER_IS_LOGGED_IN");

        return isLoggedIn ? initSlideMenuItemsLoggedIn() : initSlideMenuItemsNotLoggedIn();
    }

    /**
     * Creates and returns a list of SlideMenuItems for the side menu.
     * This is the list that is visible to users BEFORE login.
     */
    private static ArrayList<MenuHelper.SlideMenuItem> initSlideMenuItemsNotLoggedIn() {
        ArrayList<MenuHelper.SlideMenuItem> slideMenuItems = new ArrayList<>();

        // Parking comes before Help, so the parking header and items sit at the top of the
        // logged-out menu.
        setupParkingSectionNotLoggedIn(slideMenuItems);
        setupHelpSectionNotLoggedIn(slideMenuItems);

        return slideMenuItems;
    }

    private static void setupParkingSectionNotLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        // Each section starts with its header; the items that follow use the same section id as
        // their parentId.
        slideMenuItems.add(buildSectionHeader(SideMenuSection.PARKING, R.string.sm_header_parking_android));

        // The new-session entry appears only when the white label defines a home activity, and it
        // opens that class.
        if (Whitelabel.hasHomeActivity()) {
            slideMenuItems.add(buildItem(Whitelabel.getHomeActivityClass(), R.drawable.sm_new_parking_session_icon, R.string.sm_new_session, SideMenuSection.PARKING));
        }

        if (MobileApp.getOperatorSettings().isFindParkingEnabled()) {
            slideMenuItems.add(buildItem(ParkingMapActivity.class, R.drawable.sm_map_icon, R.string.sm_wayfinding, SideMenuSection.PARKING));
        }
    }

    private static void setupHelpSectionNotLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        slideMenuItems.add(buildSectionHeader(SideMenuSection.HELP, R.string.sm_header_help_android));
        slideMenuItems.add(buildItem(HelpActivity.class, R.drawable.sm_help_icon, R.string.help, SideMenuSection.HELP));

        // The chat setting is an int, and only the value 1 shows the chat entry. Any other value,
        // including 0, leaves it out.
        if (MobileApp.getOperatorSettings().isChatEnabled() == 1) {
            slideMenuItems.add(buildItem(ChatActivity.class, R.drawable.sm_chat_icon, R.string.sm_chat_support, SideMenuSection.HELP));
        }

        slideMenuItems.add(buildItem(SendLogReportActivity.class, R.drawable.sm_bug_report_icon, R.string.sm_send_report, SideMenuSection.HELP));
        slideMenuItems.add(buildItem(FAQActivity.class, R.drawable.sm_faq_icon, R.string.sm_faq, SideMenuSection.HELP));
        slideMenuItems.add(buildItem(TermsActivity.class, R.drawable.sm_terms_icon, R.string.sm_terms, SideMenuSection.HELP));
        slideMenuItems.add(buildItem(PrivacyActivity.class, R.drawable.sm_privacy_icon, R.string.sm_privacy_policy, SideMenuSection.HELP));
        // The login entry goes to LoginActivity when a non-Facebook account is valid, and to
        // WelcomeActivity otherwise. It reuses the logout icon but shows the login label.
        slideMenuItems.add(buildItem(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class, R.drawable.sm_logout_icon, R.string.sm_login, SideMenuSection.HELP));
    }

    /**
     * Creates and returns a list of SlideMenuItems for the side menu.
     * This is the list that is visible to users AFTER login.
     */
    private static ArrayList<MenuHelper.SlideMenuItem> initSlideMenuItemsLoggedIn() {
        ArrayList<MenuHelper.SlideMenuItem> slideMenuItems = new ArrayList<>();

        // Parking and transit depend on operator settings. Settings, links and help are always
        // called, but the links section may add nothing.
        if (MobileApp.getOperatorSettings().isParkingEnabled())
            setupParkingSectionLoggedIn(slideMenuItems);

        if (MobileApp.getOperatorSettings().isTransitEnabled())
            setupTransitSectionLoggedIn(slideMenuItems);

        setupSettingsSectionLoggedIn(slideMenuItems);
        setupLinksSectionLoggedIn(slideMenuItems);
        setupHelpSectionLoggedIn(slideMenuItems);

        return slideMenuItems;
    }

    private static void setupParkingSectionLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        slideMenuItems.add(buildSectionHeader(SideMenuSection.PARKING, R.string.sm_header_parking_android));
        // When logged in, the new-session entry opens whatever class ViewUtils.getZoneEntryClass
        // returns, not the white-label home activity used before login.
        slideMenuItems.add(buildItem(ViewUtils.getZoneEntryClass(), R.drawable.sm_new_parking_session_icon, R.string.sm_new_session, SideMenuSection.PARKING));
        if (MobileApp.getOperatorSettings().isFastPassEnabled())
            slideMenuItems.add(buildItem(FastPassActivity.class, R.drawable.sm_spark_icon, R.string.sm_fast_pass, SideMenuSection.PARKING));

        // Active parking sessions go after the fast pass entry and before the map, permits and
        // history entries.
        addParkingSessionItems(slideMenuItems);

        if (MobileApp.getOperatorSettings().isFindParkingEnabled())
            slideMenuItems.add(buildItem(ParkingMapActivity.class, R.drawable.sm_map_icon, R.string.sm_wayfinding, SideMenuSection.PARKING));
        // The permits flag comes from AppData, not from operator settings.
        if (AppData.getBoolean("PERMITS_ENABLED"))
            slideMenuItems.add(buildItem(PermitActivity.class, R.drawable.sm_permit_icon, R.string.sm_permits, SideMenuSection.PARKING));

        slideMenuItems.add(getParkerHistoryItemLoggedIn());
        if (MobileApp.getOperatorSettings().isHotspotFeedbackEnabled())
            slideMenuItems.add(buildItem(HotspotFeedbackActivity.class, R.drawable.sm_history_icon, R.string.sm_hotspot_surveys, SideMenuSection.PARKING));
    }

    private static void addParkingSessionItems(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        // With a null session list no session entries are added; an empty list adds none through
        // the loop.
        if (Session.getParkedSessions() == null)
            return;

        // getParkedSessions is called on each pass, so the size and the elements are read from the
        // same source that getParkingSessionItemLoggedIn reads.
        for (int i = 0; i < Session.getParkedSessions().size(); i++) {
            slideMenuItems.add(getParkingSessionItemLoggedIn(i));
        }
    }

    /**
     * Only the first session has no number. Index 0 gives just the active-session label, index 1
     * adds " 2" and index 2 adds " 3", so the numbers shown start at 2.
     */
    private static MenuHelper.SlideMenuItem getParkingSessionItemLoggedIn(int sessionIndex) {

        MenuHelper.SlideMenuItem parkingSessionItem = buildItem(
                SessionActivity.class,
                R.drawable.sm_active_parking_session_icon,
                Strings.get(R.string.sm_active_session) + (sessionIndex > 0 ? (" " + (sessionIndex + 1)) : ""),
                SideMenuSection.PARKING);

        // The id field holds the session's entry id here, while headers use it for a section id.
        // Each element must be a PSession for this cast to succeed.
        parkingSessionItem.id = ((PSession) Session.getParkedSessions().get(sessionIndex)).getEntryId();

        return parkingSessionItem;
    }

    private static MenuHelper.SlideMenuItem getParkerHistoryItemLoggedIn() {
        MenuHelper.SlideMenuItem parkingSessionItem = buildItem(
                ParkerHistoryActivity.class,
                R.drawable.sm_history_icon,
                R.string.sm_parker_history,
                SideMenuSection.PARKING);

        // PARKING marks this as the parking history, in contrast to the rider history built
        // further down.
        parkingSessionItem.clickType = ClickType.PARKING;

        return parkingSessionItem;
    }

    private static void setupTransitSectionLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        // The transit sessions are read once and handed to the helpers, so both passes below see
        // the same list.
        ArrayList<PTransitSession> transitSessions = Session.getTransitSessions();

        slideMenuItems.add(buildSectionHeader(SideMenuSection.TRANSIT, R.string.transit_sm_header_transit_android));
        slideMenuItems.add(buildItem(MethodActivity.class, R.drawable.sm_new_transit_icon, R.string.transit_sm_new_session, SideMenuSection.TRANSIT));
        // Session entries sit between the new-session entry and the rider history entry.
        addTransitSessionItems(slideMenuItems, transitSessions);
        slideMenuItems.add(getRiderHistoryItemLoggedIn());
    }

    private static void addTransitSessionItems(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems, ArrayList<PTransitSession> transitSessions) {
        // A null or empty list adds no session entries, but the header, new-session and rider
        // history entries are still added.
        if (transitSessions == null || transitSessions.size() <= 0)
            return;
        // All active sessions are listed before all inactive ones, and each group counts from 1.
        // For sessions [no start, started, no start] the result is active 1 followed by inactive 1
        // and inactive 2.
        addActiveTransitSessionItems(slideMenuItems, transitSessions);
        addInactiveTransitSessionItems(slideMenuItems, transitSessions);
    }

    private static void addActiveTransitSessionItems(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems, ArrayList<PTransitSession> transitSessions) {

        int activeTransitSessionCount = 0;
        for (int i = 0; i < transitSessions.size(); i++) {
            try {
                // A session counts as active when its UTC start time is neither null nor empty.
                // The pre-increment makes the first label end in " 1".
                if (transitSessions.get(i).getStartTimeInUTC() != null && !"".equals(transitSessions.get(i).getStartTimeInUTC()))
                    slideMenuItems.add(buildTransitSessionItem(Strings.get(R.string.transit_sm_active_session) + " " + ++activeTransitSessionCount, transitSessions.get(i).getTicketsPurchaseId()));
            } catch (Exception e) {
                // If one session throws, its stack trace is printed and the loop goes on to the
                // next session, so only that entry is missing.
                e.printStackTrace();
            }
        }
    }

    private static void addInactiveTransitSessionItems(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems, ArrayList<PTransitSession> transitSessions) {

        int inactiveTransitSessionCount = 0;
        for (int i = 0; i < transitSessions.size(); i++) {
            try {
                // This test is the exact opposite of the active test, so each session that does
                // not throw ends up in exactly one of the two groups.
                if (transitSessions.get(i).getStartTimeInUTC() == null || "".equals(transitSessions.get(i).getStartTimeInUTC()))
                    slideMenuItems.add(buildTransitSessionItem(Strings.get(R.string.transit_sm_inactive_session) + " " + ++inactiveTransitSessionCount, transitSessions.get(i).getTicketsPurchaseId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static MenuHelper.SlideMenuItem getRiderHistoryItemLoggedIn() {
        // This entry opens the same activity as parking history; TRANSIT in clickType and the
        // TRANSIT section are what set it apart.
        MenuHelper.SlideMenuItem parkingSessionItem = buildItem(
                ParkerHistoryActivity.class,
                R.drawable.sm_history_icon,
                R.string.transit_sm_rider_history,
                SideMenuSection.TRANSIT);

        parkingSessionItem.clickType = ClickType.TRANSIT;

        return parkingSessionItem;
    }

    private static void setupSettingsSectionLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        slideMenuItems.add(buildSectionHeader(SideMenuSection.SETTINGS, R.string.sm_header_settings_android));
        slideMenuItems.add(buildItem(ProfilePreviewActivity.class, R.drawable.sm_profile_icon, R.string.sm_profile, SideMenuSection.SETTINGS));
        // Only the value 1 shows the family entry. It opens the select screen when the session has
        // at least one family member, and the start screen when the count is 0.
        if(MobileApp.getOperatorSettings().getFamilyAccountEnabled() == 1) {
            slideMenuItems.add(buildItem((Session.getCurrentFamilyCount() > 0 ? FamilyAccountSelectActivity.class : FamilyAccountStartActivity.class), R.drawable.sm_family_icon, R.string.sm_family_account, SideMenuSection.SETTINGS));
        }
        // The payment entry is shown only when the zonecash-only setting is 0. It opens
        // CardPreviewActivity if PayPal is 1 or wallet funding by PayPal is on, and
        // CardListActivity otherwise.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 0) {
            slideMenuItems.add(buildItem(MobileApp.getOperatorSettings().getPaypalEnabled() == 1 || MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled() ? CardPreviewActivity.class : CardListActivity.class, R.drawable.sm_payment_icon, R.string.sm_payment, SideMenuSection.SETTINGS));
        }
        if(MobileApp.getOperatorSettings().isParkingAppCitationPaymentsEnabled()) {
            slideMenuItems.add(buildItem(PayCitationActivity.class, R.drawable.sm_citation_icon, R.string.sm_citation_payment, SideMenuSection.SETTINGS));
        }
        slideMenuItems.add(buildItem(OptionsActivity.class, R.drawable.sm_options_icon, R.string.sm_options, SideMenuSection.SETTINGS));
        // Any zonecash value above 0 shows the wallet entry. A zonecash-only value of 1 opens the
        // single detail screen, and any other value opens the account list.
        if (MobileApp.getOperatorSettings().getZonecashEnabled() > 0)
            slideMenuItems.add(buildItem(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 ? ZoneCashDetailActivity.class : ZoneCashAccountListActivity.class, R.drawable.sm_wallet_icon, R.string.sm_zonecash, SideMenuSection.SETTINGS));
        if (MobileApp.getOperatorSettings().getVehiclesEnabled())
            slideMenuItems.add(buildItem(VehicleListActivity.class, R.drawable.sm_vehicle_icon, R.string.sm_vehicles, SideMenuSection.SETTINGS));
    }

    private static void setupLinksSectionLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        try {
            // The stored value is a JSON array of objects, each with the keys icon, title and
            // link.
            String jSideMenuLinks = AppData.getString("SIDEMENU_LINKS");
            // An empty string means no links, so no Links header is added.
            if (!jSideMenuLinks.equals("")) {
                JSONArray jLinks = new JSONArray(jSideMenuLinks);
                // The header is added only when there is at least one link. Its label is the fixed
                // text "SECTION-Links", not a string resource.
                if (jLinks.length() > 0) {
                    slideMenuItems.add(buildSectionHeader(SideMenuSection.LINKS, "SECTION-Links"));
                    for (int i = 0; i < jLinks.length(); i++) {
                        JSONObject jLink = jLinks.getJSONObject(i);
                        // getString throws JSONException when a key is missing. The catch below
                        // then stops the loop, so the header and the links before the bad one stay
                        // in the list and the rest are skipped.
                        slideMenuItems.add(buildLinkItem(getResourceIdForFile(jLink.getString("icon")), jLink.getString("title"), jLink.getString("link")));
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and the menu goes on to the Help section without any
            // more links.
            e.printStackTrace();
        }
    }

    private static void setupHelpSectionLoggedIn(ArrayList<MenuHelper.SlideMenuItem> slideMenuItems) {
        slideMenuItems.add(buildSectionHeader(SideMenuSection.HELP, R.string.sm_header_help_android));
        slideMenuItems.add(buildItem(HelpActivity.class, R.drawable.sm_help_icon, R.string.help, SideMenuSection.HELP));

        if (MobileApp.getOperatorSettings().isChatEnabled() == 1) {
            slideMenuItems.add(buildItem(ChatActivity.class, R.drawable.sm_chat_icon, R.string.sm_chat_support, SideMenuSection.HELP));
        }

        slideMenuItems.add(buildItem(SendLogReportActivity.class, R.drawable.sm_bug_report_icon, R.string.sm_send_report, SideMenuSection.HELP));
        slideMenuItems.add(buildItem(FAQActivity.class, R.drawable.sm_faq_icon, R.string.sm_faq, SideMenuSection.HELP));
        slideMenuItems.add(buildItem(TermsActivity.class, R.drawable.sm_terms_icon, R.string.sm_terms, SideMenuSection.HELP));
        slideMenuItems.add(buildItem(PrivacyActivity.class, R.drawable.sm_privacy_icon, R.string.sm_privacy_policy, SideMenuSection.HELP));
        // This Help section matches the logged-out one except for its last entry, a logout
        // callback that runs LoginUtils.logout instead of opening an activity.
        slideMenuItems.add(buildCallbackItem(R.drawable.sm_logout_icon, R.string.sm_logout, SideMenuSection.HELP, () -> LoginUtils.logout()));
    } //setupHelpSectionLoggedIn()

    /**
     * Like other activity items, but it also carries the ticket purchase id of the session it
     * stands for.
     */
    private static MenuHelper.SlideMenuItem buildTransitSessionItem(String label, String ticketPurchaseId) {
        MenuHelper.SlideMenuItem transitSessionItem = buildItem(TransitSessionActivity.class, R.drawable.sm_active_transit_icon, label, SideMenuSection.TRANSIT);
        // SlideMenuItem spells the field ticketsPurchaseId, while this parameter is named
        // ticketPurchaseId.
        transitSessionItem.ticketsPurchaseId = ticketPurchaseId;

        return transitSessionItem;
    }

    /**
     * Resolves the string resource and passes it to the String overload, so both forms build the
     * same kind of header.
     */
    private static MenuHelper.SlideMenuItem buildSectionHeader(int id, int labelResId) {
        return buildSectionHeader(id, Strings.get(labelResId));
    }

    private static MenuHelper.SlideMenuItem buildSectionHeader(int id, String label) {
        // A header has no icon, activity, callback or URL. Its id is the section id, and its
        // parent is ROOT.
        MenuHelper.SlideMenuItem sideMenuSection = new MenuHelper.SlideMenuItem();
        sideMenuSection.id = id;
        sideMenuSection.label = label;
        sideMenuSection.menuType = MenuHelper.MenuTypes.HEADER;
        sideMenuSection.parentId = SideMenuSection.ROOT;

        return sideMenuSection;
    }

    /**
     * Resolves the label resource and hands off to the String overload, which dynamic labels such
     * as numbered session names call directly.
     */
    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int iconResId, int labelResId, int sectionId) {
        return buildItem(activityToOpen, iconResId, Strings.get(labelResId), sectionId);
    }

    private static MenuHelper.SlideMenuItem buildItem(Class<?> activityToOpen, int iconResId, String label, int sectionId) {
        MenuHelper.SlideMenuItem sideMenuItem = new MenuHelper.SlideMenuItem();
        sideMenuItem.activityToOpen = activityToOpen;
        // The drawable is loaded at build time from the application context's resources, with no
        // theme.
        sideMenuItem.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), iconResId, null);
        sideMenuItem.label = label;
        sideMenuItem.menuType = MenuHelper.MenuTypes.ITEM;
        sideMenuItem.parentId = sectionId;

        return sideMenuItem;
    }

    /**
     * A callback item sets no activityToOpen, so tapping it can only run the Runnable.
     */
    private static MenuHelper.SlideMenuItem buildCallbackItem(int iconResId, int labelResId, int sectionId, Runnable callback) {
        MenuHelper.SlideMenuItem sideMenuItem = new MenuHelper.SlideMenuItem();
        sideMenuItem.callback = callback;
        sideMenuItem.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), iconResId, null);
        sideMenuItem.label = Strings.get(labelResId);
        sideMenuItem.menuType = MenuHelper.MenuTypes.ITEM;
        sideMenuItem.parentId = sectionId;

        return sideMenuItem;
    }

    /**
     * A link item gets no activity or callback, and its parent is always the LINKS section
     * whatever the JSON holds.
     */
    private static MenuHelper.SlideMenuItem buildLinkItem(int iconResId, String label, String url) {
        MenuHelper.SlideMenuItem sideMenuLinkItem = new MenuHelper.SlideMenuItem();
        sideMenuLinkItem.icon = ResourcesCompat.getDrawable(MobileApp.getCustomAppContext().getResources(), iconResId, null);
        sideMenuLinkItem.label = label;
        sideMenuLinkItem.menuType = MenuHelper.MenuTypes.LINK;
        sideMenuLinkItem.parentId = SideMenuSection.LINKS;
        sideMenuLinkItem.url = url;

        return sideMenuLinkItem;
    }

    /**
     * Maps a link icon file name from the stored side menu links to its drawable id.
     * Unknown file names fall back to the globe icon.
     */
    private static int getResourceIdForFile(String fileName) {
        // Starts as the globe icon, and only an exact, case-sensitive match below changes it.
        int resourceId = R.drawable.sm_link_globe_icon;

        switch (fileName) {
            case "pay_icon.png":
                resourceId = R.drawable.sm_link_pay_icon;
                break;
            case "renew_icon.png":
                resourceId = R.drawable.sm_link_renew_icon;
                break;
        }

        return resourceId;
    }

    /**
     * Section ids are used both as header ids and as the parentId of items. ROOT is only ever the
     * parent of headers, and the six values are all different.
     */
    private static class SideMenuSection {
        static final int ROOT = 0;
        static final int PARKING = 1;
        static final int TRANSIT = 2;
        static final int SETTINGS = 3;
        static final int LINKS = 4;
        static final int HELP = 5;
    }

}
