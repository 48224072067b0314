/*
 * Shows one rider's transit session: it either starts a new ride on the server or picks a stored
 * session by its purchase id. It then draws that session as inactive (offering to activate it),
 * active but tied to another install (offering a transfer), or active and valid (countdown, clock,
 * expiry and a rotating QR code). Server calls run on worker threads and report back through
 * parseResponse or PRestService callbacks. Those callbacks reload sessions from parker status and
 * end in updateUISession on the UI thread. selectedRiderSession, selectedTicket, title and
 * validTicket are the shared state these steps read and replace. A CountDownTimer drives both the
 * on-screen countdown and the pacing of the QRDisplay worker thread, and an optional BLuE helper
 * broadcasts the session over Bluetooth while the activity is resumed.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.veldavik.mobile.blue.BLuEHelper;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.ValidationActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.utils.PTTicket;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;
import com.veldavik.mobile.pplibrary.transit.utils.TransitUtils;
import com.veldavik.mobile.pplibrary.transit.utils.zxing.QRCodeEncoder;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.StringTranslator;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransitSessionActivity extends PActivity {

	/**
	 * Running counters that number session titles separately for active and inactive sessions;
	 * both restart at 1 before each numbering pass in onCreate and setTitle.
	 */
	private int activeSessionNumber, inactiveSessionNumber;

	private static final String TAG = "Transit Session Activity";

	private ProgressDialog startTransitDialog;

	/**
	 * Label of the selected session, built by the numbering passes and applied to activityTitle in
	 * updateUISession.
	 */
	private String title = "";
	private TextView activityTitle;
	private LinearLayout useTicketContainer;
	private LinearLayout transferTicketContainer;

	private LinearLayout dateView;
	private LinearLayout transactionSummaryView;
	private LinearLayout buttonContainer;

	/**
	 * Flags read by the countdown timer: while paused, ticks skip all UI and QR work; once
	 * destroyed, the expiry alert is not shown.
	 */
	private boolean activityPaused = false;
	private boolean activityDestroyed = false;

	private final int MILLISECONDS_IN_SECOND = 1000;

	private TextView currentTimeHoursString;
	private TextView currentTimeMinutesString;
	private TextView currentTimeSecondsString;
	private TextView currentTimeAmPmString;
	private TextView currentDateString;
	private TextView durationTimerDaysString;
	private TextView durationTimerHoursString;
	private TextView durationTimerMinutesString;
	private TextView durationTimerSecondsString;
	private LinearLayout timerView;

	private LinearLayout timeSectionDayView;
	private LinearLayout timeSectionViewDayHourPadding;
	private LinearLayout timeSectionViewMinuteSecondPadding;
	private LinearLayout timeSectionSecondView;

	private CountDownTimer durationTimer;

	private TextView fareText;
	private TextView ticketsText;

	private LinearLayout ticketBoxesContainer;

	private Button btnViewSessionDetails;

	private PopupWindow sessionInfoPopup;

	/**
	 * Static, so one inflater reference is shared by all instances; it is reassigned from the
	 * application context before each use.
	 */
	private static LayoutInflater inflater = null;

	private FrameLayout popupOverlay = null;
	private LinearLayout expirationView;
	private TextView processText;

	/**
	 * False when the session failed the install security check or the user declined the transfer;
	 * updateUISession then shows the transfer container instead of the timer and QR views.
	 */
	private boolean validTicket = true;
	/**
	 * Limits the rate prompt to one showing per activity instance, even though updateUISession can
	 * run many times.
	 */
	private boolean ratePromptShown = false;

	//QR Code variables:
	private LinearLayout viewQR;
	private View QRPopupView;
	private PopupWindow viewQRPopup;
	private ImageView qrImageView;
	private int qrSize;
	private QRDisplay qrDisplay;
	private static final Handler handler = new Handler();
	/**
	 * Runs on the handler's thread after each encode. It suspends the generator first, so the
	 * generator's next pass waits until the timer's next onTick calls resume, and then it shows
	 * the newest bitmap. This paces QR regeneration to roughly one code per timer tick.
	 */
	private final Runnable changeQrRunnable = new Runnable() {
		@Override
		public void run() {
			qrDisplay.suspend();
			Bitmap bitmap = qrDisplay.getBitmap();
			qrImageView.setImageBitmap(bitmap);
		}
	};

	//BlueTooth variables:
	private BLuEHelper blueHelper;
	/**
	 * Only the Bluetooth enable code gets special handling in onActivityResult; results under this
	 * code go to the base class.
	 */
	private static final int VALIDATION_REQUEST_CODE = 1;
	private static final int ENABLE_BLUETOOTH_REQUEST_CODE = 2;
	private boolean blueEnabled = false;
	private static final boolean BLUE_POWER_DEBUG = false;
	private static final int BLUE_SENSITIVITY_DIFF = 90; // Offset between seek bar progress and RSSI threshold
	/**
	 * Passed unchanged to the BLuEHelper constructor.
	 */
	private static final int SCAN_AGAIN_INTERVAL = 2000;
	private final SeekBar.OnSeekBarChangeListener blueSensitivityListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags retune the helper, so the programmatic setProgress in
			// initBlueSensitivity does not reach setRssiThreshold. Example: progress 20 maps to 20
			// - 90 = -70.
			if (fromUser) {
				int sensitivity = progress - BLUE_SENSITIVITY_DIFF;
				blueSensitivityValue.setText("" + sensitivity);
				blueHelper.setRssiThreshold(sensitivity);
				// Pausing and then resuming restarts the helper so scanning uses the new
				// threshold; both calls do nothing unless BLuE is enabled and initialised.
				blueHelperPause();
				blueHelperResume();
			}
		}
	};
	private TextView blueSensitivityValue;

	private PTTicket selectedTicket;
	private PTransitSession selectedRiderSession;

	/**
	 * Milliseconds until the session's end by server time; it keeps its last value when a
	 * server-time reply is not a 200.
	 */
	private Long remainingTime = Long.parseLong("0");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transit_session);
		setupUI(findViewById(R.id.parent));

		// Must run before anything below: it creates startTransitDialog, which startTransit shows
		// at once, and resolves activityTitle, which is set when a session matches.
		initComponents();

		PLog.i("session activity started");
		ArrayList<PTransitSession> sessions = Session.getTransitSessions();

		// Two entry modes: an extra naming a purchase id selects that stored session, while no
		// extras plus a pending start request starts a new ride on the server. With extras but no
		// matching session, nothing is selected here.
		Bundle bundle = getIntent().getExtras();
		activeSessionNumber = 1;
		inactiveSessionNumber = 1;
		if (bundle != null) {
			if (bundle.containsKey("ticketspurchase_id") && (sessions != null && sessions.size() > 0)) {
				for (PTransitSession sessionItem : sessions) {
					// Numbering runs over the list in order and stops at the match, so title ends
					// as the matched session's label. Example: the second session with a start
					// time gets the active label followed by 2.
					if (sessionItem.getStartTimeInUTC() != null && !"".equals(sessionItem.getStartTimeInUTC())) {
						title = Strings.get(R.string.transit_sm_active_session) + " " + (activeSessionNumber++);
					} else {
						title = Strings.get(R.string.transit_sm_inactive_session) + " " + (inactiveSessionNumber++);
					}

					if (sessionItem.getTicketsPurchaseId().equals(bundle.getString("ticketspurchase_id"))) {
						selectedRiderSession = sessionItem;
						// Only the first ticket is kept as selectedTicket; its total fee is the
						// one the summary shows.
						selectedTicket = selectedRiderSession.getTickets().get(0);
						activityTitle.setText(title);
						break;
					}
				}
			}
		} else if (Session.isStartParking()) {
			startTransit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		PLog.i("session activity started");
	}

	@Override
	public void onStop() {
		super.onStop();
		PLog.i("session activity stopped");
	}

	@Override
	public void onResume() {
		super.onResume();
		PLog.i("**** session activity resumed updating UI ***");
		activityPaused = false;
		// While a start is pending, the UI is drawn later, after the server replies, through
		// parseResponse and the session reload.
		if (!Session.isStartParking()) {
			updateUI();
		}
		// Bluetooth work is tied to the resumed state; onPause stops it again.
		blueHelperResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes a progress dialog left over a paused activity; any request already sent keeps
		// running on its own thread.
		if(startTransitDialog != null) {
			dismissStartTransitDialog();
		}
		blueHelperPause();
		// The countdown keeps running while paused, but its ticks stop touching views until
		// onResume clears this flag.
		activityPaused = true;
		PLog.i("session activity paused");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activityDestroyed = true;
		// Stops timer callbacks and lets the QR thread leave its loop, so neither keeps running
		// after the activity is gone.
		if (durationTimer != null) durationTimer.cancel();
		if (qrDisplay != null) qrDisplay.stop();
		PLog.i("session activity destroyed");
	}

	@Override
	public void navigateBack() {
		PLog.i(TAG, "* Session activity is finished by this function call. NavigateBack *");
		finish();
	}

	@Override
	public void setDialogsToNull(){
		startTransitDialog = null;
		refreshTransitDialog = null;
	}
	private ProgressDialog refreshTransitDialog;

		/* BLuE methods */

	/**
	 * Get the setting from the operator settings that shows whether we should
	 * use the BLuE for bluetooth sessions.
	 */
	private void getBlueEnabledOperatorSetting() {
		// blueEnabled starts false and is only raised here, so a disabled setting leaves BLuE off
		// for the whole activity.
		if (MobileApp.getOperatorSettings().isBluetoothSessionEnabled()) {
			blueEnabled = true;
		}

		PLog.i(TAG, "Bluetooth session enabled: " + blueEnabled);
	}

	private void initBlue() {
		// Setup a handler that shows BLuE status messages
		// in the process text.
		Handler phoneHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String statusMessage = (String) msg.obj;
				processText.setText(statusMessage);
				PLog.i(TAG, statusMessage);
			}
		};

		StringTranslator stringTranslator = new StringTranslator();

		blueHelper = new BLuEHelper(this, phoneHandler, stringTranslator, SCAN_AGAIN_INTERVAL);

		// Keep screen on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void blueHelperResume() {
		PLog.i(TAG, "onResume");

		if (blueEnabled && blueHelper != null) {
			// When Bluetooth is off, the system enable prompt is shown instead of starting the
			// background handler; a cancel there clears blueEnabled in onActivityResult.
			if (!blueHelper.isBluetoothEnabled()) {
				// Bluetooth is not enabled, so ask the user to enable it.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST_CODE);
			} else {
				// Start the BLuE background handler
				blueHelper.startBackgroundHandler();
			}
			// Runs in both branches, so the session data is set and a ticket scan is requested
			// even while the enable prompt is still open.
			startBLuEScanning();
		} else {
			PLog.i(TAG, "BLuE not enabled, so nothing to do");
		}
	}

	private void blueHelperPause() {
		if (blueEnabled && blueHelper != null) {
			blueHelper.stopEverything();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This request code is used only by the Bluetooth enable request. A cancel turns BLuE
		// off for the rest of this activity.
		if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			// The user chose not to enable Bluetooth,
			// so stop using the BLuE.
			blueEnabled = false;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void startTransit() {
		PLog.i("call to startParking()");
		hideComponents();
		// Relies on initComponents having created startTransitDialog.
		startTransitDialog.show();

		// The network call blocks, so it runs off the UI thread; parseResponse then runs on this
		// worker thread too.
		new Thread(() -> {
			// The request body is concatenated by hand: getJsonFares supplies a complete key and
			// value fragment, and payment options and phone details are inserted as raw JSON
			// values without quotes.
			String jsonString = "{\"parkerId\" : \"" + AppData.getString("PARKER_ID") + "\",";
			jsonString += "\"appType\" : \"app\",";
			jsonString += Session.getJsonFares() + ",";
			// Flags are sent as the strings "1" or "0".
			jsonString += "\"delaySession\" : \"" + (Session.isDelaySession() ? "1" : "0") + "\", ";
			jsonString += "\"multiTicket\" : \"" + (Session.getFare().isMultiTicket() ? "1" : "0") + "\", ";
			jsonString += "\"paymentoptions\" : " + Session.getPaymentOptions() + ", ";
			jsonString += "\"phonedetailjson\" : " + ViewUtils.getPhoneDetails();
			jsonString += "}";

			HashMap<String, String> params = new HashMap<>();
			params.put("jsonParams", jsonString);
			PResponse response = PRestService.callApiFunction("startriding", params);
			parseResponse(response);
		}).start();
	}

	private void parseResponse(PResponse response) {
		// A null body means there is no usable reply, so only the generic API error dialog is
		// shown.
		JSONObject jsonObject = response.response;

		if(jsonObject == null){
			//show alert for a fatal error
			ViewUtils.showAPIErrorDialog();
		} else {

			try {
				// equals(200) matches only an Integer status; a status sent as the string "200"
				// takes the error branch.
				if (jsonObject.get("status").equals(200)) {
					Session.setStartParking(false);
					// The ride counter feeds the rate prompt in updateUISession. On the new-ride
					// path nothing is selected yet, so the reload picks the last session; after
					// activating a delayed session, the same purchase id is looked up again.
					AppData.setInt("NUMBER_OF_TIMES_RIDED", AppData.getInt("NUMBER_OF_TIMES_RIDED") + 1);
					loadCurrentTransitSession();
					showComponents();
				} else {
					dismissStartTransitDialog();
					int errorcode;

					PLog.i("error code received: " + Integer.parseInt(jsonObject.get("errorcode").toString()));

					// The cast needs an Integer errorcode; any other type throws and ends in the
					// catch below with the generic alert.
					errorcode = (int) jsonObject.get("errorcode");
					// Codes 100, 104 and 851 give the authorization alert and 101 gives the
					// no-card alert, all leading to the card update screen; any other code leads
					// back to the method screen.
					switch (errorcode) {
						case 100:
							PLog.i("Error code transaction error: " + errorcode);
							ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.csa_sp_auth_error_title),Strings.get(R.string.csa_sp_auth_error), false, () -> openPaymentActivity());
							break;
						case 101:
							PLog.i("Error code no payment card: " + errorcode);
							ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.csa_no_card_error_title),Strings.get(R.string.csa_sp_card_error), false, () -> openPaymentActivity());
							break;
						case 104:
							PLog.i("Error code transaction error: " + errorcode);
							ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), false, () -> openPaymentActivity());
							break;
						case 851:
							PLog.i("Error code transaction error: " + errorcode);
							ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.csa_sp_auth_error_title),Strings.get(R.string.csa_sp_auth_error), false, () -> openPaymentActivity());
							break;
						default:
							PLog.i("Error code default: " + errorcode);
							ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), false, () -> openMethodActivity());
							break;
					}
					PLog.i("Error code processed: " + errorcode);
				}
			} catch (Exception e) {
				// Any JSON or cast failure ends in the generic alert, whose action closes this
				// screen and opens MethodActivity.
				if (PLog.debug) {
					e.printStackTrace();
				}
				ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), false, () -> openMethodActivity());
			}
		}
	}

	final void openMethodActivity() {
		// Finishing here removes this screen from the back stack.
		Intent intent = new Intent(TransitSessionActivity.this, MethodActivity.class);
		startActivity(intent);
		finish();
	}

	final void openPaymentActivity() {
		Intent intent = new Intent(TransitSessionActivity.this, CardUpdateActivity.class);
		// Request code 0 reaches onActivityResult and is passed on to the base class, and this
		// screen stays open.
		intent.putExtra("missingCardOnFile", true);
		startActivityForResult(intent, 0);
	}

	private void initComponents() {
		// Must come first, since blueEnabled stays false until the operator setting is read.
		getBlueEnabledOperatorSetting();
		if ( blueEnabled ) {
			initBlue();
		}

		setMenuEnabled(true);

		fareText = findViewById(R.id.fareText);
		ticketsText = findViewById(R.id.ticketsText);

		dateView = findViewById(R.id.dateView);

		currentTimeHoursString = findViewById(R.id.currentTimeHours);
		currentTimeMinutesString = findViewById(R.id.currentTimeMinutes);
		currentTimeSecondsString = findViewById(R.id.currentTimeSeconds);
		currentTimeAmPmString = findViewById(R.id.currentTimeAmPm);
		currentDateString = findViewById(R.id.date);

		durationTimerDaysString = findViewById(R.id.durationTimerDays);
		durationTimerHoursString = findViewById(R.id.durationTimerHours);
		durationTimerMinutesString = findViewById(R.id.durationTimerMinutes);
		durationTimerSecondsString = findViewById(R.id.durationTimerSeconds);

		timerView = findViewById(R.id.timerView);
		timeSectionDayView = findViewById(R.id.timeSectionDayView);
		timeSectionViewDayHourPadding = findViewById(R.id.timeSectionViewDayHourPadding);
		timeSectionViewMinuteSecondPadding = findViewById(R.id.timeSectionViewMinuteSecondPadding);
		timeSectionSecondView = findViewById(R.id.timeSectionSecondView);

		ticketBoxesContainer = findViewById(R.id.ticketBoxes);

		// Both dialogs are created once and reused; startDelayedSession changes the start dialog's
		// message before showing it.
		startTransitDialog = ViewUtils.createProgressDialog(this, Strings.get("transit_start_session"));
		refreshTransitDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.sw_refresh_parking_dialog));

		activityTitle = findViewById(R.id.viewHeader);

		useTicketContainer = findViewById(R.id.useTicketContainer);
		useTicketContainer.setVisibility(View.GONE);

		transferTicketContainer = findViewById(R.id.transferTicketContainer);
		transferTicketContainer.setVisibility(View.GONE);

		expirationView = findViewById(R.id.expirationView);

		transactionSummaryView = findViewById(R.id.transactionSummaryView);
		buttonContainer = findViewById(R.id.buttonContainer);
		btnViewSessionDetails = findViewById(R.id.btnViewSessionDetails);

		viewQR = findViewById(R.id.qrCodeContainer);

		// The validate button stays hidden unless the operator enables validation.
		if (MobileApp.getOperatorSettings().isValidationEnabled()) {
			View btnValidateSession = findViewById(R.id.btnValidateSession);
			btnValidateSession.setVisibility(View.VISIBLE);
		}

		popupOverlay = findViewById(R.id.popupOverlay);

		// Every session panel starts hidden; updateUISession later reveals the set that matches
		// the session's state.
		dateView.setVisibility(LinearLayout.GONE);
		timerView.setVisibility(LinearLayout.GONE);
		expirationView.setVisibility(LinearLayout.GONE);
		buttonContainer.setVisibility(LinearLayout.GONE);
		useTicketContainer.setVisibility(LinearLayout.GONE);
		transactionSummaryView.setVisibility(LinearLayout.GONE);
		transferTicketContainer.setVisibility(LinearLayout.GONE);

		processText = findViewById(R.id.processText);
		processText.setVisibility(View.GONE);

		// Registers the sensitivity listener; the control's container stays hidden while
		// BLUE_POWER_DEBUG is false.
		initBlueSensitivity();
	}

	private void setQrSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		int padding = 40;        //padding in pixels between QR code and edge of display

		try {
			// Older platforms lack Display.getSize and throw NoSuchMethodError, which falls back
			// to the older width and height getters.
			display.getSize(size);
		} catch (NoSuchMethodError e) {
			// Can't find getSize, so use the old methods
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		// The QR square fits the shorter side. Example: a 1080 by 1920 display gives 1080 - 40 =
		// 1040 pixels.
		int smallestDimension = Math.min(size.x, size.y);
		qrSize = smallestDimension - padding;
	}

	private void updateUI() {
		PLog.i("Inside updateUI()");

		// The install check applies only when the operator enables it and a session is selected;
		// otherwise the session is drawn as is.
		if (selectedRiderSession != null && MobileApp.getOperatorSettings().isTransitSecurityAppUuidEnabled()) {
			if (!TransitUtils.checkSessionSecurity(selectedRiderSession)) {
				// Marked invalid before asking, so declining leaves it invalid, and accepting
				// makes it valid again only after a 200 reply.
				validTicket = false;
				showTransferConfirmation();
			} else {
				updateUISession();
			}
		} else {
			updateUISession();
		}
	}

	private void showTransferConfirmation() {
		PDialog pDialog = new PDialog(
				TransitSessionActivity.this,
				Strings.get(R.string.transit_session_security_update_title),
				Strings.get(R.string.transit_session_security_update_message),
				() -> new Thread(() -> {
					HashMap<String, String> params = new HashMap<>();
					params.put("tickets_purchase_ptticket_id", selectedRiderSession.getTicketsPurchaseId());
					PResponse response = PRestService.callApiFunction("updatecurrentsessionstolastappinstall", params);
					parseUpdateSessionToLastAppInstallId(response);
				}).start(),
				() -> {
					validTicket = false;
					updateUISession();
				});

		pDialog.setPositiveButtonText(Strings.get(R.string.tw_accept_title));
		pDialog.setNegativeButtonText(Strings.get(R.string.tw_decline_title));

		pDialog.show();
	}

	private void parseUpdateSessionToLastAppInstallId(PResponse response) {
		PLog.i("-------Parse Update Session Response----------");
		dismissStartTransitDialog();
		dismissRefreshTransitDialog();

		try {
			JSONObject jsonObject = response.response;
			// A missing body or status shows the API error with finish as the dialog's action.
			if(jsonObject == null || !jsonObject.has("status")){
				ViewUtils.showAPIErrorDialog(TransitSessionActivity.this, () -> finish());
			} else {
				// optString turns a numeric status into text, so both 200 and "200" match here.
				// Error codes 1005 and 1006 get their own alerts; any other code shows nothing and
				// leaves the screen as it was.
				if (jsonObject.optString("status").equals(Integer.toString(200))) {
					validTicket = true;
					updateUISession();
				} else if (jsonObject.optString("errorcode", "").equals(Integer.toString(1005)))
					ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.transit_tda_transfer_error_title), Strings.get(R.string.transit_tda_transfer_error_another_login));
				else if (jsonObject.optString("errorcode", "").equals(Integer.toString(1006)))
					ViewUtils.alert(TransitSessionActivity.this, Strings.get(R.string.transit_tda_transfer_error_title), Strings.get(R.string.transit_tda_transfer_error_not_allowed));
			}
		} catch (Exception e) {
			if (PLog.debug) {
				e.printStackTrace();
			}
			ViewUtils.showAPIErrorDialog(TransitSessionActivity.this, () -> finish());
		}
	}

	@SuppressLint("InflateParams")
	private void updateUISession() {
		// Posted to the UI thread because some callers are worker threads. Everything inside is
		// guarded: any exception, such as a null selectedRiderSession or a color string that does
		// not parse, is logged and the rest of the update is skipped.
		runOnUiThread(() -> {
			try{
			popupOverlay.setVisibility(View.GONE);

			PLog.i("selected TicketsPurchaseId " + (selectedRiderSession == null ? "null" : "" + selectedRiderSession.getTicketsPurchaseId()));

			PLog.i("start time = " + selectedRiderSession.getStartTimeInUTC());

			// No start time means the session has not been activated yet.
			boolean inactive = selectedRiderSession.getStartTimeInUTC() == null || "".equals(selectedRiderSession.getStartTimeInUTC());

			activityTitle.setText(title);



			// Only active sessions get a countdown, and the server clock rather than the phone
			// clock sets the remaining time, through startTimer.
			if (!inactive) {
				PRestService.getServerTime(
					object -> startTimer(object),
					status -> ViewUtils.showAPIErrorDialog());
			}

			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The summary block is filled only when confirmation items exist.
			if (selectedRiderSession != null && selectedRiderSession.getConfirmationItems().size() > 0) {
				String endTime = selectedRiderSession.getEndTime();
				// endTime must use the yyyy-MM-dd HH:mm:ss form and is shown as month name, day,
				// year, a bar and a 12-hour time. If parsing fails, date stays null, format
				// throws, and the outer catch ends the whole update.
				if (!endTime.isEmpty()) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = null;
					try {
						date = sdf.parse(endTime);
					} catch (Exception e) {
						e.printStackTrace();
					}

					SimpleDateFormat weekdays = new SimpleDateFormat("MMMM d, yyyy | hh:mm a");
					String formatted = weekdays.format(date);
					PLog.i("5" + formatted);
					TextView expirationText = findViewById(R.id.expirationText);
					expirationText.setText(formatted);
					PLog.i("6");
				}

				TextView transactionNumberValue = findViewById(R.id.transactionNumber);
				transactionNumberValue.setText(selectedRiderSession.getTicketsPurchaseId());

				// The fee is stored as a string of cents, so it must parse as an int.
				String totalFare = ViewUtils.getDollarsFromCents(Integer.parseInt(selectedTicket.getTotalFeeInCents()));

				TextView transactionFareValue = findViewById(R.id.transactionFare);
				transactionFareValue.setText(totalFare);
			}

			// Cleared first so repeated updates do not stack duplicate boxes.
			ticketBoxesContainer.removeAllViews();

			for(PTTicket ticket: selectedRiderSession.getTickets())
			{
				LinearLayout tickBox = (LinearLayout) inflater.inflate(R.layout.ticket_box, null);

				TextView farebox = tickBox.findViewById(R.id.farebox);

				// The cast requires the farebox background in ticket_box to be a GradientDrawable;
				// its fill color is set per ticket.
				GradientDrawable fareboxBackground = (GradientDrawable) farebox.getBackground();
				int bgColor = Color.parseColor(ticket.getBackgroundHexColor());
				fareboxBackground.setColor(bgColor);

				// Count and abbreviation are joined with no separator.
				farebox.setText(ticket.getNumberOfTickets() + ticket.getAbbreviation());

				int textColor = Color.parseColor(ticket.getTextHexColor());
				farebox.setTextColor(textColor);

				ticketBoxesContainer.addView(tickBox);
			}
			String fareName = "";
			String ticketsText = "";

			if (selectedRiderSession != null) {
				fareName = selectedRiderSession.getFareName();
                for (PTTicket ticket: selectedRiderSession.getTickets()) {
                    ticketsText += (ticket.getNumberOfTickets() + "x " + ticket.getName() + ", ");
                }
            }

            // Drops the trailing separator. Example: tickets 2 Adult and 1 Child build "2x Adult,
            // 1x Child, ", which ends as "2x Adult, 1x Child". With no tickets the text stays
            // empty.
            if(ticketsText.length() > 2) {
                ticketsText = ticketsText.substring(0,ticketsText.length() - 2);
            }

			if (selectedRiderSession != null) {
				fareText.setText(fareName);
				// Qualified because the local ticketsText string hides the field of the same name.
				TransitSessionActivity.this.ticketsText.setText(ticketsText);
			}
			//Update visibilities

			if (inactive) {
				dateView.setVisibility(LinearLayout.GONE);
				timerView.setVisibility(LinearLayout.GONE);
				expirationView.setVisibility(LinearLayout.GONE);
				buttonContainer.setVisibility(LinearLayout.GONE);
				useTicketContainer.setVisibility(LinearLayout.VISIBLE);
				transactionSummaryView.setVisibility(LinearLayout.VISIBLE);
			} else {
				transactionSummaryView.setVisibility(LinearLayout.GONE);
				useTicketContainer.setVisibility(LinearLayout.GONE);

				if (!validTicket) {
					timerView.setVisibility(LinearLayout.GONE);
					dateView.setVisibility(LinearLayout.GONE);
					expirationView.setVisibility(LinearLayout.GONE);
					buttonContainer.setVisibility(LinearLayout.GONE);
					transferTicketContainer.setVisibility(LinearLayout.VISIBLE);
				} else {
					transferTicketContainer.setVisibility(LinearLayout.GONE);
					timerView.setVisibility(LinearLayout.VISIBLE);
					dateView.setVisibility(LinearLayout.VISIBLE);
					expirationView.setVisibility(LinearLayout.VISIBLE);
					buttonContainer.setVisibility(LinearLayout.VISIBLE);
					inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// A new QR view is inflated on each valid update, and qrImageView follows it,
					// so changeQrRunnable and onViewQRClick both use the latest one.
					QRPopupView = inflater.inflate(R.layout.view_qr, null);
					qrImageView = QRPopupView.findViewById(R.id.qrCode);
					// qrSize must be set before encodeQR, which passes it to a new QRDisplay.
					setQrSize();
					encodeQR();
					startBLuEScanning();
				}
			}

			//Ask the user to rate the app
			if (!ratePromptShown && !AppData.getBoolean("RATED_THE_APP")) {
				int ridesSinceInstall = AppData.getInt("NUMBER_OF_TIMES_RIDED");
				boolean remindMeLater = AppData.getBoolean("REMIND_ME_LATER");
				// Example: a ride count of 2 always prompts; 5, 10 or 15 prompt only if the user
				// chose remind later; 3 or 4 never prompt.
				if (ridesSinceInstall == 2 || ( ridesSinceInstall > 0 && ridesSinceInstall % 5 == 0 && remindMeLater ) ) {
					ratePromptShown = true;
					rateThisApp();
				}
			}

			showHelpOverlay();
			} catch(Exception e){
				PLog.i("Exception thrown in TransitSessionActivity: " +e.getMessage());
			}
			});
	}

	/* Start the scanning process of a parked ticket through the BLuE */
	private void startBLuEScanning() {
		// Needs BLuE on, initialised and a session chosen; it is called both on resume and from
		// updateUISession, so a session loaded after resume still gets broadcast.
		if (blueEnabled && blueHelper != null && selectedRiderSession != null) {
			// Send the ticket details to BLuE
			String data = selectedRiderSession.getSessionStringToSend("", true);
			blueHelper.setData(data);
			Toast.makeText(this, "session set for BLuE broadcast", Toast.LENGTH_SHORT).show();
			PLog.i(TAG, "   ---> session set for BLuE broadcast!");
			// Start scanning for a ticket
			blueHelper.startScanTicket();
			PLog.i(TAG, "   ---> BLuE scanning!");
		}
	}
	/* End BLuE methods */

	/* Start QR code methods */
	private void encodeQR() {
		// The comparison is by reference: a reload from parker status yields new session objects,
		// so the display is rebuilt even for the same purchase id.
		if(qrDisplay == null || qrDisplay.session != selectedRiderSession) {
			// The session and size are fixed per display. A different selectedRiderSession
			// replaces the display; a later qrSize change alone does not reach it.
			if (qrDisplay != null) qrDisplay.stop();
			qrDisplay = new QRDisplay(selectedRiderSession, qrSize, changeQrRunnable);
			qrDisplay.start();
		}
	}

	/* End QR code methods */

	private void rateThisApp() {
		// Three actions: rate opens the operator's store link and records RATED_THE_APP; declining
		// clears REMIND_ME_LATER; later sets it, which enables the every-fifth-ride prompt.
		ViewUtils.rateTheAppDialog(
				TransitSessionActivity.this,
				Strings.get(R.string.ratethisapp_title),
				Strings.get(R.string.ratethisapp_message),
				() -> {
					PLog.i("user rating the app");
					AppData.setBoolean("RATED_THE_APP", true);
					AppData.remove("REMIND_ME_LATER");
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL()));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				},
				() -> {
					PLog.i("user doesn't want to rate the app");
					AppData.remove("REMIND_ME_LATER");
				},
				() -> {
					PLog.i("user chose to remind later");
					AppData.setBoolean("REMIND_ME_LATER", true);
				});
	}

	private void loadCurrentTransitSession(){
		loadCurrentTransitSession(false);
	}

	/**
	 * Fetches parker status and refreshes the stored sessions; each callback closes both dialogs
	 * first, whichever one was showing. The second callback leaves for the method screen, and the
	 * third shows an API error with finish as its action.
	 */
	private void loadCurrentTransitSession(boolean showDialog) {
		PLog.i("---- Load current parking session----");
		if(showDialog) {
			refreshTransitDialog.show();
		}
		PRestService.getParkerStatus(
				object -> {
					dismissStartTransitDialog();
					dismissRefreshTransitDialog();
					try {
						// A parse failure ends in the API error dialog.
						loadParkingSession(object);
					} catch (JSONException e) {
						e.printStackTrace();
						ViewUtils.showAPIErrorDialog(() -> finish());
					}
				},
				object -> {
					dismissStartTransitDialog();
					dismissRefreshTransitDialog();
					openMethodActivity();
				},
				status -> {
					dismissStartTransitDialog();
					dismissRefreshTransitDialog();
					ViewUtils.showAPIErrorDialog(() -> finish());
				});
	}

	/**
	 * When no session is selected, the list must hold at least one session, since the fallback
	 * takes the last element.
	 */
	private void loadParkingSession(JSONObject responseItem) throws JSONException {
		JSONUtils.loadTransitSession(responseItem);

		PLog.i("loaded sessions successfully");

		runOnUiThread(() -> initMenuHelper());

		ArrayList<PTransitSession> sessions = Session.getTransitSessions();

		// A selected session is replaced by its fresh copy, matched by purchase id; without a
		// selection, as after a new start or after expiry, the last session in the list is taken.
		if (selectedRiderSession != null) {
			PLog.i("updating current session info from parkerstatus response");
			for (PTransitSession sessionItem : sessions) {
				if (sessionItem.getTicketsPurchaseId().equals(selectedRiderSession.getTicketsPurchaseId())) {
					selectedRiderSession = sessionItem;
					selectedTicket = selectedRiderSession.getTickets().get(0);
					break;
				}
			}
		} else {
			selectedRiderSession = sessions.get(sessions.size() - 1);
			selectedTicket = selectedRiderSession.getTickets().get(0);
		}

		// setTitle and updateUI both read selectedRiderSession, so they run after the selection
		// above.
		setTitle();

		updateUI();
	}

    private void setTitle() {
        ArrayList<PTransitSession> sessions = Session.getTransitSessions();

        activeSessionNumber = 1;
		inactiveSessionNumber = 1;

        // Same numbering as onCreate; the loop stops at the selected session, leaving its label in
        // title. Example: active, inactive, then the selected active session gives the active
        // label followed by 2.
        for (PTransitSession sessionItem : sessions) {
			if (sessionItem.getStartTimeInUTC() != null && !"".equals(sessionItem.getStartTimeInUTC())) {
                title = Strings.get(R.string.transit_sm_active_session) + " " + (activeSessionNumber++);
            } else {
                title = Strings.get(R.string.transit_sm_inactive_session) + " " + (inactiveSessionNumber++);
            }

            if (sessionItem.getTicketsPurchaseId().equals(selectedRiderSession.getTicketsPurchaseId())) {
                selectedRiderSession = sessionItem;
                break;
            }
        }
    }

	public void onRefreshSession(View view) {
		loadCurrentTransitSession(true);
	}

	final void startTimer(JSONObject response) {
		// Only a 200 reply updates remainingTime, as end time minus server time. Example: end
		// 10:30:00 and server 10:00:00 give 1,800,000 ms.
		if (response.has("status")
				&& response.optString("status") .equals(Integer.toString(200))) {
			Date date = ViewUtils.getDateFromMysqlDateTime(selectedRiderSession.getEndTimeInUTC());
			Date currentDate = ViewUtils.getDateFromMysqlDateTime(response.optString("servertime"));
			String time = String.valueOf(date.getTime() - currentDate.getTime());
			remainingTime = Long.parseLong(time);
		}

		runOnUiThread(() -> {
			// A zero or negative remainder starts a zero-length timer, so onFinish shows the
			// expiry alert almost at once.
			if (remainingTime > 0) {
				initTimer(remainingTime, MILLISECONDS_IN_SECOND);
			} else {
				initTimer(0, MILLISECONDS_IN_SECOND);
			}
		});
	}

	private void initTimer(long milliseconds, int interval) {
		PLog.i("duration timer value in ms= " + milliseconds);
		// Any earlier timer is cancelled so two timers never update the same views.
		if(durationTimer != null)
			durationTimer.cancel();

		durationTimer = new CountDownTimer(milliseconds, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				// While paused nothing is drawn and the QR thread stays suspended; both pick up on
				// the first tick after onResume.
				if(!activityPaused) {
					updateCurrentTime();
					updateDuration(millisUntilFinished);
					if (qrDisplay != null) qrDisplay.resume();
				}
			}

			@Override
			public void onFinish() {
				// The alert's action clears the selection so the reload takes the last session
				// from the fresh list.
				if(!activityDestroyed) {
					ViewUtils.alert(TransitSessionActivity.this,
							Strings.get(R.string.sw_expired_session_message_title),
							Strings.get(R.string.sw_expired_session_message, Strings.get(R.string.company_name)), true,
							() -> {
								selectedRiderSession = null;
								loadCurrentTransitSession(true);
							});
				}
			}
		};
		durationTimer.start();
	}

	private void updateDuration(long milliseconds) {
		// Example: 90,061,000 ms gives 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute and 90061 %
		// 60 = 1 second, shown as 01 01 01 01.
		int seconds = (int) (milliseconds / 1000) % 60;
		int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
		int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
		int days = (int) (milliseconds / 86400000);

		// Pads to two digits; a day count of 100 or more shows all its digits.
		String secondsString = seconds >= 10 ? "" + seconds : "0" + seconds;
		String minutesString = minutes >= 10 ? "" + minutes : "0" + minutes;
		String hoursString = hours >= 10 ? "" + hours : "0" + hours;
		String daysString = days >= 10 ? "" + days : "0" + days;

		durationTimerDaysString.setText(daysString);
		durationTimerHoursString.setText(hoursString);
		durationTimerMinutesString.setText(minutesString);
		durationTimerSecondsString.setText(secondsString);

		durationcountdownFlipDaysOrSeconds(milliseconds);
	}

	/*switch and display override for days and seconds based on remaining days*/
	private void durationcountdownFlipDaysOrSeconds(long milliSeconds) {
		// At one day or more the day field replaces the seconds field. Example: 90,061,000 ms
		// shows days, while 3,600,000 ms shows seconds.
		int days = (int) (milliSeconds / 86400000);

		if (days >= 1) {
			timeSectionDayView.setVisibility(View.VISIBLE);
			timeSectionViewDayHourPadding.setVisibility(View.VISIBLE);
			timeSectionViewMinuteSecondPadding.setVisibility(View.GONE);
			timeSectionSecondView.setVisibility(View.GONE);
		} else {
			timeSectionDayView.setVisibility(View.GONE);
			timeSectionViewDayHourPadding.setVisibility(View.GONE);
			timeSectionViewMinuteSecondPadding.setVisibility(View.VISIBLE);
			timeSectionSecondView.setVisibility(View.VISIBLE);
		}
	}

	private void updateCurrentTime() {
		long localDate = System.currentTimeMillis();

		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(localDate);

		// Splitting on spaces relies on seven space-free fields: month name, day, year, hour,
		// minute, second and the AM/PM marker at indices 0 to 6.
		String[] time = new SimpleDateFormat("MMMM dd yyyy hh mm ss a").format(mCalendar.getTime()).split(" ");
		currentTimeHoursString.setText(time[3]);
		currentTimeMinutesString.setText(time[4]);
		currentTimeSecondsString.setText(time[5]);
		currentTimeAmPmString.setText(time[6]);

		// Month, day and year fill the placeholders of the transit_current_date string.
		String date = Strings.get(R.string.transit_current_date, time[0], time[1], time[2]);

		currentDateString.setText(date);
	}

	private void dismissStartTransitDialog() {
		// Any exception from dismiss is swallowed, so every callback path can call this without
		// checking state first.
		try {
			if (startTransitDialog != null && startTransitDialog.isShowing()) {
				startTransitDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private void dismissRefreshTransitDialog() {
		try {
			if (refreshTransitDialog != null && refreshTransitDialog.isShowing()) {
				refreshTransitDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}


	public void onUseTicketButtonClick(View view) {
		showConfirmationMessage();
	}

	public void onTransferTicketButtonClick(View view) {
		showTransferConfirmation();
	}

	private void showConfirmationMessage() {
		// Skips the dialog when the activity is finishing; the negative button has no action.
		if(!isFinishing()){
			PDialog pDialog = new PDialog(this,
					Strings.get(R.string.transit_sta_use_ticket_confirmation_title),
					Strings.get(R.string.transit_sta_use_ticket_confirmation_message),
					() -> startDelayedSession(),
					null);

			pDialog.setPositiveButtonText(Strings.get(R.string.yes));
			pDialog.setNegativeButtonText(Strings.get(R.string.no));

			pDialog.show();
		}
	}

	final void startDelayedSession() {
		hideComponents();

		// The shared start dialog is reused with a new message, and hideComponents runs first, as
		// in startTransit.
		startTransitDialog.setMessage("Activating session...");
		startTransitDialog.show();

		new Thread(() -> {
			// Activates the selected inactive session by its purchase and fare ids; the reply goes
			// through the same parseResponse as a new ride.
			String jsonString = "{\"tickets\" : {\"ticketspurchase_id\" : \"" + selectedRiderSession.getTicketsPurchaseId() + "\", \"fare_id\" : \"" + selectedRiderSession.getFareId() + "\"},";
			jsonString += "\"phonedetailjson\" : " + ViewUtils.getPhoneDetails();
			jsonString += "}";

			HashMap<String, String> params = new HashMap<>();
			params.put("jsonParams", jsonString);
			PResponse response = PRestService.callApiFunction("startdelayedriding", params);
			parseResponse(response);
		}).start();
	}

	@SuppressLint("InflateParams")
	public void onViewSessionDetailsClick(View view) {
		popupOverlay.setVisibility(View.VISIBLE);
		popupOverlay.bringToFront();

		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.transit_session_info, null);

		// A new popup and detail list are built on each click; the close button dismisses the
		// popup and hides the overlay.
		sessionInfoPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout sessionDetails = (LinearLayout) popupView.findViewById(R.id.sessionDetails);
		Button closeButton = (Button) popupView.findViewById(R.id.btnSessionInfoClose);

		closeButton.setOnClickListener(v -> {
			sessionInfoPopup.dismiss();
			popupOverlay.setVisibility(View.GONE);
		});

		Typeface boldFont = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
		Typeface normalFont = ViewUtils.getDefaultTypeFace(getApplicationContext());

		PLog.i("********* confirmation items = " + selectedRiderSession.getConfirmationItems().toString());
		for (PConfirmationItem confirmationItem : selectedRiderSession.getConfirmationItems()) {
			View confirmationItemView = inflater.inflate(R.layout.transit_session_detail_item, null);
			TextView idView = (TextView) confirmationItemView.findViewById(R.id.label);
			idView.setTypeface(boldFont);
			TextView messageView = (TextView) confirmationItemView.findViewById(R.id.value);
			messageView.setTypeface(normalFont);
			idView.setText(confirmationItem.getLabel());
			messageView.setText(confirmationItem.getValue());
			sessionDetails.addView(confirmationItemView);
		}

		sessionInfoPopup.showAtLocation(btnViewSessionDetails, Gravity.CENTER, 0, 0);
		sessionInfoPopup.showAsDropDown(btnViewSessionDetails);
	}

	public void onPopupOverlayClicked(View view) {
	}

	public void onValidateSessionClick(View view ) {
		Intent intent = new Intent(TransitSessionActivity.this, ValidationActivity.class);
		// The purchase id must be numeric, since it is sent as an int extra; the result returns
		// under VALIDATION_REQUEST_CODE, which onActivityResult passes to the base class.
		intent.putExtra("parkerentryid", Integer.parseInt(selectedRiderSession.getTicketsPurchaseId()));
		startActivityForResult( intent, VALIDATION_REQUEST_CODE );
	}

	/* Start QR code methods */
	public void onViewQRClick(View view) {
		// Relies on QRPopupView from the valid-active branch of updateUISession; tapping the QR
		// view dismisses the popup and hides the overlay.
		popupOverlay.setVisibility(View.VISIBLE);
		popupOverlay.bringToFront();

		viewQRPopup = new PopupWindow(QRPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		QRPopupView.setOnClickListener(v -> {
			viewQRPopup.dismiss();
			popupOverlay.setVisibility(View.GONE);
		});

		viewQRPopup.showAtLocation(viewQR, Gravity.CENTER, 0, 0);
		viewQRPopup.showAsDropDown(viewQR);
	}

	/**
	 * Worker that regenerates one session's QR bitmap at a fixed size. The callback suspends it
	 * after each post and the timer's onTick resumes it, so new codes follow the timer ticks; stop
	 * ends the loop.
	 */
	private class QRDisplay implements Runnable {
		private QRCodeEncoder qrCodeEncoder;
		private Bitmap bitmap;
		private boolean suspended = false;
		private boolean stop = false;
		private final PTransitSession session;
		private final int qrCodeDimension;
		public Thread t;
		private final Runnable qrCallback;

		QRDisplay(PTransitSession session, int qrCodeDimension, Runnable qrCallback) {
			this.session = session;
			this.qrCodeDimension = qrCodeDimension;
			this.qrCallback = qrCallback;
		}

		/**
		 * Builds one bitmap, posts qrCallback to the handler's looper so the ImageView is set off
		 * this thread, then loops. stop is checked at the top of each pass and while waiting.
		 */
		public void run() {
			while(!stop) {
				try {
					synchronized (this) {
						while(suspended && !stop) {
							wait();
						}
					}

					// The data is fetched again on every pass rather than cached.
					String data = TransitUtils.getQrData(session, MobileApp.getOperatorSettings().isTransitQrAuthenticationEnabled());

					// The encoder is created once with the fixed dimension and reused on later
					// passes.
					if (qrCodeEncoder == null) {
						qrCodeEncoder = new QRCodeEncoder("TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimension);
					}

					qrCodeEncoder.setData(data);
					bitmap = qrCodeEncoder.encodeAsBitmap();
				} catch (WriterException | InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(qrCallback);
			}
		}

		/**
		 * Only raises the flag; run reads it under the lock on its next pass.
		 */
		public void suspend() {
			suspended = true;
		}

		public void start() {
			PLog.i("inside start()");
			// Prevents a second thread from starting for the same display.
			if(t == null) {
				t = new Thread(this);
				t.start();
			}
		}

		public void stop() {
			PLog.i("inside stop()");
			synchronized (this) {
				stop = true;
				// notify wakes run if it is waiting, so the loop exits without needing another
				// resume.
				notify();
			}
		}

		void resume() {
			synchronized (this) {
				suspended = false;
				notify();
			}
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	/* End QR code methods */

	private void initBlueSensitivity() {
		SeekBar blueSensitivityControl = findViewById(R.id.blueSensitivity);
		// Default RSSI threshold of -70
		int progress = BLUE_SENSITIVITY_DIFF - 70;
		// Progress 90 - 70 = 20; the listener maps it back as 20 - 90 = -70, matching the label
		// set below.
		blueSensitivityControl.setProgress(progress);
		blueSensitivityControl.setOnSeekBarChangeListener(blueSensitivityListener);

		LinearLayout blueSensitivityContanier = findViewById(R.id.blueSensitivityContanier);
		blueSensitivityValue = findViewById(R.id.blueSensitivityValue);
		blueSensitivityValue.setText("-70");
		blueSensitivityContanier.setVisibility(BLUE_POWER_DEBUG ? View.VISIBLE : View.GONE);
	}
}
