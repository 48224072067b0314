/*
 * Hosts a web-based citation payment portal alongside native forms that look up a violation by
 * citation number, plate and state, or vehicle identification number. Setup builds the portal base
 * address from the server mode, sets session cookies and loads it, while two worker threads fetch
 * the label strings and the state list and pass the responses to the UI thread. A successful
 * search loads a results address into the web view, swaps it in over the form, and the back key
 * resets to the form once history returns to the first page. Camera and document results are read,
 * Base64-encoded and pushed into the page through a script call, capped at 3 MB each.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PState;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.WebAppInterface;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.widget.PayCitationWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayCitationActivity extends PActivity implements PayCitationWebView.Listener
{
	/**
	 * Log tag for every PLog call in this activity.
	 */
	private static final String TAG = "PayCitationActivity";
	private static final int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Request code for the document chooser started by showDocumentPickerDialog; onActivityResult
	 * uses it to tell document picks from web view results.
	 */
	private static final int EXTERNAL_INPUT_FILE_REQUEST_CODE = 2;
	/**
	 * Keys looked up either in the server-supplied label JSON (initLabels) or through Strings.get
	 * and Strings.getRmcPayString for alert texts.
	 */
	private static final String SEARCH = "search", SEARCH_BY_LPN_PANEL_HEADER = "search_by_lpn_panel_header",
	SEARCH_BY_LPN_PANEL_LABEL = "search_by_lpn_panel_label",
	SEARCH_BY_LPN_PANEL_STATE_LABEL = "search_by_lpn_panel_state_label",
	SEARCH_BY_TICKET_PANEL_HEADER = "search_by_ticket_panel_header",
	SEARCH_BY_TICKET_PANEL_LABEL = "search_by_ticket_panel_label",
	SEARCH_BY_VIN_PANEL_HEADER = "search_by_vin_panel_header",
	SEARCH_BY_VIN_PANEL_LABEL = "search_by_vin_panel_label", NO_VIOLATION_ERROR_MESSAGE = "novioloation_errormsg",
	LPN_NO_VIOLATION_ERROR_MESSAGE = "lpn_novioloation_errormsg", VIN_NO_VIOLATION_ERROR_MESSAGE = "vin_noviolation_errormsg",
	TICKET_NO_VIOLATION_ERROR_MESSAGE = "ticket_noviolation_errormsg",
	CITPAY_INVALID_FORM_TITLE = "citpay_invalid_form_title", CITPAY_INVALID_FORM_MESSAGE = "citpay_invalid_form_message",
	SCB_HELP_LABEL = "scb_help_label";
	/**
	 * Public action string; the activity itself never reads it.
	 */
	public static final String CITATION_LOOKUP_ACTION = "com.veldavik.mobile.citation_lookup";

	/**
	 * Static, so the address chosen in initComponents is shared by all instances and read again by
	 * the search success path and the back-key reset.
	 */
	private static String BASE_URL = "";
	/**
	 * Last results address built by parseSearchViolationResponse; rebuilt from the base on each
	 * successful search.
	 */
	private String url;
	private EditText citationNumberText, lpnText, vinText;
	private PayCitationWebView webview;
	private ProgressDialog loadProgressDialog;
	private ScrollView scrollView;
	private Spinner stateSpinner;
	private ArrayAdapter<PState> adapter;
	/**
	 * Whitelabel id captured at setup and appended as operatorid to results addresses.
	 */
	private int operatorId;
	private PPTextView viewHeader;
	/**
	 * Absolute path of the temp file handed to the camera; must be set by showDocumentPickerDialog
	 * before onActivityResult and parseDocumentUpload read it back for a captured photo.
	 */
	private String mCameraPhotoPath;
	/**
	 * Timestamp in milliseconds set by onPageStarted and read by onPageFinished to log load
	 * duration.
	 */
	private long pageLoadTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_citation);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	/**
	 * Dismisses the shared loading dialog only when it is showing; any exception from the dialog
	 * is logged, so callers on every success and failure path can call this freely.
	 */
	private void dismissDialog()
	{
		try
		{
			if(loadProgressDialog != null && loadProgressDialog.isShowing())
			{
				loadProgressDialog.dismiss();
			}
		}
		catch(Exception ex)
		{
			PLog.e(TAG, ex.getMessage());
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume()
	{
		super.onResume();
		webview.onResume();
	}

	/**
	 * Pauses the web view before the activity pause, mirroring onResume, which resumes it after.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onPause()
	{
		webview.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		webview.onDestroy();
		super.onDestroy();
	}

	/**
	 * Wires the web view (listener, script bridge under the name "PPInApp", cleared cache), picks
	 * the base address, loads it with cookies, binds the form views and starts the label and state
	 * requests. The loading dialog is shown here and dismissed by whichever response handler
	 * succeeds or fails first.
	 */
	@SuppressLint("AddJavascriptInterface")
	private void initComponents()
	{
		operatorId = Whitelabel.getId();
		webview = (PayCitationWebView) findViewById(R.id.pay_citation_webview);
		webview.setListener(this, this);
		final WebAppInterface webViewInterface = new WebAppInterface(this);
		webview.addJavascriptInterface(webViewInterface, "PPInApp");
		webview.clearCache(true);

		// Modes 1 and 2 each use a fixed host, prefixed by the whitelabel subdomain when it is not
		// empty; mode 3 uses a host stored under VIRTUAL_BOX_URL, falling back to the string
		// resource. Any other mode leaves BASE_URL at its previous value.
		switch(PRestService.SERVER_MODE)
		{
			case 1:
				if(!"".equals(Whitelabel.getRmcSubDomain()))
				{
					BASE_URL = "https://" + Whitelabel.getRmcSubDomain() + ".ticketportal.example/";
				}
				else
				{
					BASE_URL = "https://ticketportal.example/";
				}
				break;
			case 2:
				if(!"".equals(Whitelabel.getRmcSubDomain()))
				{
					BASE_URL = "https://" + Whitelabel.getRmcSubDomain() + ".stagingticketportal.example/";
				}
				else
				{
					BASE_URL = "https://stagingticketportal.example/";
				}
				break;
			case 3:
				BASE_URL = "http://" + AppData.getString("VIRTUAL_BOX_URL", getString(R.string.VIRTUALBOX_URL)) + "/rmcclient/";
				break;
		}

		webview.setCookiesEnabled(true);
		webview.setThirdPartyCookiesEnabled(true);

		// Cookies are set for the base address before the first loadUrl so the initial request
		// already carries the stored session and verification keys.
		webview.setCookies(BASE_URL, new HashMap<String, String>()
		{
			{
				put("ppsessiondata", AppData.getString("SESSION_KEY"));
				put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
			}
		});
		webview.loadUrl(BASE_URL);

		scrollView = (ScrollView) findViewById(R.id.search_citation_scrollview);
		stateSpinner = (Spinner) findViewById(R.id.state_spinner);
		adapter = new ArrayAdapter<PState>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);
		citationNumberText = (EditText) findViewById(R.id.citation_number);
		lpnText = (EditText) findViewById(R.id.lpn_text);
		vinText = (EditText) findViewById(R.id.vin_text);
		viewHeader = (PPTextView) findViewById(R.id.viewHeader);
		loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
		final int whitelabelId = Whitelabel.getId();
		loadProgressDialog.show();
		// Label strings are cached in AppData after the first successful fetch; when the cache is
		// filled, labels are applied at once and no request is made.
		String rmcPayStrings = AppData.getString("RMC_PAY_STRINGS");

		if("".equals(rmcPayStrings))
		{
			new Thread(() -> {
				final PResponse response = PRestService.getRmcPayStrings("" + whitelabelId);
				runOnUiThread(() -> parseRmcPayStringsResponse(response));

			}).start();
		}
		else
		{
			initLabels(rmcPayStrings);
		}

		// The state list is fetched on every creation, independently of the label cache.
		new Thread(() -> {
			final PResponse response = PRestService.getRMCStates("" + whitelabelId);
			runOnUiThread(() -> parseStateResponse(response));

		}).start();
	}

	/**
	 * Applies server-supplied texts to the search panels; each key is optional, and a missing key
	 * keeps the layout's own text.
	 */
	private void initLabels(String rmcPayStrings)
	{
		PPTextView searchLpnPanelHeader = (PPTextView) findViewById(R.id.searchByLpnPanelHeader);
		PPTextView searchLpnPanelLabel = (PPTextView) findViewById(R.id.searchByLpnPanelLabel);
		PPTextView searchLpnPanelStateLabel = (PPTextView) findViewById(R.id.searchByLpnPanelStateLabel);
		PPTextView searchTicketPanelHeader = (PPTextView) findViewById(R.id.searchByTicketPanelHeader);
		PPTextView searchTicketPanelLabel = (PPTextView) findViewById(R.id.searchByTicketPanelLabel);
		PPTextView searchVinPanelHeader = (PPTextView) findViewById(R.id.searchByVinPanelHeader);
		PPTextView searchVinPanelLabel = (PPTextView) findViewById(R.id.searchByVinPanelLabel);
		Button searchByCitation = (Button) findViewById(R.id.searchByCitation);
		Button searchByLpn = (Button) findViewById(R.id.searchByLpn);
		Button searchByVin = (Button) findViewById(R.id.searchByVin);

		try
		{
			// A malformed JSON string is only logged, leaving every label as in the layout.
			JSONObject data = new JSONObject(rmcPayStrings);

			if(data.has(SEARCH_BY_LPN_PANEL_HEADER))
				searchLpnPanelHeader.setText(data.getString(SEARCH_BY_LPN_PANEL_HEADER));
			if(data.has(SEARCH_BY_LPN_PANEL_LABEL))
				searchLpnPanelLabel.setText(data.getString(SEARCH_BY_LPN_PANEL_LABEL));
			if(data.has(SEARCH_BY_LPN_PANEL_STATE_LABEL))
				searchLpnPanelStateLabel.setText(data.getString(SEARCH_BY_LPN_PANEL_STATE_LABEL));
			if(data.has(SEARCH_BY_TICKET_PANEL_HEADER))
				searchTicketPanelHeader.setText(data.getString(SEARCH_BY_TICKET_PANEL_HEADER));
			if(data.has(SEARCH_BY_TICKET_PANEL_LABEL))
				searchTicketPanelLabel.setText(data.getString(SEARCH_BY_TICKET_PANEL_LABEL));
			if(data.has(SEARCH_BY_VIN_PANEL_HEADER))
				searchVinPanelHeader.setText(data.getString(SEARCH_BY_VIN_PANEL_HEADER));
			if(data.has(SEARCH_BY_VIN_PANEL_LABEL))
				searchVinPanelLabel.setText(data.getString(SEARCH_BY_VIN_PANEL_LABEL));
			// One search label is upper-cased with a fixed US locale and applied to all three
			// search buttons.
			if(data.has(SEARCH))
			{
				String searchBtnLabel = data.getString(SEARCH).toUpperCase(Locale.US);
				searchByCitation.setText(searchBtnLabel);
				searchByLpn.setText(searchBtnLabel);
				searchByVin.setText(searchBtnLabel);
			}
		}
		catch(JSONException ex)
		{
			PLog.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Runs on the UI thread; on status 200 it stores the "data" object in AppData and applies it,
	 * while a missing body, other status or JSON error dismisses the dialog and calls
	 * navigateBack.
	 */
	private void parseRmcPayStringsResponse(PResponse response)
	{
		// check status
		final JSONObject responseJson = response.response;
		if(responseJson != null)
		{
			try
			{
				int status = responseJson.getInt("status");
				if(status == 200) // ok
				{
					dismissDialog();
					final JSONObject data = responseJson.getJSONObject("data");
					// Stored as a string so the next initComponents finds a non-empty cache and
					// skips the request.
					AppData.setString("RMC_PAY_STRINGS", data.toString());
					runOnUiThread(() -> initLabels(data.toString()));
				}
				else
				{
					dismissDialog();
					navigateBack();
				}
			}
			catch(JSONException ex)
			{
				PLog.e(TAG, ex.getLocalizedMessage());
				dismissDialog();
				navigateBack();
			}
		}
		else
		{
			dismissDialog();
			navigateBack();
		}
	}

	/**
	 * Fills the state spinner from the "data" array of the response; each entry needs an "id" that
	 * parses as an integer plus "name" and "abbr", else the JSON error path dismisses the dialog
	 * and navigates back.
	 */
	private void parseStateResponse(PResponse response)
	{
		// get states for lpn search
		JSONObject responseJson = response.response;
		if(responseJson != null)
		{
			try
			{
				int status = responseJson.getInt("status");
				if(status == 200) // ok
				{
					dismissDialog();
					JSONArray data = responseJson.getJSONArray("data");
					for(int i = 0; i < data.length(); i++)
					{
						JSONObject stateJson = data.getJSONObject(i);
						// The id arrives as a string, so a non-numeric id throws
						// NumberFormatException, which the JSONException handler does not catch.
						int id = Integer.parseInt(stateJson.getString("id"));
						String name = stateJson.getString("name");
						String abbr = stateJson.getString("abbr");
						final PState pstate = new PState(id, name, abbr);
						runOnUiThread(() -> adapter.add(pstate));
					}

					// Posted after the adds so the default selection runs once every state is in
					// the adapter.
					runOnUiThread(() -> {
						adapter.notifyDataSetChanged();
						setDefaultState();
					});
				}
				else
				{
					dismissDialog();
					navigateBack();
				}
			}
			catch(JSONException ex)
			{
				PLog.e(TAG, ex.getLocalizedMessage());
				dismissDialog();
				navigateBack();
			}
		}
		else
		{
			dismissDialog();
			navigateBack();
		}
	}

	/**
	 * Brings the native search form back in front of the web view; used after the back key resets
	 * to the first page.
	 */
	private void hideWebView()
	{
		scrollView.setVisibility(View.VISIBLE);
		webview.setVisibility(View.INVISIBLE);
	}

	/**
	 * Called on the search worker thread with the same values passed to getSearchViolation; the
	 * unused fields are empty strings. On status 200 it builds and loads the results address on
	 * the UI thread, otherwise it shows one alert for each non-empty search field.
	 */
	private void parseSearchViolationResponse(PResponse pResponse, final String citiaionNo, final String lpn,
	                                          final String stateId, final String vin)
	{
		final JSONObject responseJson = pResponse.response;
		if(responseJson != null)
		{
			try
			{
				int status = responseJson.getInt("status");
				if(status == 200) // ok
				{
					runOnUiThread(() -> {
						// Each non-empty field adds an encoded pair ending in "&". For citation "A
						// 12" the fragment becomes
						// "#results?parkingapprequest=1&violationid=A%2012&operatorid=…&parkerid=…",
						// with the operator and parker ids always last.
						final String rmcPayBaseUrl = BASE_URL + "#results?parkingapprequest=1&";

						url = rmcPayBaseUrl;

						if(!"".equals(citiaionNo))
						{
							url += "violationid=" + Uri.encode(citiaionNo) + "&";
						}

						if(!"".equals(lpn))
						{
							url += "lpn=" + Uri.encode(lpn) + "&";
						}

						if(!"".equals(stateId))
						{
							url += "stateid=" + Uri.encode(stateId) + "&";
						}

						if(!"".equals(vin))
						{
							url += "vin=" + Uri.encode(vin) + "&";
						}

						url += "operatorid=" + operatorId + "&";
						url += "parkerid=" + AppData.getString("PARKER_ID");
						webview.loadUrl(url, true);
						PLog.i("Loading rmc view: " + url);
						// Hides the soft keyboard from whichever view holds focus so it does not
						// cover the results page.
						View view = getCurrentFocus();
						if(view != null)
						{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}

						// The swap from form to web view and the dialog dismissal wait 800 ms
						// after loadUrl starts.
						new Handler().postDelayed(() -> {
							scrollView.setVisibility(View.GONE);
							webview.setVisibility(View.VISIBLE);
							if(view != null)
							{
								view.invalidate();
							}
							dismissDialog();
						}, 800);
					});
				}
				else
				{
					// Only the field that was searched is non-empty, so one of these alerts is
					// shown.
					if(!"".equals(citiaionNo))
					{
						ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.getRmcPayString(TICKET_NO_VIOLATION_ERROR_MESSAGE));
					}

					if(!"".equals(lpn))
					{
						ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.getRmcPayString(LPN_NO_VIOLATION_ERROR_MESSAGE));
					}
					if(!"".equals(vin))
					{
						ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.getRmcPayString(VIN_NO_VIOLATION_ERROR_MESSAGE));
					}
					dismissDialog();
				}
			}
			catch(JSONException ex)
			{
				ViewUtils.showAPIErrorDialog(this);
				PLog.e(TAG, ex.getMessage());
				dismissDialog();
			}
		}
		else
		{
			ViewUtils.showAPIErrorDialog(this);
			dismissDialog();
		}
	}

	/**
	 * Selects the spinner entry whose abbreviation equals the operator's default state; the loop
	 * does not stop at a match, so the last match wins, and no match keeps the current selection.
	 */
	private void setDefaultState()
	{
		String defaultState = MobileApp.getOperatorSettings().getDefaultState();
		for(int i = 0; i < adapter.getCount(); i++)
		{
			PState state = adapter.getItem(i);
			if(state != null && state.getAbbr().equals(defaultState))
			{
				stateSpinner.setSelection(i);
			}
		}
	}

	public void onScanTicketClick(View v)
	{
		openCameraActivity();
	}

	/**
	 * Starts the scanner through IntentIntegrator with the scan help label as prompt; the scanned
	 * text comes back through onActivityResult.
	 */
	private void openCameraActivity()
	{
		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
		intentIntegrator.setPrompt(Strings.get(SCB_HELP_LABEL));
		intentIntegrator.setCaptureActivity(CaptureActivity.class);
		intentIntegrator.setOrientationLocked(false);
		intentIntegrator.initiateScan();
	}

	public void searchByCitation(View view)
	{
		searchByCitation();
	}

	/**
	 * Shared by the button handler and the scan result, so a scanned value goes through the same
	 * validation and request as typed input.
	 */
	private void searchByCitation()
	{
		String _citationNo = citationNumberText.getText().toString();

		if(validateCitationNumber(_citationNo))
		{
			loadProgressDialog.show();
			final String operatorId = "" + Whitelabel.getId();
			// The network call runs off the UI thread; the handler is called directly on the
			// worker thread and posts its own UI work.
			new Thread(() -> {
				final PResponse pResponse = PRestService.getSearchViolation(operatorId, _citationNo, "", "", "");
				parseSearchViolationResponse(pResponse, _citationNo, "", "", "");
			}).start();
		}
		else
		{
			ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.get(CITPAY_INVALID_FORM_MESSAGE));
		}
	}

	/**
	 * Searches by plate together with the spinner's selected state, whose numeric id is sent as a
	 * string.
	 */
	public void searchByLpn(View view)
	{
		final String _lpn = lpnText.getText().toString();
		final PState selectedPState = (PState) stateSpinner.getItemAtPosition(stateSpinner.getSelectedItemPosition());

		if(validateLpn(_lpn))
		{
			loadProgressDialog.show();
			final String operatorId = "" + Whitelabel.getId();
			new Thread(() -> {
				final PResponse pResponse = PRestService.getSearchViolation(operatorId, "", _lpn, "" + selectedPState.getId(), "");
				parseSearchViolationResponse(pResponse, "", _lpn, "" + selectedPState.getId(), "");
			}).start();
		}
		else
		{
			ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.get(CITPAY_INVALID_FORM_MESSAGE));
		}
	}

	public void searchByVin(View view)
	{
		final String _vin = vinText.getText().toString();
		if(validateVin(_vin))
		{
			loadProgressDialog.show();
			final String operatorId = "" + Whitelabel.getId();
			new Thread(() -> {
				final PResponse pResponse = PRestService.getSearchViolation(operatorId, "", "", "", _vin);
				parseSearchViolationResponse(pResponse, "", "", "", _vin);
			}).start();
		}
		else
		{
			ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.get(CITPAY_INVALID_FORM_MESSAGE));
		}
	}

	/**
	 * Accepts any non-empty text; whitespace-only input passes, as it does for the plate and VIN
	 * checks.
	 */
	private boolean validateCitationNumber(String citationNo)
	{
		return !"".equals(citationNo) && !citationNo.isEmpty();
	}

	private boolean validateLpn(String lpn)
	{
		return !"".equals(lpn);
	}

	private boolean validateVin(String vin)
	{
		return !"".equals(vin);
	}

	/**
	 * Routes results three ways: scanner results fill the citation field and search when the
	 * content is non-empty, document chooser results are collected into URIs and uploaded, and
	 * anything else goes to the web view.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Uri[] results = null;
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		// 49374 is the barcode scanner's request code
		if(requestCode == 49374 && result != null)
		{
			String scannedVal = result.getContents();
			citationNumberText.setText(scannedVal);
			// Valid citation number
			if(scannedVal != null && !scannedVal.isEmpty())
			{
				searchByCitation();
			}
		}
		else
		{
			if(resultCode == 49374 && result == null)
			{
				Toast.makeText(getApplicationContext(), "Unable to scan ticket", Toast.LENGTH_SHORT).show();
			}

			if(requestCode == EXTERNAL_INPUT_FILE_REQUEST_CODE)
			{
				boolean isCaptureImage = false;
				try
				{
					// A camera capture written to EXTRA_OUTPUT comes back with no intent, so the
					// photo is read from mCameraPhotoPath and flagged as captured.
					if(intent == null && resultCode == Activity.RESULT_OK)
					{
						File file = new File(this.mCameraPhotoPath);
						Uri result1 = Uri.fromFile(file);
						results = new Uri[] {result1};
						isCaptureImage = true;
					}
					else if(resultCode == Activity.RESULT_OK)
					{
						// A single picked document arrives as the intent's data URI.
						results = new Uri[] {intent.getData()};
					}

					// Multiple selected documents
					if(intent != null && intent.getClipData() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						// A multi-select result replaces the single URI with every clip item, so
						// one item per selected document is uploaded.
						ClipData mClipData = intent.getClipData();
						results = new Uri[mClipData.getItemCount()];

						for(int i = 0; i < mClipData.getItemCount(); i++)
						{
							ClipData.Item item = mClipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}

					if(results != null)
					{
						parseDocumentUpload(results, isCaptureImage);
					}
				}
				catch(Exception e)
				{
					PLog.e(TAG, e.getMessage());
				}
			}
			else
			{
				// Results from the web view's own file chooser are handed back to it.
				webview.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	/**
	 * On key-up of the back key, goes back in the web view when it can, and finishes the activity
	 * when it cannot; other keys fall through to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(event.getAction() == KeyEvent.ACTION_UP)
		{
			// The history copy is taken before goBack, so its current index is the position before
			// going back.
			WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
			int size = mWebBackForwardList.getSize();

			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if(webview.canGoBack())
					{
						webview.goBack();
						if(size >= 2)
						{
							int index = mWebBackForwardList.getCurrentIndex();
							// Index 1 means going back lands on the first entry; history and cache
							// are then cleared, the base page reloads and the native form is shown
							// again. Example: history [base, results] at index 1 resets, while
							// [base, results, detail] at index 2 only steps back.
							if(index == 1)
							{
								webview.clearCache(true);
								webview.clearHistory();
								webview.loadUrl(BASE_URL);
								hideWebView();
							}
						}
						return true;
					}
					else
					{
						finish();
						return true;
					}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	public void setHeading(String heading)
	{
		viewHeader.setText(heading);
	}

	/**
	 * Creates a uniquely named empty JPEG in the public Pictures directory; the name is "IMG_", a
	 * 14-digit timestamp and "_", followed by the unique part createTempFile adds.
	 */
	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);
	}

	/**
	 * Opens a chooser whose main option picks any openable document (several at once where the
	 * platform allows it) and whose extra option takes a camera photo; results return with
	 * EXTERNAL_INPUT_FILE_REQUEST_CODE.
	 */
	@SuppressLint("InlinedApi")
	public void showDocumentPickerDialog()
	{
		// Take Photo from Camera
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			File photoFile = null;
			try
			{
				photoFile = createImageFile();
			}
			catch(IOException ex)
			{
				PLog.e(TAG, "Unable to create Image File " + ex.getMessage());
			}
			// The temp file path is saved so onActivityResult can find the photo, since the camera
			// returns no data for an EXTRA_OUTPUT capture.
			if(photoFile != null)
			{
				mCameraPhotoPath = photoFile.getAbsolutePath();
				takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			}
			else
			{
				// Without a file to write to, the camera option is left out of the chooser.
				takePictureIntent = null;
			}
		}

		// Photos from Gallery
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// EXTRA_ALLOW_MULTIPLE is only added from API 18; earlier versions return a single
		// document.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");

		Intent[] intentArray;

		if(takePictureIntent != null)
		{
			intentArray = new Intent[] {takePictureIntent};
		}
		else
		{
			intentArray = new Intent[0];
		}

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Document Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

		startActivityForResult(chooserIntent, EXTERNAL_INPUT_FILE_REQUEST_CODE);
	}

	/**
	 * Returns the DATA column of the first row for the URI, or null when the provider has none.
	 */
	private String getRealPathFromURI(Uri contentUri)
	{
		Cursor cursor = null;
		try
		{
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = getContentResolver().query(contentUri, proj, null, null, null);
			if(cursor == null)
			{
				return null;
			}
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// A missing DATA column or an empty cursor both yield null, which makes the caller
			// read the document as a stream.
			if(column_index < 0 || !cursor.moveToFirst())
			{
				return null;
			}
			return cursor.getString(column_index);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Prefers the provider's display name for content URIs; otherwise, or when the query gives
	 * nothing, uses the text after the last slash of the path, e.g. "/storage/docs/a.pdf" gives
	 * "a.pdf".
	 */
	private String getFileName(Uri uri)
	{
		String result = null;
		if(uri.getScheme().equals("content"))
		{
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try
			{
				if(cursor != null && cursor.moveToFirst())
				{
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		if(result == null)
		{
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if(cut != -1)
			{
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	/**
	 * Uploads each URI separately; every document becomes its own one-element array passed to the
	 * page's setImageFile, and a failure on one is logged without stopping the rest.
	 */
	private void parseDocumentUpload(Uri[] uri, boolean isCaptureImage)
	{
		if(uri != null)
		{
			for(int i = 0; i < uri.length; i++)
			{
				try
				{
					File file = null;
					// A captured photo is always read from mCameraPhotoPath, whatever URI came
					// back.
					if(!isCaptureImage)
					{
						String realPath = getRealPathFromURI(uri[i]);
						// Documents with no file path are read through the content resolver
						// instead.
						if(realPath == null)
						{
							uploadFromStream(uri[i]);
							continue;
						}
						file = new File(realPath);
					}
					else
					{
						file = new File(mCameraPhotoPath);
					}

					if(file.exists())
					{
						//in mb
						double fileSizeInMB = file.length() / 1024.0 / 1024.0;
						// Size is measured in MiB, so 3,145,728 bytes passes and a 4,194,304-byte
						// file (4.0) shows the size alert and is skipped.
						if(fileSizeInMB > 3)
						{
							ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_size_exceeded));
						}
						else
						{
							// The whole file is read into one buffer sized from its length, then
							// Base64-encoded.
							byte[] bytes = new byte[(int) file.length()];
							JSONArray array = new JSONArray();
							FileInputStream fis = new FileInputStream(file);
							fis.read(bytes);
							fis.close();
							String encodedBytes = Base64.encodeToString(bytes, Base64.DEFAULT);
							String fileName = this.getFileName(uri[i]);
							JSONObject obj = new JSONObject();
							obj.put("file", encodedBytes);
							obj.put("fileName", "" + fileName);
							array.put(obj);
							String jsonStr = array.toString();
							// The array is written into a script address as a JSON literal, e.g.
							// setImageFile([{"file":"…","fileName":"a.jpg"}]).
							webview.loadUrl("javascript:setImageFile(" + jsonStr + ")");
						}
					}
					else
					{
						ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_does_not_exist));
					}
				}
				catch(Exception e)
				{
					PLog.e(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads a document that has no file path through the content resolver and sends it to the page
	 * the same way as parseDocumentUpload.
	 */
	private void uploadFromStream(Uri uri) throws IOException, JSONException
	{
		// A null stream from the resolver shows the missing-file alert instead of throwing.
		InputStream in = getContentResolver().openInputStream(uri);
		if(in == null)
		{
			ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_does_not_exist));
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] buf = new byte[8192];
			int n;
			// The size check runs before each write, so reading stops once the buffer passes 3
			// MiB, holding at most 3 MiB plus one 8192-byte chunk.
			while((n = in.read(buf)) != -1 && out.size() <= 3 * 1024 * 1024)
			{
				out.write(buf, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		// A stream of exactly 3 MiB ends with read returning -1 at the limit and is uploaded; one
		// byte more triggers this alert.
		if(out.size() > 3 * 1024 * 1024)
		{
			ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_size_exceeded));
			return;
		}
		JSONArray array = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("file", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
		obj.put("fileName", "" + getFileName(uri));
		array.put(obj);
		webview.loadUrl("javascript:setImageFile(" + array.toString() + ")");
	}

	/**
	 * Lets the web view handle back first; default back handling runs only when it reports it did
	 * not.
	 */
	@Override
	public void onBackPressed()
	{
		if(!webview.onBackPressed())
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl)
	{
	}

	@Override
	public void onDownloadRequested(String url, String suggestedFilename, String mimeType, String contentDescription,
	                                long contentLength)
	{
	}

	@Override
	public void onExternalPageRequest(String url)
	{
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon)
	{
		pageLoadTime = System.currentTimeMillis();
	}

	@Override
	public void onPageFinished(String url)
	{
		// Logs elapsed seconds since onPageStarted, e.g. 1500 ms logs 1.5.
		PLog.i(TAG, "finished loading page in " + (System.currentTimeMillis() - pageLoadTime) / 1000.0 + " seconds");
	}
}
