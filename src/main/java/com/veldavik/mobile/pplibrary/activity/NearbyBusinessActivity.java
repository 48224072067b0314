/*
 * Shows up to three nearby merchants, fetched on a worker thread using the user's GPS position and
 * the zone id and operator key from the launching intent. onCreate reads those extras, then
 * initComponents binds an empty adapter, shows a progress dialog and starts the thread, which
 * calls the REST service and passes the reply to parseMerchantResponse. If the status is "200",
 * the data array fills the adapter on the UI thread; otherwise, or on any exception, an alert
 * whose callback finishes the activity is shown. The enable button opens ListAllBusinessActivity
 * with the same two values.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.f;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PMerchantListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PMerchant;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyBusinessActivity extends PActivity {

    private PMerchantListAdapter merchantListAdapter;

    private String hotspotOperatorKey, zoneid;

    private ProgressDialog loadProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_business);
        setupUI(findViewById(R.id.parent));
        Bundle bundle = getIntent().getExtras();
        // Either extra may be absent, leaving its field null; the request is still sent with the
        // null value.
        if (bundle != null) {
            if (bundle.containsKey("hotspotoperatorkey")) {
                hotspotOperatorKey = bundle.getString("hotspotoperatorkey");
            }
            if (bundle.containsKey("zoneid")) {
                zoneid = bundle.getString("zoneid");
            }
        }
        initComponents();
        // No other code here sets a result, so callers always receive RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void setDialogsToNull() {
        // Clearing the reference makes dismissDialog's null check skip a dialog that no longer
        // exists.
        this.loadProgressDialog = null;
    }

    private void dismissDialog() {
        // Exceptions from dismissing are swallowed, so a failed dismiss cannot stop the list
        // update or the error alert that follows.
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private void initComponents() {
        try {
            ListView merchantList = (ListView) findViewById(R.id.bleNotEnabledList);
            ArrayList<PMerchant> merchants = new ArrayList<>();
            merchantListAdapter = new PMerchantListAdapter(this.getApplicationContext(), merchants);
            merchantList.setAdapter(merchantListAdapter);
            loadProgressDialog = ViewUtils.createProgressDialog(NearbyBusinessActivity.this, Strings.get(R.string.loading));
            loadProgressDialog.show();
            // The GPS reads and the network call stay off the main thread; all list changes are
            // posted back through runOnUiThread.
            new Thread(() -> {
                String userLatitude = GPSService.getUserLatitude();
                String userLongitude = GPSService.getUserLongitude();
                PLog.i("---** userLat: " + userLatitude + " userLng: " + userLongitude);
                PResponse merchantRes = PRestService.getNearbyMerchants(zoneid, hotspotOperatorKey, userLatitude, userLongitude);
                parseMerchantResponse(merchantRes);
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUIwithMerchantDetailsNotEnabled(JSONArray merchantArray) throws JSONException {
        ArrayList<PMerchant> merchants = new ArrayList<>();
        merchants.clear();
        // The list is capped at three entries: a five-item array yields three merchants, and a
        // two-item array yields two.
        int max = 3;
        if (merchantArray.length() <= 3) {
            max = merchantArray.length();
        }
        for (int i = 0; i < max; i++) {
            JSONObject json = merchantArray.getJSONObject(i);
            PMerchant merchant = new PMerchant(json);
            merchants.add(merchant);
            merchant.loadImage(merchantListAdapter);
        }

        // Replaces any earlier adapter contents with the capped list, then refreshes the ListView.
        runOnUiThread(() -> {
            merchantListAdapter.clear();
            for (PMerchant m : merchants) {
                merchantListAdapter.add(m);
            }
            merchantListAdapter.notifyDataSetChanged();
        });
        // Runs on the worker thread right after posting the update, so the dialog may close before
        // the list redraws.
        dismissDialog();
    }

    private void parseMerchantResponse(PResponse httpResponse) {
        PLog.i("-------Parse Merchant Response----------");
        try {
            JSONObject jsonResponse = httpResponse.response;
            String merchantStatus = jsonResponse.optString("status");
            // optString turns a numeric 200 into "200" as well, and a missing status gives an
            // empty string, which falls to the error branch.
            if (merchantStatus.equals(Integer.toString(200))) {
                // getJSONArray throws if "data" is missing or not an array, which sends control to
                // the technical-difficulties alert.
                JSONArray merchantArray = jsonResponse.getJSONArray("data");
                updateUIwithMerchantDetailsNotEnabled(merchantArray);
            } else {
                dismissDialog();
                ViewUtils.alert(NearbyBusinessActivity.this, Strings.get(R.string.merchant_retrieval_error_title), Strings.get(R.string.merchant_retrieval_error), true, () -> finish());
            }
        } catch (Exception merchantExp) {
            // A null response object also lands here, through the call on jsonResponse.
            dismissDialog();
            ViewUtils.alert(NearbyBusinessActivity.this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), true, () -> finish());
        }
    }

    public void onNotNowClicked(View view) {
        // Sends an analytics event that carries the button's view id, then closes the screen.
        sendAnalyticsEvent(new f.b_2().a("bluetooth_enabling_screen").b("button_click").c("not_now_clicked").a(findViewById(R.id.btnNotNow).getId()).a());
        finish();
    }

    public void onEnableClicked(View view) {
        sendAnalyticsEvent(new f.b_2().a("bluetooth_enabling_screen").b("button_click").c("enable_ble_clicked").a(findViewById(R.id.btnEnableBle).getId()).a());
        Intent intent = new Intent(this, ListAllBusinessActivity.class);
        // The string concatenation forwards a null field as the literal text "null" rather than as
        // a null extra.
        intent.putExtra("hotspotoperatorkey", "" + hotspotOperatorKey);
        intent.putExtra("zoneid", "" + zoneid);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right_left, R.anim.slide_in_left_right);
    }

    public void onCloseClicked(View view) {
        finish();
    }
}
