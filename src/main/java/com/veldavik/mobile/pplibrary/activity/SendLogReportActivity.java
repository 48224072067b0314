/*
 * Collects a user's issue description, plus an email when none is stored, and builds a plain-text
 * report for the upload object, whose callback reports the outcome. initComponents reads the
 * launch params to choose between the slide menu and a back button, and hides the email field when
 * an email is already stored. A separate button offers the dispute flow, which opens the parking
 * history and closes this screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.passport.pplogback.b_2;
import com.passport.pplogback.c_2;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import org.json.JSONObject;

public class SendLogReportActivity extends PActivity {
	private TextView emailAddressInput;
	private TextView commentsText;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_log_report);

        setupUI(findViewById(R.id.parent));
        initComponents();
	}
	
    private void initComponents() {
    	// Either launch flag disables the menu. The visibility calls that follow read menuEnabled
    	// after setMenuEnabled has set it, so the menu icon and back button are never both shown.
    	boolean fromHelper = activityParams.getBoolean("fromHelpActivity", false) || activityParams.getBoolean("fromHomeActivity", false);
    	setMenuEnabled(!fromHelper);
    	setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
    	setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
    	emailAddressInput = (TextView)findViewById(R.id.emailAddressInput);
    	commentsText = (TextView)findViewById(R.id.commentsText);
    	// The email field shows only when no EMAIL_ADDRESS is stored, which matches the checks in
    	// onSendReportButtonClick.
    	setViewVisibility(findViewById(R.id.emailContainer), !AppData.has("EMAIL_ADDRESS"));
    	setViewVisibility(findViewById(R.id.disputeTicketView), MobileApp.getOperatorSettings().isDisputeTicketEnabled());
    }
	
    public void onSendReportButtonClick(View view) {
		final String email = emailAddressInput.getText().toString().trim();
		final String comments = commentsText.getText().toString().trim();
		// When no parker id is stored, the literal NO_PARKER_ID is sent instead.
		final String parkerId = AppData.has("PARKER_ID") ? AppData.getString("PARKER_ID") : "NO_PARKER_ID";
		// The email checks apply only when no address is stored. An empty entry gets its own
		// alert, so the format check sees only non-empty text.
		if (!AppData.has("EMAIL_ADDRESS") && email.isEmpty()) {
			ViewUtils.alert(this, Strings.get(R.string.evw_empty_email_title),
					Strings.get(R.string.evw_empty_email));
			return;
		} else
		if (!AppData.has("EMAIL_ADDRESS") && !ViewUtils.validateEmail(email)) {
			ViewUtils.alert(this, Strings.get(R.string.evw_invalid_format_title),
					Strings.get(R.string.evw_invalid_format));
			return;
		}
		
		// A description is required whether or not an email is stored.
		if (comments.isEmpty()) {
			ViewUtils.alert(this, Strings.get(R.string.sm_bug_report_missing_description_title), Strings.get(R.string.sm_bug_report_missing_description_message));
			return;
		}
		
		showSpinner(Strings.get(R.string.sm_bug_report_sending));
		// For example, with no stored email the text reads "PHONE
		// DETAILS\n<details>\n\nUNREGISTERED EMAIL\n<email>\n\nISSUE DESCRIPTION\n<comments>".
		// With a stored email, the middle section is left out.
		String reportText = "PHONE DETAILS\n" + ViewUtils.getPhoneDetails();
		if (!AppData.has("EMAIL_ADDRESS"))
			reportText += "\n\nUNREGISTERED EMAIL\n" + email;
		reportText += "\n\nISSUE DESCRIPTION\n" + comments;
    	final b_2 logUploader = new b_2(SendLogReportActivity.this, parkerId, "mobilepayandroid", String.valueOf(Whitelabel.getId()), Utils.getAppVersion());
    	logUploader.a(PRestService.getServerMode(), PRestService.getPlogbackUrl());
    	logUploader.a(PRestService.getPlogbackUrl());
    	logUploader.a(uploadCallback, reportText);
	}

    public void onDisputeTicketButtonClick(View view) {
		ViewUtils.alert(this, Strings.get(R.string.ha_dispute_process_title),
				Strings.get(R.string.ha_dispute_process_message),
				true, () -> {
				Intent intent = new Intent(SendLogReportActivity.this, ParkerHistoryActivity.class);
				intent.putExtra("clicktype", PSlideMenuItems.ClickType.PARKING);
				startActivity(intent);
				finish();
			}
		);
    }

    private final c_2 uploadCallback = new c_2() {

        @Override
        public void onResponse(JSONObject response, int responseCode) {
			// This hides the spinner shown before the upload started.
			hideSpinner();
			PLog.i("logs upload response code = " + responseCode);
			// Only code 200 counts as success, and only success clears the description box. Any
			// other code leaves the text in place for another attempt.
			if (responseCode == 200) {
				PLog.i("logs upload response = " + response.toString());
				ViewUtils.alert(SendLogReportActivity.this, Strings.get(R.string.sm_send_report_success_title), Strings.get(R.string.sm_send_report_success_message));
				commentsText.getEditableText().clear();
			} else {
				PLog.i("log upload failed");
				ViewUtils.alert(SendLogReportActivity.this, Strings.get(R.string.sm_send_report_error_title), Strings.get(R.string.sm_send_report_error_message));
			}
        }
    };
}
