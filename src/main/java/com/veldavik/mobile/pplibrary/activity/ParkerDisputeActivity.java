/*
 * Shows the signed-in parker's account details and sends a dispute of a citation for one parking
 * entry. onCreate builds the views in initComponents and then starts loadData. loadData fetches
 * account info on a worker thread, and parseLoadResponse fills the read-only fields from the
 * result. The send button checks the citation and email, and a disputeTicket overload posts the
 * dispute on another worker thread whose result parseResponse turns into an alert. The entry id
 * from the launching intent goes with every dispute, and setDialogsToNull clears the two progress
 * dialogs that the dismiss code checks.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

public class ParkerDisputeActivity extends PActivity {
	
	private EditText emailTextBox;
	private EditText citationIdentifier;
	private EditText commentsTextBox;
	
	private TextView nameText;
	private TextView passportIdText;
	private TextView emailText;
	private TextView phonenumber;
	private TextView sessionNumberText;
	
	/**
	 * Taken from the "parkerentryid" intent extra and stays null if the extra is absent; it is
	 * shown as the session number and sent with each dispute.
	 */
	private String parkerEntryId;
	
	private ProgressDialog progressDialog;
	private ProgressDialog loadProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_parker_dispute);
		
		setupUI(findViewById(R.id.parent));
		
		initComponents();
		loadData();
	}

	private void initComponents() {
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("parkerentryid")) {
				parkerEntryId = extras.getString("parkerentryid");
			}
		}
		LinearLayout emaiView = (LinearLayout) findViewById(R.id.emailView);
		emailTextBox = findViewById(R.id.emailTextBox);
		citationIdentifier = findViewById(R.id.citationIdentifier);
		commentsTextBox = findViewById(R.id.commentsTextBox);
		progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pd_send_progress_message));
		loadProgressDialog = ViewUtils.createProgressDialog(ParkerDisputeActivity.this, Strings.get(R.string.pfw_fetching_details));
		
		// The email entry row is hidden when an email address is already stored in AppData, so the
		// user then relies on the account email shown in emailText.
		if (AppData.has("EMAIL_ADDRESS")){
			emaiView.setVisibility( View.GONE );
		}else {
			emaiView.setVisibility( View.VISIBLE );
		}

		nameText = findViewById(R.id.parkername);
		passportIdText = findViewById(R.id.parkerid);
		phonenumber = findViewById(R.id.parkerphone);
		emailText = findViewById(R.id.parkeremail);
		sessionNumberText = findViewById(R.id.parkersessionnumber);
	}

	private void loadData() {
		loadProgressDialog.show();
		// The request runs off the UI thread, and parseLoadResponse is called on that same worker
		// thread.
		new Thread(() -> parseLoadResponse( PRestService.getAccountInfo() )).start();
	}
	
	private void parseLoadResponse(PResponse pResponse) {
		JSONObject response = pResponse.response;
		if(response != null) {
			try {
				if(Integer.valueOf(response.getInt("status")) == HttpsURLConnection.HTTP_OK) {
					JSONObject data = response.getJSONObject("data");
					
					// Null JSON fields become empty strings so the text views never receive null;
					// for example firstname null and lastname "Lee" shows " Lee".
					final String firstName = data.isNull("firstname") ?	"" : data.getString("firstname");
					final String lastName = data.isNull("lastname") ?	"" : data.getString("lastname");
					final String phoneNumber = data.isNull("phonenumber") ?	"" : data.getString("phonenumber");
					final String emailAddress = data.isNull("emailaddress") ?	"" : data.getString("emailaddress");

					// View updates are posted to the UI thread because this method runs on the
					// loading thread.
					runOnUiThread(() -> {
						nameText.setText(firstName.trim() + " " + lastName);
						passportIdText.setText(AppData.getString("PARKER_ID"));
						phonenumber.setText(PhoneNumberUtils.formatPhoneNumber(phoneNumber));
						emailText.setText(emailAddress);
						sessionNumberText.setText(parkerEntryId);
						dismissLoadDialog();
					});
				}
				else
				{
					dismissLoadDialog();
					ViewUtils.showAPIErrorDialog(ParkerDisputeActivity.this);
				}
			} catch (JSONException e) {
				dismissLoadDialog();
				ViewUtils.showAPIErrorDialog(ParkerDisputeActivity.this);
			}
		} else {
			dismissLoadDialog();
			ViewUtils.showAPIErrorDialog(ParkerDisputeActivity.this);
		}
	}
	
