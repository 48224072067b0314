/*
 * Lists nearby merchants for a zone and hotspot operator, and makes sure Bluetooth is on so a
 * parked session can be registered with the hotspot partner. On creation the activity reads the
 * zone and operator key from the intent extras, builds the list and two progress dialogs, and
 * registers a Bluetooth state receiver. It then fetches merchants on a background thread and
 * pushes the parsed result to the adapter on the UI thread. About a second after each resume,
 * another thread picks a parked session and either registers it right away or turns Bluetooth on,
 * leaving registration to the receiver once the adapter reports STATE_ON. Tapping a merchant
 * checks its website with a HEAD request before opening it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.github.underscore.$;
import com.google.android.gms.analytics.f;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PMerchantListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PMerchant;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAllBusinessActivity extends PActivity {

    /**
     * Created in initComponents and used by the list, by each merchant's image loading and by the
     * UI-thread refresh, so it must exist before any response is parsed.
     */
    private PMerchantListAdapter merchantListAdapterBleEnabled;
    /**
     * Shown as soon as the screen is built and kept up until the merchant response is handled,
     * whether it succeeds or fails.
     */
    private ProgressDialog loadProgressDialog;
    /**
     * Built but not shown in initComponents; only UrlValidCheck shows it while a website is being
     * checked.
     */
    private ProgressDialog progressDialog;
    /**
     * Both stay null when the extra is missing and are passed as they are to the nearby-merchant
     * request.
     */
    private String hotspotOperatorKey;
    private String zoneid;
    /**
     * Null until the first enableBluetooth call, which picks a parked session; later calls refresh
     * it by entry id.
     */
    private PSession selectedParkerSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_all_business);
        setupUI(findViewById(R.id.parent));


        Bundle bundle = getIntent().getExtras();

        // Without extras the activity still loads, with a null zone and operator key.
        if(bundle != null){
            if (bundle.containsKey("hotspotoperatorkey")) {
                hotspotOperatorKey = bundle.getString("hotspotoperatorkey");
            }
            if (bundle.containsKey("zoneid")) {
                zoneid = bundle.getString("zoneid");
            }
        }

        initComponents();
        // The result is set to cancelled here and nothing in this class sets it otherwise.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every resume, so coming back to the screen re-selects the session and may
        // register it again; the one-second sleep keeps the delay off the UI thread.
        Thread thread = new Thread(() -> {
            try{
                Thread.sleep(1000);
                enableBluetooth();
            }
            catch(InterruptedException e){

                // If interrupted during the sleep, enableBluetooth is skipped for this resume.
                e.printStackTrace();
            }
        });
        thread.start();
    }

    @Override
    public void navigateBack() {
        // Opens the session screen; this activity is not finished here.
        startActivity(new Intent(this, SessionActivity.class));
    }

    @Override
    public void setDialogsToNull(){
        // After this, dismissDialog skips both dialogs because of its null checks.
        loadProgressDialog = null;
        progressDialog = null;
    }

    /**
     * Called both from the merchant-loading worker thread and from onPostExecute on the UI thread;
     * any exception while dismissing is swallowed.
     */
    private void dismissDialog(){
        try{
            if(loadProgressDialog != null && loadProgressDialog.isShowing() ){
                loadProgressDialog.dismiss();
            }

            if(progressDialog != null && progressDialog.isShowing() ){
                progressDialog.dismiss();
            }
        }
        catch(Exception e){}
    }

    private void initComponents() {

        try {

            ListView merchantListBleEnabled;
            merchantListBleEnabled = (ListView) findViewById(R.id.bleEnabledList);

            // The list starts empty; rows arrive only when updateUIwithMerchantDetailsEnabled
            // replaces the adapter contents.
            ArrayList<PMerchant> bleEnabledMerchantArrayList = new ArrayList<>();

            loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.sw_enabling_bluetooth));
            loadProgressDialog.show();

            progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));

            merchantListAdapterBleEnabled = new PMerchantListAdapter(getApplicationContext(), bleEnabledMerchantArrayList);
            merchantListBleEnabled.setAdapter(merchantListAdapterBleEnabled);
            merchantListBleEnabled.setOnItemClickListener((adapterView, view, i, l) -> {

                // The row's tag is expected to hold its PMerchant; the cast fails for any other
                // tag.
                String selectedMerchantName = ((PMerchant) view.getTag()).getMerchantName();
                String selectedMerchantWebsite = ((PMerchant) view.getTag()).getMerchantWebsiteURL();

                sendAnalyticsEvent(new f.b_2().a("list_merchant_screen")
                        .b("merchant_clicked")
                        .c(selectedMerchantName)
                        .a(view.getId())
                        .a());

                // A null website shows the toast without any network call; otherwise only a 200
                // from the HEAD check opens a browser.
                if(selectedMerchantWebsite != null)
                {
                    UrlValidCheck urlValidcheck = new UrlValidCheck(isSuccessful -> {
                        if(isSuccessful){
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedMerchantWebsite)));
                        }
                        else{
                            ViewUtils.toast(ListAllBusinessActivity.this, Strings.get(R.string.sw_empty_merchant_url_message), Toast.LENGTH_SHORT);
                        }
                    });

                    urlValidcheck.execute(selectedMerchantWebsite);
                }
                else{
                    ViewUtils.toast(ListAllBusinessActivity.this, Strings.get(R.string.sw_empty_merchant_url_message), Toast.LENGTH_SHORT);
                }
            });

            // Registered here and unregistered in onDestroy, so the pair depends on initComponents
            // reaching this line.
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, intentFilter);

            // The network request and parsing run on this thread, keeping blocking I/O off the UI
            // thread.
            Thread locationThread = new Thread(() -> {

                String userLatitude = GPSService.getUserLatitude();
                String userLongitude = GPSService.getUserLongitude();

                PLog.i("---** userLat: " + userLatitude + " userLng: " + userLongitude);
                PResponse response = PRestService.getNearbyMerchants(zoneid, hotspotOperatorKey, userLatitude, userLongitude);
                parseMerchantResponse(response);
            });
            locationThread.start();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds merchants from the JSON array and shows them in the list.
     * @param merchantsEnabledJSONArray
     * @throws JSONException
     */
    private void updateUIwithMerchantDetailsEnabled(JSONArray merchantsEnabledJSONArray) throws JSONException {

        ArrayList<PMerchant> bleEnabledMerchants = new ArrayList<>();
        bleEnabledMerchants.clear();

        // A malformed element throws JSONException before the UI is touched, so
        // parseMerchantResponse shows the error alert and no partial list appears.
        for (int count = 0; count < merchantsEnabledJSONArray.length(); count++) {
            JSONObject merchantsEnabledJSONObj = merchantsEnabledJSONArray.getJSONObject(count);
            PMerchant pMerchant = new PMerchant(merchantsEnabledJSONObj);
            bleEnabledMerchants.add(pMerchant);

            // Each merchant gets the adapter so its image load can refer back to the list.
            pMerchant.loadImage(merchantListAdapterBleEnabled);
        }

        // The adapter is replaced wholesale: with three rows shown and a response of two
        // merchants, the list ends with those two.
        runOnUiThread(() -> {

            merchantListAdapterBleEnabled.clear();

            for (PMerchant merchant : bleEnabledMerchants) {
                merchantListAdapterBleEnabled.add(merchant);
            }

            merchantListAdapterBleEnabled.notifyDataSetChanged();
        });

        // Runs on the calling worker thread, not inside the runOnUiThread block.
        dismissDialog();
    }

    private void parseMerchantResponse(PResponse response){

        PLog.i("-------Parse Merchant Response----------");

        try{

            JSONObject responseObj = response.response;
            // optString turns a numeric status of 200 into the string "200", so both forms match;
            // a missing status yields an empty string and takes the error branch.
            String status = responseObj.optString("status");

            if(status.equals(Integer.toString(200))){
                JSONArray merchantsEnabledJSONArray = responseObj.getJSONArray("data");
                updateUIwithMerchantDetailsEnabled(merchantsEnabledJSONArray);
            }
            else{

                // Confirming the alert returns to the session screen.
                dismissDialog();
                ViewUtils.alert(
                        this,
                        Strings.get(R.string.merchant_retrieval_error_title),
                        Strings.get(R.string.merchant_retrieval_error),
                        true,
                        () -> startActivity(new Intent(this, SessionActivity.class)));
            }
        }
        catch(Exception e){

            // Any failure, including a null response body or a missing "data" array, ends here
            // with the generic alert.
            dismissDialog();
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.technical_difficulties_title),
                    Strings.get(R.string.technical_difficulties),
                    true,
                    () -> startActivity(new Intent(this, SessionActivity.class)));
        }
    }

    /**
     * Takes a View so it can be bound as a click handler.
     */
    public void onCloseClicked(View v){
        startActivity(new Intent(ListAllBusinessActivity.this, SessionActivity.class));
    }

    /**
     * Selects the parker session and turns Bluetooth on, or registers with the hotspot if it is already on.
     */
    private void enableBluetooth() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isBleEnabled = mBluetoothAdapter.isEnabled();

        // No session selected yet, so pick one from the parked sessions.
        if(selectedParkerSession == null){

            // Takes the last of the parked sessions and records its entry id in this activity's
            // intent under "parkerentryid".
            selectedParkerSession = $.last(Session.getParkedSessions());
            getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
        }
        else{
            // If the stored session can no longer be found by id, the previous object is kept.
            PSession activePSession = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
            if (activePSession != null) {
                selectedParkerSession = activePSession;
            }
        }

        // When Bluetooth is off, registration waits for the STATE_ON broadcast rather than
        // happening here.
        if(isBleEnabled){
            callHotSpot();
        }
        else {
            setBluetooth(true);
        }
    }

    /**
     * Acts only when the requested state differs from the current one; enabling is asynchronous
     * and its outcome arrives as ACTION_STATE_CHANGED.
     */
    private void setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();

        if (enable && !isEnabled) {
            bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            bluetoothAdapter.disable();
        }
    }

    private void callHotSpot(){

        PLog.i("Validation Service", "Duration in secs: " + selectedParkerSession.getTimeToLogOffInSeconds() );
        // Reached both from enableBluetooth and from the receiver, so selectedParkerSession must
        // already be set by enableBluetooth.
        HotSpot.getInstance().registerSessionWithPartner(selectedParkerSession.getEntryId());
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A broadcast without the extra reads as ERROR and is ignored; only STATE_ON
                // triggers registration, including when the user turns Bluetooth on while this
                // screen is alive.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        callHotSpot();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Receives true only when the HEAD request answered 200.
     */
    public interface UrlListener {

        /**
         * You got the response for URL Validity
         */
        void gotResponse ( boolean status );
    }

    /**
     * A new instance is created for each click, since an AsyncTask runs only once.
     */
    private class UrlValidCheck extends AsyncTask<String, Void, Boolean> {

        private UrlListener listener = null;

        UrlValidCheck (UrlListener listener){
            this.listener = listener;
        }
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            boolean status = false;

            try{

                // Only the first URL is checked; a malformed URL or network error leaves status
                // false, as does a 404 or 500.
                HttpURLConnection huc = (HttpURLConnection)  new URL(urls[0]).openConnection();
                huc.setRequestMethod("HEAD");
                status = huc.getResponseCode() == 200;
            }
            catch(Exception e){
                e.printStackTrace();
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Closes both dialogs, so the loading dialog also goes away if it is still showing.
            dismissDialog();

            if ( listener != null )
                listener.gotResponse(status);

        }
    }
}
