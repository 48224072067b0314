/*
 * Shows the user's eligibility deals in one list with active, enrolled and available sections, and
 * lets the user activate a deal they hold or open the details of one they don't. onCreate builds
 * the adapter and calls loadMyDeals, which fetches the user's identifiers on a worker thread. That
 * parser fills verificationIdArray, rebuilds the list, then chains into loadAvailableDeals, which
 * appends only available deals whose verification id the user does not already hold. Tapping a row
 * reads its tag and either activates the deal through setActiveDeal, which reloads everything on
 * success, or starts EligibilityAvailableDealActivity. One progress dialog is shared by these
 * requests, and every parser branch dismisses it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PEligibility;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EligibilitySystemActivity extends PActivity {

    private PEligibilityListAdapter eligibilityListAdapter;
    private ArrayList<PEligibility> eligibilityListData;
    /**
     * Verification ids of the user's own deals. It is refilled on each identifiers load and read
     * when filtering available deals, so user deals must be parsed before available deals.
     */
    private ArrayList<String> verificationIdArray;
    private ProgressDialog loadProgressDialog;
    /**
     * Tag of the last tapped row, which setActiveDeal sends, so it must be set before that call.
     */
    private String identifierActiveDeal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_system);
        setupUI(findViewById(R.id.parent));
        initComponents();
        loadMyDeals();
        // The caller receives RESULT_CANCELED unless the result is changed later.
        setResult(RESULT_CANCELED);
    }

    /**
     * Runs on worker threads as well as the UI thread, and any exception from dismiss is ignored
     * so the calling parser branch still finishes.
     */
    private void dismissDialog() {
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private void setupListView() {
        View.OnClickListener onClickListener = v -> {

            // A tag with no '<' is sent as an identifier to activate, and any other tag holds
            // '<'-separated fields of an available deal.
            identifierActiveDeal = v.getTag().toString();

            if (identifierActiveDeal.indexOf('<') == -1) {
                ViewUtils.alertOkCancel(this,
                        Strings.get(R.string.eligibility_activate_program_title),
                        Strings.get(R.string.eligibility_activate_program_message), true,
                        () -> {
                            setActiveDeal();
                        }, null);
            } else {
                // Needs at least four parts. The negative limit keeps trailing empty strings, so a
                // tag like "A<7<u<" gives four parts with empty signup instructions.
                String[] separated = identifierActiveDeal.split("<", -1);
                String PARTNER_NAME = separated[0];
                String VERIFICATION_ID = separated[1];
                String VERIFICATION_TYPE_LOGO_URL = separated[2];
                String VERIFICATION_SIGNUP_INSTRUCTIONS = separated[3];
                PLog.i("--------------" + PARTNER_NAME + VERIFICATION_ID + VERIFICATION_TYPE_LOGO_URL);
                // The first four split fields go to the detail screen as string extras under these
                // keys.
                Intent intent = new Intent(this, EligibilityAvailableDealActivity.class);
                intent.putExtra("PARTNER_NAME", PARTNER_NAME);
                intent.putExtra("VERIFICATION_ID", VERIFICATION_ID);
                intent.putExtra("VERIFICATION_TYPE_LOGO_URL", VERIFICATION_TYPE_LOGO_URL);
                intent.putExtra("VERIFICATION_SIGNUP_INSTRUCTIONS", VERIFICATION_SIGNUP_INSTRUCTIONS);
                startActivity(intent);
            }

        };
        // Created here, before onCreate calls loadMyDeals, so updateUIwithUserDeals always has a
        // list to clear and fill.
        verificationIdArray = new ArrayList<>();
        eligibilityListAdapter = new PEligibilityListAdapter(getApplicationContext(), eligibilityListData, onClickListener);
        ((ListView) findViewById(R.id.eligibilityDealsList)).setAdapter(eligibilityListAdapter);
    }

    /**
     * Shows the dialog on the calling thread and sends the request on a new thread, so
     * parseSetActiveDealResponse runs off the UI thread.
     */
    final void setActiveDeal() {
        PLog.i("-------------------------" + identifierActiveDeal);
        loadProgressDialog.show();
        new Thread(() -> parseSetActiveDealResponse(PRestService.setDefaultDeal(identifierActiveDeal))).start();
    }

    private void parseSetActiveDealResponse(PResponse response) {

        // A 200 status shows the server message and reloads the list, and a 404 only closes the
        // spinner. Any other status, a null body or malformed JSON shows the API error dialog.
        JSONObject result = response.response;
        int statusCode;

        if (result != null) {
            try {
                statusCode = result.getInt("status");

                if (statusCode == 200) {
                    dismissDialog();
                    PLog.i("" + result.getString("message"));
                    String msg = result.getString("message");
                    ViewUtils.alert(this, Strings.get(R.string.eligibility_enroll_success_message), msg);
                    // loadMyDeals shows the progress dialog, so it is posted to the UI thread
                    // instead of being called from this worker.
                    runOnUiThread(() -> loadMyDeals());

                } else if (statusCode == 404) {
                    dismissDialog();
                } else {
                    ViewUtils.showAPIErrorDialog(this);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showAPIErrorDialog(this);
            }
        } else {
            dismissDialog();
            ViewUtils.showAPIErrorDialog(this);
        }
    }

    /**
     * To initiate components.
     */
    private void initComponents() {
        // The dialog must exist before loadMyDeals shows it, and eligibilityListData must exist
        // before setupListView hands it to the adapter.
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
        eligibilityListData = new ArrayList<>();
        setupListView();
    }

    final void loadMyDeals() {
        loadProgressDialog.show();
        new Thread(() -> {
            parseEligibilityGetIdentifiersResponse(PRestService.getIdentifiers());
        }).start();
    }

    private void loadAvailableDeals() {
        // The available-deals request runs with no spinner showing.
        dismissDialog();
        new Thread(() -> {
            parseEligibilityAvailableDealsResponse(PRestService.getAllAvailableDeals());
        }).start();
    }

    private void parseEligibilityAvailableDealsResponse(PResponse response) {

        JSONObject result = response.response;
        int statusCode;

        if (result != null) {

            try {
                statusCode = result.getInt("status");

                if (statusCode == 200) {
                    // A missing or non-array "data" value throws JSONException, and so can
                    // updateUIwithAvailableDeals. Both end in the catch and show the error dialog.
                    JSONArray jsonResponseData = result.getJSONArray("data");
                    dismissDialog();
                    PLog.i("Get all available deals response", jsonResponseData.toString());
                    updateUIwithAvailableDeals(jsonResponseData);
                } else if (statusCode == 404) {
                    dismissDialog();
                } else {
                    ViewUtils.showAPIErrorDialog(this);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showAPIErrorDialog(this);
            }
        } else {
            dismissDialog();
            ViewUtils.showAPIErrorDialog(this);
        }
    }

    private void parseEligibilityGetIdentifiersResponse(PResponse response) {

        JSONObject result = response.response;

        if (result != null) {

            try {
                // The user-deals parser follows the same status rules as the other parsers. Its
                // 200 path continues into the available-deals load.
                if (result.getInt("status") == 200) {
                    JSONArray jsonResponseData = result.getJSONArray("data");
                    dismissDialog();
                    PLog.i("Get user specific deals response", jsonResponseData.toString());
                    updateUIwithUserDeals(jsonResponseData);
                } else if (result.getInt("status") == 404) {
                    dismissDialog();
                } else {
                    ViewUtils.showAPIErrorDialog(this);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showAPIErrorDialog(this);
            }
        } else {
            dismissDialog();
            ViewUtils.showAPIErrorDialog(this);
        }
    }

    // Available Deals
    private void updateUIwithAvailableDeals(JSONArray availableDeals) throws JSONException {
        PEligibility availableDeal;
        final List<PEligibility> availableDealsList = new ArrayList<>();
        availableDealsList.clear();
        for (int i = 0; i < availableDeals.length(); i++) {
            JSONObject eachAvailableDeal = availableDeals.getJSONObject(i);
            availableDeal = new PEligibility(eachAvailableDeal);
            // If user already have an identifier with same verification id don't show those available deals
            if (!(verificationIdArray.contains(availableDeal.getVerification_id()))) {
                PLog.i("Verification ID = " + availableDeal.getVerification_id());
                availableDealsList.add(availableDeal);
                availableDeal.loadImage(eligibilityListAdapter);
            }
        }
        runOnUiThread(() -> {
            // Appended without clearing, so this section sits after the user sections that
            // updateUIwithUserDeals already put into the adapter. A header row comes first, then
            // the deals or one placeholder row.
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_available_deals)));
            if (availableDealsList.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_available_deals)));
            } else {
                for (PEligibility eachAvailableDeal : availableDealsList) {
                    eligibilityListAdapter.add(eachAvailableDeal);
                }
            }
            eligibilityListAdapter.notifyDataSetChanged();
        });
    }

    // User Specific Deals
    private void updateUIwithUserDeals(JSONArray userDeals) throws JSONException {
        PEligibility userDeal;
        final List<PEligibility> activeDeals = new ArrayList<>();
        final List<PEligibility> enrolledDeals = new ArrayList<>();
        enrolledDeals.clear();
        activeDeals.clear();
        // Emptied first so ids from an earlier load can't hide available deals the user no longer
        // holds.
        verificationIdArray.clear();
        for (int i = 0; i < userDeals.length(); i++) {
            JSONObject eachUserDeal = userDeals.getJSONObject(i);
            userDeal = new PEligibility(eachUserDeal);
            verificationIdArray.add(userDeal.getVerification_id());
            // A default value of "0" marks an enrolled deal and any other value marks an active
            // one. For example, values "1" and "0" give one active and one enrolled deal.
            if (userDeal.getDefaultValue().equals("0")) {
                enrolledDeals.add(userDeal);
                userDeal.loadImage(eligibilityListAdapter);
            } else {
                PLog.i("adding active deals....");
                activeDeals.add(userDeal);
                userDeal.loadImage(eligibilityListAdapter);
            }
        }
        runOnUiThread(() -> {
            // Rebuilt in a fixed order: active header, active deals or placeholder, enrolled
            // header, enrolled deals or placeholder. One active deal and no enrolled deals give
            // four rows.
            eligibilityListAdapter.clear();
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_active_deals)));
            if (activeDeals.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_active_deals)));
            } else {
                for (PEligibility eachUserDeal : activeDeals) {
                    eligibilityListAdapter.add(eachUserDeal);
                }
            }
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_enrolled_deals)));
            if (enrolledDeals.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_enrolled_deals)));
            } else {
                for (PEligibility eachUserDeal : enrolledDeals) {
                    eligibilityListAdapter.add(eachUserDeal);
                }
            }
            eligibilityListAdapter.notifyDataSetChanged();
        });
        // Called after the UI update above is posted, so the available section's later post is
        // queued behind it and its rows land after the user sections.
        loadAvailableDeals();
    }

}