/**
 * Dismisses the load dialog only while it is showing. The null check covers the case after
 * setDialogsToNull has cleared it, and any exception from dismiss is swallowed.
 */
private void dismissLoadDialog() {
	try {
		if(loadProgressDialog != null && loadProgressDialog.isShowing()) {
			loadProgressDialog.dismiss();
		}
	} catch(Exception e) {
		
	}
}

public void onSendButtonClick(View view) {
	String emailStr = emailTextBox.getText().toString();
	// An empty entry falls back to the account email loaded into emailText, so when the email row
	// is hidden the account address is sent.
	if ( emailStr.length() == 0 )
	{
		emailStr = emailText.getText().toString();
	}
	String identifier = citationIdentifier.getText().toString();
	String comments = commentsTextBox.getText().toString();
	// The citation is checked before the email, so with both missing only the missing-ticket alert
	// appears.
	if(!checkCitationNumber(identifier)) {
		ViewUtils.alert(ParkerDisputeActivity.this, Strings.get(R.string.pfw_header_text), Strings.get(R.string.ph_dispute_missing_ticket_message));
	} else if(!ViewUtils.validateEmail(emailStr)) {
		ViewUtils.alert(ParkerDisputeActivity.this, Strings.get(R.string.pfw_header_text), Strings.get(R.string.ph_dispute_missing_email_message));
	} else {
		// The overload without an email is reached only when both the entry and the loaded account
		// email are empty and validateEmail still accepted the empty string.
		if ( emailStr.length() > 0 )
		{
			disputeTicket(emailStr, identifier, comments);
		}else{
			disputeTicket(identifier, comments);
		}
	}
}

private void disputeTicket(String email, String identifier, String comments) {
	progressDialog.show();
	new Thread(() -> parseResponse( PRestService.parkerDispute(parkerEntryId, identifier, comments, email) )).start();
}
private void disputeTicket(String identifier, String comments) {
	progressDialog.show();
	new Thread(() -> parseResponse( PRestService.parkerDispute(parkerEntryId, identifier, comments) )).start();
}

private boolean checkCitationNumber(String number) {
	return number.length() > 0;
}

/**
 * Runs on the worker thread started by disputeTicket; the progress dialog is dismissed first so it
 * closes whatever the outcome.
 */
private void parseResponse(PResponse pResponse) {
	try {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	} catch(Exception e) {
		
	}
	JSONObject response = pResponse.response;
	if(response != null) {
		try {
			if(Integer.valueOf(response.getInt("status")) == HttpsURLConnection.HTTP_OK) {
				ViewUtils.alert(ParkerDisputeActivity.this, Strings.get(R.string.ph_dispute_ticket_title), 
											Strings.get(R.string.ph_dispute_ticket_message), true, () -> navigateBack());
			} else {
				// Any status other than 200 is reported as an already-submitted dispute, with
				// navigateBack passed as the alert's callback.
				ViewUtils.alert(ParkerDisputeActivity.this, Strings.get(R.string.ph_dispute_already_submitted_title), 
							Strings.get(R.string.ph_dispute_already_submitted_message), true, () -> navigateBack());
			}
		} catch (JSONException e) {
			ViewUtils.showAPIErrorDialog(ParkerDisputeActivity.this);
		}
	} else {
		ViewUtils.showAPIErrorDialog(ParkerDisputeActivity.this);
	}
}

/**
 * Clears both dialogs when PActivity calls this hook; the null checks in dismissLoadDialog and
 * parseResponse then skip them.
 */
@Override
public void setDialogsToNull() {
	progressDialog = null;
	loadProgressDialog = null;
	}
}
