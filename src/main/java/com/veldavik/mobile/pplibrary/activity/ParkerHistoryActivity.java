/*
 * Shows the user's recent parking or transit history from the server, keeping at most ten entries,
 * in a list whose rows expand when tapped. onCreate calls initComponents, which wires the adapter
 * and the row click handler, then fetches the parker status and after it the history. Tapping a
 * row marks it as currentExpandedObject; the email receipt, dispute, pay ticket and cancel actions
 * all read that field's id, so a row must have been tapped before any of them runs. While a tapped
 * parking session is still inside its zone grace time, a cancel button with a countdown is shown.
 * Network calls for receipts and cancellation run on new threads, and their results go to the
 * parse methods.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ParkerHistoryListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PParkerHistory;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkerHistoryActivity extends PActivity {
	/**
	 * Backing list shared by reference with the adapter; additions only show after
	 * notifyDataSetChanged.
	 */
	private final ArrayList<PParkerHistory> parkerHistoryList = new ArrayList<>();
	private final int MILLISECONDS_IN_SECOND = 1000;
	/**
	 * Matches the ProfileActivity result in onActivityResult.
	 */
	private final int UPDATE_REQUEST_CODE = 325;
	private ParkerHistoryListAdapter parkerHistoryListAdapter;
	private ListView parkerHistoryListView;
	/**
	 * Countdown for the cancel button; cancelled before a new one starts and in onDestroy, so only
	 * one instance ticks.
	 */
	private CountDownTimer durationTimer;
	/**
	 * Session behind the visible cancel button; removed from the cached parked sessions after a
	 * successful cancel.
	 */
	private PSession currentSelectedSession;
	private Button cancelSessionBtn;
	/**
	 * Last tapped row, which may be collapsed again; its id is used by every row action.
	 */
	private PParkerHistory currentExpandedObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parker_history);
		setupUI(findViewById(R.id.parent));

		initComponents();
	}

	@Override
	protected void onDestroy() {
		// Stops the ticks so they don't keep updating the button after the screen is gone.
		if (durationTimer != null) {
			durationTimer.cancel();
			durationTimer = null;
		}

		super.onDestroy();
	}

	@Override
	public void navigateBack() {
		// Back first collapses an expanded row, unless the help overlay is showing; a second press
		// then navigates away.
		if (currentExpandedObject != null && currentExpandedObject.isExpanded && !helpOverlayShowing) {
			currentExpandedObject.isExpanded = false;
			parkerHistoryListAdapter.notifyDataSetChanged();
		} else {
			super.navigateBack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ParkerHistory", "result code = " + resultCode);
		// Only the profile screen result is handled: if the user returned with RESULT_OK and an
		// email address is now stored, the receipt is sent without a second tap.
		if (requestCode == UPDATE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (AppData.has("EMAIL_ADDRESS"))
					emailReceipt();
			}
		}
	}

	private void initComponents() {
		setMenuEnabled(true);

		((TextView) findViewById(R.id.overlay_text)).setTypeface(ViewUtils.getHelpTypeFace(getApplicationContext()));

		setViewText(findViewById(R.id.limitedOnlineLabel), Strings.get(R.string.phh_limited) + '\n' + Strings.get(R.string.phh_limited_online));

		parkerHistoryListAdapter = new ParkerHistoryListAdapter(this, R.layout.parker_history_detail, parkerHistoryList);

		parkerHistoryListView = (ListView) findViewById(R.id.parker_history_list);
		parkerHistoryListView.setAdapter(parkerHistoryListAdapter);
		// Only the tapped row and the previous one are touched: the previous row collapses and the
		// tapped row toggles, so tapping an open row closes it.
		parkerHistoryListView.setOnItemClickListener((adapterView, view, position, id) -> {
			final PParkerHistory history = parkerHistoryList.get(position);

			if (currentExpandedObject != null && currentExpandedObject != history)
				currentExpandedObject.isExpanded = false;

			history.isExpanded = !history.isExpanded;
			currentExpandedObject = history;

			// Runs on collapse as well as on expand.
			if (MobileApp.getOperatorSettings().isParkingEnabled())
				getSessionDetails();

			parkerHistoryListAdapter.notifyDataSetChanged();
		});

		if (isTransit()){
			setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.transit_rider_history));
			setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.transit_rh_no_history));
			showSpinner(Strings.get(R.string.transit_rh_retrieving_history));
		}else {
			setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.ph_window_title));
			setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.ph_nohistory));
			showSpinner(Strings.get(R.string.ph_retrieving_history));
		}

		// History is requested on both success and failure of the status call, so the list loads
		// either way.
		PRestService.getParkerStatus(response -> getParkerHistory(), status -> getParkerHistory());
	}

	private void getParkerHistory() {
		PRestService.getParkerHistory(new HashMap<String, String>() {{
						// Tells the server whether to return riding or parking entries.
						put("isTransit", isTransit() ? "1" : "0");}},
				response -> {
			hideSpinner();

			try {
				JSONArray jsonArr = response.getJSONArray("data");

				for (int i = 0; i < jsonArr.length(); i++) {
					// Only indices 0 to 9 are kept; with 15 entries, the last five are read past
					// but never added.
					if (i < 10)
						parkerHistoryList.add(new PParkerHistory(jsonArr.getJSONObject(i), isTransit()));
				}

				setViewVisibility(parkerHistoryListView, true);
				setViewVisibility(findViewById(R.id.limitedOnlineLabel), true);
				// Posted to the UI thread, since the shown code doesn't fix which thread the
				// callback runs on.
				runOnUiThread(() -> parkerHistoryListAdapter.notifyDataSetChanged());

				showHelpOverlay();
			} catch (JSONException e) {
				e.printStackTrace();
				// The list stays hidden here because visibility is set only after the loop; any
				// entries already added remain in the list.
				setViewVisibility(findViewById(R.id.no_parker_history), true);
			}
		}, failureStatus -> {
			hideSpinner();
			setViewVisibility(findViewById(R.id.no_parker_history), true);
		});
	}

	private boolean isTransit(){
		// Transit mode needs both the operator setting and a TRANSIT click type in the launch
		// parameters; otherwise the screen uses the parking texts and requests.
		return MobileApp.getOperatorSettings().isTransitEnabled() &&
				activityParams.getSerializable("clicktype") == PSlideMenuItems.ClickType.TRANSIT;
	}

	public void onEmailReceptClick(View v) {
		if (AppData.has("EMAIL_ADDRESS"))
			emailReceipt();
		else
			showEmailDialog();
	}

	private void showEmailDialog() {
		ViewUtils.alert(this, Strings.get(R.string.ph_no_email_title), Strings.get(R.string.ph_no_email_message), true,
				() -> Router.goForResult(ProfileActivity.class, UPDATE_REQUEST_CODE));
	}

	private void emailReceipt() {
		showSpinner(Strings.get(R.string.ph_emailing_receipt));

		// Parking and transit receipts use different endpoints, each keyed by the expanded row's
		// id.
		if (!currentExpandedObject.isTransit())
			new Thread(() -> parseEmailReceiptResponse(PRestService.sendParkingReceipt(currentExpandedObject.getId()))).start();
		else
			new Thread(() -> parseEmailReceiptResponse(PRestService.callApiFunction("sendridingreceipt",
					new HashMap<String, String>() {{
						put("entryid", currentExpandedObject.getId());
					}}))).start();
	}

	private void parseEmailReceiptResponse(PResponse pResponse) {
		hideSpinner();

		JSONObject response = pResponse.response;

		if (response == null) {
			ViewUtils.showAPIErrorDialog();
		} else {
			try {
				// A 200 status shows the address the server reports sending to; other statuses map
				// to toasts.
				if (response.getInt("status") == 200) {
					ViewUtils.alert(this, Strings.get(R.string.ph_receipt_sent_title), Strings.get(R.string.ph_receipt_sent_message, response.getString("email"), Strings.get(R.string.company_name)));
				} else {
					// Error code 706 gets the invalid-email message; any other error gets the
					// generic one.
					if (response.getInt("errorcode") == 706)
						ViewUtils.toast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
					else
						ViewUtils.toast(this, Strings.get(R.string.ph_email_error_message), Toast.LENGTH_SHORT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showAPIErrorDialog();
			}
		}
	}

	public void onDisputeTicketClick(View v) {
		Router.go(ParkerDisputeActivity.class, new HashMap<String, Object>() {{
			put("parkerentryid", currentExpandedObject.getId());
		}});
	}

	public void onPayTicketClick(View v) {
		Router.go(PayTicketActivity.class, new HashMap<String, Object>() {{
			put("parkerentryid", currentExpandedObject.getId());
		}});
	}

	private void getSessionDetails() {
		// Re-fetches status so the cached parked sessions are current, then compares each entry id
		// with the row id parsed as an int. The first match is shown; with no match the button is
		// left unchanged. A failure closes the screen after the error dialog.
		PRestService.getParkerStatus(response -> {
			if (Session.getParkedSessions() != null)
				for (PSession session : Session.getParkedSessions())
					if (session.getEntryId().intValue() == Integer.parseInt(currentExpandedObject.getId())) {
						showSession(session);
						return;
					}
		}, failureStatus -> ViewUtils.showAPIErrorDialog(() -> finish()));
	}

	private void showSession(PSession session) {
		runOnUiThread(() -> {
			int visibleIndex;

			// Maps the expanded row's id back to its adapter position.
			int currentPosition = parkerHistoryListAdapter.getPositionByEntryId(currentExpandedObject.getId());
			int firstListItemPosition = parkerHistoryListView.getFirstVisiblePosition();
			int lastListItemPosition = firstListItemPosition + parkerHistoryListView.getChildCount() - 1;

			// Rows outside the visible range have no child view, so ask the adapter for one
			if (currentPosition < firstListItemPosition || currentPosition > lastListItemPosition) {
				visibleIndex = 0;
				cancelSessionBtn = (Button) parkerHistoryListAdapter.getView(currentPosition, null, parkerHistoryListView).findViewById(R.id.cancel_session);
			} else {
				// Example: first visible position 4 and current position 6 give child index 2.
				visibleIndex = currentPosition - firstListItemPosition;

				cancelSessionBtn = (Button) parkerHistoryListView.getChildAt(visibleIndex).findViewById(R.id.cancel_session);
			}

			if (cancelSessionBtn != null) {
				// Cancel is offered only while the duration is within grace and session fix is on.
				// With grace 300 s and duration 120 s, the timer gets 180000 ms and starts near
				// 03:00.
				if ((session.getParkingDurationInSeconds() <= session.getZoneGraceTimeInSecs()) && currentExpandedObject.getOperatorSettings().isSessionFixEnabled()) {
					currentSelectedSession = session;
					cancelSessionBtn.setVisibility(View.VISIBLE);
					initTimer((session.getZoneGraceTimeInSecs() - session.getParkingDurationInSeconds()) * 1000);
				} else {
					cancelSessionBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	private void initTimer(int timeMillis) {
		if (durationTimer != null)
			durationTimer.cancel();

		durationTimer = new CountDownTimer(timeMillis, MILLISECONDS_IN_SECOND) {

			public void onTick(long millisUntilFinished) {
				// Example: 185000 ms gives 185 s, so seconds 5 and minutes 3, displayed as
				// "03:05"; minutes wrap at 60.
				int seconds = (int) (millisUntilFinished / MILLISECONDS_IN_SECOND) % 60;
				int minutes = (int) ((millisUntilFinished / (MILLISECONDS_IN_SECOND * 60)) % 60);
				String time = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
				cancelSessionBtn.setText(Strings.get(R.string.sa_grace_button, time));
			}

			public void onFinish() {
				// When grace runs out, the option to cancel disappears.
				cancelSessionBtn.setVisibility(View.GONE);
			}
		};

		durationTimer.start();
	}

	public void onCancelSession(View v) {
		ViewUtils.alertOkCancel(this, Strings.get(R.string.sa_parking_cancelled_confirm_title),
				Strings.get(R.string.sa_parking_cancelled_confirm_message), true, this::cancelParking, null);
	}

	final void cancelParking() {
		showSpinner(Strings.get(R.string.ph_cancel_parking));
		// Stops parking for the expanded row off the UI thread; the reply goes to
		// parseCancelResponse.
		new Thread(() -> parseCancelResponse(PRestService.stopParking(currentExpandedObject.getId()))).start();
	}

	private void parseCancelResponse(PResponse pResponse) {
		hideSpinner();

		try {
			JSONObject response = pResponse.response;

			// A null response or any status other than 200 takes the failure alert.
			if (response != null && response.getInt("status") == 200)
				ViewUtils.alert(this, Strings.get(R.string.ph_cancel_parking_success_title),
						Strings.get(R.string.ph_cancel_parking_success_message),
						true, () -> {
							// Confirming the success dialog stops the countdown, drops the session
							// from the cached list and restarts navigation from the zone entry
							// screen.
							durationTimer.cancel();
							Session.getParkedSessions().remove(currentSelectedSession);

							Router.goFromRoot(ViewUtils.getZoneEntryIntent());
						});
			else
				ViewUtils.alert(this, Strings.get(R.string.zcp_startparking_error_title), Strings.get(R.string.ph_cancel_parking_failure_message), true, null);
		} catch (JSONException e) {
			e.printStackTrace();
			ViewUtils.showAPIErrorDialog();
		}
	}
}
