/*
 * Shows a help menu whose entries are shown or hidden from operator settings at creation, and
 * whose buttons open other screens or start a support call. Fix-session and dispute both raise an
 * alert whose action opens the parking history from the root with the PARKING click type. The call
 * button places a direct call only when the device reports its own line number; otherwise it shows
 * the formatted help number in an alert.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.Permissions;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

public class HelpActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }


    private void initComponents() {
        setMenuEnabled(true);

        // These flags are read only in onCreate, so a later change to the settings or permissions
        // is not reflected until the activity is created again.
        findViewById(R.id.disputeTicketView).setVisibility(MobileApp.getOperatorSettings().isDisputeTicketEnabled() ? View.VISIBLE : View.GONE);
        // isCallEnabled and isChatEnabled return a number that is compared with 1, while the other
        // flags are booleans. The call entry also needs READ_PHONE_STATE, which getLine1Number in
        // onCallButtonClick requires.
        findViewById(R.id.callButtonView).setVisibility((MobileApp.getOperatorSettings().isCallEnabled() == 1
                && Permissions.isGranted("android.permission.READ_PHONE_STATE"))
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.chatRequestButtonView).setVisibility(MobileApp.getOperatorSettings().isChatEnabled() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.fixSessionView).setVisibility(!MobileApp.getOperatorSettings().isSessionFixEnabled() ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.app_version_label)).setText(Strings.get(R.string.ha_version) + " " + Utils.getAppVersion());
    }

    public void onFixSessionButtonClick(View view) {
        ViewUtils.alert(this, Strings.get(R.string.ha_fix_session_process_title), Strings.get(R.string.ha_fix_session_process_message), true,
                () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                    put("clicktype", PSlideMenuItems.ClickType.PARKING);
                }}));
    }

    public void onDisputeTicketButtonClick(View view) {
        ViewUtils.alert(this, Strings.get(R.string.ha_dispute_process_title), Strings.get(R.string.ha_dispute_process_message), true,
                () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {{
                    put("clicktype", PSlideMenuItems.ClickType.PARKING);
                }}));
    }

    @SuppressLint("HardwareIds")
    public void onCallButtonClick(View view) {
        String helpNumber = MobileApp.getOperatorSettings().getHelpnumber();
        // An empty help number shows the generic API error dialog instead of dialing.
        if (!helpNumber.isEmpty()) {
            TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // When no own line number can be read, the number is shown in an alert instead of
            // being dialed.
            if (tMgr != null && tMgr.getLine1Number() != null && !tMgr.getLine1Number().isEmpty()) {
                // ACTION_CALL dials at once, unlike ACTION_DIAL, and Android requires the
                // CALL_PHONE permission for it.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + helpNumber)));
            } else {
                // The number is formatted with the country ISO code from Whitelabel's operator
                // settings, not from MobileApp's.
                ViewUtils.alert(this, Strings.get(R.string.ha_call_us), PhoneNumberUtils.formatPhoneNumber(helpNumber, Whitelabel.getOperatorSettings().getString("country_iso_code")));
            }
        } else {
            ViewUtils.showAPIErrorDialog();
        }
    }

    public void onChatRequestClick(View view) {
        Router.go(ChatActivity.class, new HashMap<String, Object>() {{
            put("fromHelpActivity", true);
        }});
    }

    public void onFAQButtonClick(View view) {
        Router.go(FAQActivity.class);
    }

    public void onBugClick(View view) {
        Router.go(SendLogReportActivity.class, new HashMap<String, Object>() {{
            put("fromHelpActivity", true);
        }});
    }
}
