/*
 * Shows the transaction history of one zone cash offer, with its name and current balance in the
 * header and the history rows in an expandable list. onCreate reads the launch extras and then
 * runs initComponents. That sets the labels, wires the list to the shared zoneCashHistoryList and
 * starts the server request whose callbacks fill the list. When a walletId extra is present, the
 * back action leads to the family account screen with the same wallet data instead of closing.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ZoneCashHistoryListAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PZoneCashHistory;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashHistoryActivity extends PActivity {

    /**
     * Offer name and balance in cents as a numeric string, both from the launch extras.
     */
    private String offerName;
    private String offerCurrentBalance;
    /**
     * Backing list owned by this activity and shared with listAdapter; it is only filled by the
     * success callback of loadZoneCashHistory.
     */
    private final ArrayList<PZoneCashHistory> zoneCashHistoryList = new ArrayList<>();
    private ArrayAdapter<PZoneCashHistory> listAdapter;
    /**
     * Row that was last tapped; it lets a tap collapse the previously opened row so that at most
     * one stays expanded.
     */
    private PZoneCashHistory currentExpandedObject;
    private String walletId;
    private String members;
    private String invites;
    private boolean navigateToFamilyDetails = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_cash_history);

        Intent requestIntent = getIntent();
        if(requestIntent.getExtras() != null) {
            this.offerName = requestIntent.getExtras().getString("offerName");
            this.offerCurrentBalance = requestIntent.getExtras().getString("offerCurrentBalance");
            // walletId marks a launch from the family account flow; invites and members are kept
            // only to pass them back in navigateBack.
            if(requestIntent.getExtras().containsKey("walletId")){
                this.walletId = requestIntent.getExtras().getString("walletId");
                this.invites = requestIntent.getExtras().getString("invites");
                this.members = requestIntent.getExtras().getString("members");
                navigateToFamilyDetails = true;
            }
        }

        initComponents();
    }

    @Override
    public void navigateBack() {
        if (navigateToFamilyDetails){
            openFamilyAccountManageActivity();
        }else{
            finish();
        }
    }

    private void openFamilyAccountManageActivity(){

        Intent intent = new Intent(this, FamilyAccountManageActivity.class);

        intent.putExtra("walletId", this.walletId);
        intent.putExtra("invites", this.invites);
        intent.putExtra("members", this.members);

        startActivity(intent);
    }

    private void initComponents() {

        super.setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zch_window_title, offerName));
        // offerCurrentBalance must parse as an int or parseInt throws; the cents are converted to
        // dollars for display.
        super.setViewText(findViewById(R.id.currentBalText), Strings.get(R.string.zch_current_balance_label,
				ViewUtils.getDollarsFromCents(Integer.parseInt(offerCurrentBalance))));

        super.setViewText(findViewById(R.id.dateColumnLabel), Strings.get(R.string.zch_date_label));
        super.setViewText(findViewById(R.id.eventColumnLabel), Strings.get(R.string.zch_column_event));
        super.setViewText(findViewById(R.id.amountColumnLabel), Strings.get(R.string.zch_transaction_amount_label));
        super.setViewText(findViewById(R.id.balanceColumnLabel), Strings.get(R.string.zch_post_balance_line_item));

        ((ListView) findViewById(R.id.zone_cash_history_list)).setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
            // The position indexes zoneCashHistoryList directly, so it relies on the adapter
            // showing that list in the same order.
            PZoneCashHistory zoneCashHistory = zoneCashHistoryList.get(i);

            // Tapping A and then B collapses A and expands B, and tapping B again collapses B
            // while currentExpandedObject stays B.
            if (currentExpandedObject!= null && currentExpandedObject != zoneCashHistory) {
                currentExpandedObject.isExpanded = false;
            }
            zoneCashHistory.isExpanded = !zoneCashHistory.isExpanded;
            currentExpandedObject = zoneCashHistory;
            listAdapter.notifyDataSetChanged();
        });


        // The adapter is built on the same list object, so adding to zoneCashHistoryList and
        // calling notifyDataSetChanged is enough to refresh it.
        listAdapter = new ZoneCashHistoryListAdapter(this, R.layout.zone_cash_history_detail, zoneCashHistoryList);

        ((ListView) findViewById(R.id.zone_cash_history_list)).setAdapter(listAdapter);

        this.loadZoneCashHistory();
    }

    private void loadZoneCashHistory() {
        super.showSpinner(Strings.get(R.string.zch_loading));
        PRestService.getZoneCashHistory(new HashMap<String, String>() {{
            // activityParams comes from the base class and must hold zoneCashId before this
            // request is built.
            put("zoneCashId", activityParams.getString("zoneCashId"));
        }}, (JSONObject jsonResponse) -> {
            super.hideSpinner();
            JSONArray purchaseHistoriesJSON;

            try {
                super.setViewVisibility(findViewById(R.id.no_history), false);
                super.setViewVisibility(findViewById(R.id.zone_cash_history_list), true);

                // A missing "data" key throws JSONException and leads to the empty-state path
                // below, as a failed request does.
                purchaseHistoriesJSON = jsonResponse.getJSONArray("data");

                for (int i =0; i < purchaseHistoriesJSON.length(); i++) {
                    PZoneCashHistory history = new PZoneCashHistory(purchaseHistoriesJSON.getJSONObject(i));
                    // Entries are appended without clearing, so history would be duplicated if
                    // this load ran twice.
                    zoneCashHistoryList.add(history);
                }
                // The refresh is posted to the UI thread so the adapter is only notified there.
                runOnUiThread(() -> listAdapter.notifyDataSetChanged());
            } catch (JSONException e) {
                e.printStackTrace();
                // Empty-state view and list are switched together, so exactly one of them shows.
                super.setViewVisibility(findViewById(R.id.no_history), true);
                super.setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
                ViewUtils.showAPIErrorDialog();
            }
        }, (int statusCode) -> {
            super.hideSpinner();
            super.setViewVisibility(findViewById(R.id.no_history), true);
            super.setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
            ViewUtils.showAPIErrorDialog();
        });
    }
}
