/*
 * Looks up a parking citation by number, shows its amount for confirmation and then pays it.
 * onSendButtonClick stores the typed number and runs a "queryticket" call on a worker thread,
 * handing the result to parseQueryResponse on the UI thread. Confirming the PDialog from
 * showConfirmationMessage runs a "payticket" call the same way, ending in parsePayResponse. Both
 * calls build their parameters from the stored citationNumber field, and both map the server's
 * error codes to the same titled alerts.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

public class PayTicketActivity extends PActivity {
	
	private EditText citationNumberTextBox;
	private ProgressDialog progressDialog;
	/**
	 * Set on each send click and reused by ticketParams for the later payment. The paid ticket is
	 * therefore the last one queried, even if the text box is edited afterwards without pressing
	 * send again.
	 */
	private String citationNumber;
	
	/**
	 * Server error codes, matched as strings against the response's "errorcode" field in both
	 * parse methods.
	 */
	private final static String ERR_TICKET_NOT_FOUND = "1101";
	private final static String ERR_TICKET_NOT_PAYABLE = "1102";
	private final static String ERR_TICKET_EXPIRED = "1103";
	private final static String ERR_TICKET_PAID = "1104";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pay_ticket);
		
		setupUI(findViewById(R.id.parent));
		
		initComponents();
	}

	private void initComponents() {
		citationNumberTextBox = findViewById(R.id.citationNumberTextBox);
		progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pt_verifying_ticket));
	}

	public void onSendButtonClick(View view) {
		citationNumber = citationNumberTextBox.getText().toString();
		// An empty number only shows a short toast, and no request is made.
		if(citationNumber.length() <= 0) {
			ViewUtils.toast(this, Strings.get(R.string.pt_empty_message), Toast.LENGTH_SHORT);
		} else {
			progressDialog.show();
			// Parsing is posted back to the UI thread, so parseQueryResponse can show dialogs
			// directly.
			new Thread(() -> { PResponse response = PRestService.callApiFunction("queryticket", ticketParams()); runOnUiThread(() -> parseQueryResponse(response)); }).start();
		}
	}

	private HashMap<String, String> ticketParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("citationnumber", citationNumber);
		return params;
	}
	
	private void parseQueryResponse(PResponse pResponse) {
		dismissProgressDialog();
		JSONObject response = pResponse.response;
		if(response != null) {
			try {
				if(Integer.valueOf(response.getInt("status")) == HttpsURLConnection.HTTP_OK) {
					// "data" is read as a string and parsed again, which accepts it either as a
					// nested object or as a string holding JSON.
					JSONObject data = new JSONObject(response.getString("data"));
					String message = Strings.get(R.string.pt_ticket_number) + " " + citationNumber + "\n";
					// optInt yields 0 when "amountincents" is missing or not a number, so the
					// formatted amount then comes from 0 cents.
					String ticketAmount = ViewUtils.getDollarsFromCents(data.optInt("amountincents"));
					message += (Strings.get(R.string.pt_ticket_amount) + " " + ticketAmount + "\n");
					showConfirmationMessage(message);
				} else {
					String title = "";
					String message = "";
					// A missing "errorcode" throws JSONException and ends in the API error dialog.
					// An unknown code hits default and leaves title and message as empty strings
					// for the alert.
					switch(response.getString("errorcode")) {
						case ERR_TICKET_NOT_FOUND:
							title = Strings.get(R.string.pt_not_found_title);
							message = Strings.get(R.string.pt_not_found_message);
							break;
						case ERR_TICKET_NOT_PAYABLE:						
							title = Strings.get(R.string.pt_not_payable_title);
							message = Strings.get(R.string.pt_not_payable_message);
							break;
						case ERR_TICKET_EXPIRED:							
							title = Strings.get(R.string.pt_expired_title);
							message = Strings.get(R.string.pt_expired_message);
							break;
						case ERR_TICKET_PAID:							
							title = Strings.get(R.string.pt_already_paid_title);
							message = Strings.get(R.string.pt_already_paid_message);
							break;
						default: break;
					}
					ViewUtils.alert(this, title, message, true, () -> navigateBack());
				}
			} catch (JSONException e) {
				ViewUtils.showAPIErrorDialog(PayTicketActivity.this);
			}
		} else {
			ViewUtils.showAPIErrorDialog(PayTicketActivity.this);
		}
	}
	
	private void showConfirmationMessage(String confirmationMessage) {
		// The positive action starts the payment thread and shows no progress dialog for it; the
		// null argument gives the other button no action.
		PDialog dialog = new PDialog(PayTicketActivity.this, Strings.get(R.string.pt_confirmation_title), confirmationMessage, () -> new Thread(() -> { PResponse response = PRestService.callApiFunction("payticket", ticketParams()); runOnUiThread(() -> parsePayResponse(response)); }).start(), null);
		dialog.setPositiveButtonText(Strings.get(R.string.pt_ok_confirmation));
		dialog.show();
	}
	
	protected void parsePayResponse(PResponse pResponse) {
		// The progress dialog was already dismissed after the query, so this call dismisses
		// nothing unless the dialog is showing again, because dismissProgressDialog checks
		// isShowing.
		dismissProgressDialog();

		JSONObject response = pResponse.response;
		if(response != null) {
			try {
				if(Integer.valueOf(response.getInt("status")) == HttpsURLConnection.HTTP_OK) {
					// On success the OK action leaves the screen through navigateBack, while the
					// cancel action is null.
					ViewUtils.alertOkCancel(this, Strings.get(R.string.pt_success_title), Strings.get(R.string.pt_success_message), true,
							  				() -> navigateBack(), null);
				} else {
					String title = "";
					String message = "";
					switch(response.getString("errorcode")) {
						case ERR_TICKET_NOT_FOUND:
							title = Strings.get(R.string.pt_not_found_title);
							message = Strings.get(R.string.pt_not_found_message);
							break;
						case ERR_TICKET_NOT_PAYABLE:						
							title = Strings.get(R.string.pt_not_payable_title);
							message = Strings.get(R.string.pt_not_payable_message);
							break;
						case ERR_TICKET_EXPIRED:							
							title = Strings.get(R.string.pt_expired_title);
							message = Strings.get(R.string.pt_expired_message);
							break;
						case ERR_TICKET_PAID:							
							title = Strings.get(R.string.pt_already_paid_title);
							message = Strings.get(R.string.pt_already_paid_message);
							break;
						default: break;
					}
					ViewUtils.alert(this, title, message, true, () -> navigateBack());
				}
			} catch (JSONException e) {
				ViewUtils.showAPIErrorDialog(PayTicketActivity.this);
			}
		} else {
			ViewUtils.showAPIErrorDialog(PayTicketActivity.this);
		}
	}
	
	/**
	 * The null and isShowing checks let this run after setDialogsToNull has cleared the field, and
	 * exceptions from dismiss are swallowed.
	 */
	private void dismissProgressDialog() {
		try {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch(Exception e) {
			
		}
	}

	@Override
	public void setDialogsToNull() {
		progressDialog = null;
	}
}
