/*
 * Shows the signed-in parker's family accounts in four lists: families they own, active
 * memberships, and memberships that were removed or deleted. onCreate sets up the views, reads the
 * optional "paymentFlow" extra and starts a background request; the response is parsed on the UI
 * thread, which refills the four shared ArrayLists, builds an adapter per non-empty group and
 * sizes each list to its rows. Tapping an owned or active family opens another screen or, in
 * payment flow, returns the chosen family to the caller. Tapping a removed or deleted family shows
 * an alert whose action reports the notice to the server and then reloads all lists.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ParkerFamilyAccountListAdapter;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PParkerFamilyAccount;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display Family Accounts for this parker
 */
public class FamilyAccountSelectActivity extends PActivity {
    /**
     * Pixel height of one list row plus 30, shared by all four lists; 0 means not yet measured,
     * and the first list whose callback finds rows sets it for the rest of the activity's life.
     */
    private int accountListItemHeight = 0;
    /**
     * Shown once when the screen is set up and dismissed when the first response is parsed;
     * reloads after a notification run without it.
     */
    private ProgressDialog processDialog;
    private ListView familyAccountList;
    private ListView familyAccountDeletedList;
    private ListView familyAccountsRemovedList;
    private ListView familyAccountOwnedList;
    private ParkerFamilyAccountListAdapter familyAccountAdapter;
    private ParkerFamilyAccountListAdapter familyAccountDeletedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountOwnedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountRemovedAdapter;
    /**
     * The four account lists are final and reused on every reload: they are cleared and refilled
     * in parseParkerDataResponse, and click handlers index into them by list position.
     */
    private final ArrayList<PParkerFamilyAccount> parkerAccounts = new ArrayList<PParkerFamilyAccount>();
    private final ArrayList<PParkerFamilyAccount> parkerOwnedAccounts = new ArrayList<PParkerFamilyAccount>();
    private final ArrayList<PParkerFamilyAccount> parkerDeletedAccounts = new ArrayList<PParkerFamilyAccount>();
    private final ArrayList<PParkerFamilyAccount> parkerRemovedAccounts = new ArrayList<PParkerFamilyAccount>();
    /**
     * Id of the removed or deleted family the user last tapped; written on the UI thread just
     * before the alert is shown and read later by the background thread that reports the notice.
     */
    private String familyId;
    /**
     * True when the caller asked for a family to be picked for payment; it hides the owning and
     * joining controls and makes a tap on an active family return a result instead of opening its
     * details.
     */
    private boolean paymentFlow = false;

    /**
     * {@inheritDoc}
     * @see com.veldavik.mobile.pplibrary.activity.PActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_select);
        setupUI(findViewById(R.id.parent));
        // Must run after setContentView, because initComponents looks up every view by id and
        // would get null before the layout is inflated.
        initComponents();
    }

    private void initComponents() {
        // Progress dialog
        processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.fa_loading_message));
        processDialog.show();
        // Get all the lists for display
        familyAccountList = (ListView) findViewById(R.id.parker_family_account_list);
        familyAccountOwnedList = (ListView) findViewById(R.id.parker_family_account_owned_list);
        familyAccountDeletedList = (ListView) findViewById(R.id.deleted_family_account_list);
        final PPTextView manageFamilysTv = (PPTextView) findViewById(R.id.familysYouManageLabel);
        final PPTextView belongToAccountsTv = (PPTextView) findViewById(R.id.familiesYouBelongToLabel);
        familyAccountsRemovedList = (ListView) findViewById(R.id.removed_family_account_list);
        final Button createFamilyBtn = (Button) findViewById(R.id.createFamilyBtn);
        final Button joinFamilyBtn = (Button) findViewById(R.id.joinFamilyBtn);
        final Bundle extras = getIntent().getExtras();
        // With no extras, or no "paymentFlow" key, the flag keeps its default of false.
        if (extras != null && extras.containsKey("paymentFlow")) {
            paymentFlow = extras.getBoolean("paymentFlow");
        }
        // In payment flow only the active-membership list stays relevant, so the owned list, its
        // label, both action buttons and the menu icon are hidden and a back button is shown; the
        // owned list is still filled by the parser, only not visible.
        if (paymentFlow) {
            createFamilyBtn.setVisibility(View.GONE);
            manageFamilysTv.setVisibility(View.GONE);
            joinFamilyBtn.setVisibility(View.GONE);
            familyAccountOwnedList.setVisibility(View.GONE);
            belongToAccountsTv.setVisibility(View.GONE);
            // Set the back button to be visible.
            final ImageView hamburgerMenuBtn = (ImageView) findViewById(R.id.menuImageView);
            final ImageView backBtn = (ImageView) findViewById(R.id.backButton);
            backBtn.setVisibility(View.VISIBLE);
            hamburgerMenuBtn.setVisibility(View.GONE);
        }
        // Started last so every view field used by the parser and its click handlers is already
        // assigned.
        getFamilyAccountsData();
    }

    /**
     * Call to API to get this parker's family accounts in a background thread
     */
    private void getFamilyAccountsData() {
        // The REST call runs on a new thread because Android rejects network access on the main
        // thread; the result is handed back through parseParkerDataResponse, which posts its work
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PResponse r = PRestService.getFamilyAccounts();
                parseParkerDataResponse(r);
            }
        }).start();
    }

    /**
     * Notify "family deleted" dialog
     */
    private void notifyFamilyDeleted() {
        // The Runnable given here leads to setUserNotifiedAccountDeleted, which uses the familyId
        // stored by the deleted-list click handler.
        ViewUtils.alert(this, Strings.get(R.string.fas_family_deleted_dialog_title),
                Strings.get(R.string.fas_family_deleted_dialog_message), false, new Runnable() {
                    @Override
                    public void run() {
                        setUserNotifiedAccountDeleted();
                    }
                });
    }

    /**
     * Notify "family removed" dialog
     */
    private void notifyFamilyRemoved() {
        // Uses the same follow-up as the deleted case, so a removed family is reported through
        // setUserNotifiedFamily with the familyId stored by the removed-list click handler.
        ViewUtils.alert(this, Strings.get(R.string.fas_family_removed_dialog_title),
                Strings.get(R.string.fas_family_removed_dialog_message), false, new Runnable() {
                    @Override
                    public void run() {
                        setUserNotifiedAccountDeleted();
                    }
                });
    }

    /**
     * Set user notified of this deleted account
     */
    final void setUserNotifiedAccountDeleted() {
        // Runs on its own thread so both the notify call and the reload stay off the UI thread;
        // getFamilyAccountsData then starts one more thread for the fetch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PRestService.setUserNotifiedFamily(familyId);
                // The reload runs whatever the notify call returned, and its parse rebuilds every
                // list from the server's current state.
                getFamilyAccountsData();
            }
        }).start();
    }

    /**
     * Parse this parker's data response
     * 
     * @param response
     *            The REST response
     */
    private void parseParkerDataResponse(final PResponse response) {
        // Everything here touches views and adapters, so it is posted to the UI thread; this
        // method itself is called from the background fetch thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On reloads the dialog has already been dismissed, so the isShowing check
                    // skips it; any exception from dismissing is ignored so the response is still
                    // parsed.
                    if (processDialog != null && processDialog.isShowing()) {
                        processDialog.dismiss();
                    }
                } catch (final Exception e) {
                }
                final JSONObject res = response.response;
                // A null body shows the generic API error dialog and leaves the current lists as
                // they are.
                if (res == null) {
                    ViewUtils.showAPIErrorDialog(FamilyAccountSelectActivity.this);
                } else {
                    try {
                        final int resultCode = res.getInt("status");
                        // Only status 200 or 302 updates the screen; any other status leaves the
                        // lists unchanged and shows nothing.
                        if (resultCode == 200 || resultCode == 302) {
                            // All five arrays are read before any list is cleared, so a missing
                            // "data", "member", "owned", "active", "deleted" or "removed" key
                            // throws JSONException here and the previous lists stay on screen.
                            final JSONObject data = res.getJSONObject("data");
                            final JSONObject childrenObject = data.getJSONObject("member");
                            final JSONArray activeAccounts = childrenObject.getJSONArray("active");
                            final JSONArray deletedAccounts = childrenObject.getJSONArray("deleted");
                            final JSONArray ownedAccounts = data.getJSONArray("owned");
                            final JSONArray removedAccounts = childrenObject.getJSONArray("removed");
                            // Clear the arrays of previous data
                            parkerOwnedAccounts.clear();
                            parkerAccounts.clear();
                            parkerDeletedAccounts.clear();
                            parkerRemovedAccounts.clear();
                            // Old adapters from an earlier load are told their data changed right
                            // after the clear, so their lists stop showing rows that are no longer
                            // in the arrays.
                            if (familyAccountOwnedAdapter != null) {
                                familyAccountOwnedAdapter.notifyDataSetChanged();
                            }
                            if (familyAccountAdapter != null) {
                                familyAccountAdapter.notifyDataSetChanged();
                            }
                            if (familyAccountDeletedAdapter != null) {
                                familyAccountDeletedAdapter.notifyDataSetChanged();
                            }
                            if (familyAccountRemovedAdapter != null) {
                                familyAccountRemovedAdapter.notifyDataSetChanged();
                            }
                            // Owned families: each JSON object becomes one PParkerFamilyAccount,
                            // in server order, which is also the order click positions are
                            // resolved in.
                            if (ownedAccounts.length() > 0) {
                                for (int i = 0; i < ownedAccounts.length(); ++i) {
                                    final JSONObject account = ownedAccounts.getJSONObject(i);
                                    final PParkerFamilyAccount newAccount = new PParkerFamilyAccount(account);
                                    parkerOwnedAccounts.add(newAccount);
                                }
                                // Get this user's family accounts and create the list to display
                                familyAccountOwnedAdapter = new ParkerFamilyAccountListAdapter(
                                        FamilyAccountSelectActivity.this, parkerOwnedAccounts, false, false);
                                // A new adapter is built on every load; the two boolean flags are
                                // false, false here, while the removed list passes false, true and
                                // the deleted list true, false.
                                familyAccountOwnedAdapter
                                        .setNotifyDataSetChangedCallback(new ParkerFamilyAccountListAdapter.FamilyAccountNotifyDataSetChangedCallback() {
                                            @Override
                                            public void onNotifyDataSetChanged(final List fullList) {
                                                // An empty list leaves the height alone, and it also
                                                // keeps getView(0, ...) from being asked for a row
                                                // that does not exist.
                                                if (fullList.size() > 0) {
                                                    final ViewGroup.LayoutParams params = familyAccountOwnedList
                                                            .getLayoutParams();
                                                    // The row height is measured only once, from
                                                    // whichever list gets here first, and reused for all
                                                    // four lists on this and later loads.
                                                    if (accountListItemHeight == 0) {
                                                        final View item = familyAccountOwnedAdapter.getView(0, null,
                                                                familyAccountOwnedList);
                                                        // measure(0, 0) passes MeasureSpec UNSPECIFIED with
                                                        // size 0 for both axes, so the row reports its
                                                        // natural size before it is attached to any parent.
                                                        item.measure(0, 0);
                                                        accountListItemHeight = item.getMeasuredHeight();
                                                        accountListItemHeight += 30; // Padding hack
                                                    }
                                                    // Fixes the list height to show all rows without
                                                    // scrolling; for example a measured row of 90 px
                                                    // becomes 120 after the added 30, and three owned
                                                    // families give a height of 3 * 120 = 360.
                                                    params.height = familyAccountOwnedAdapter.getCount()
                                                            * accountListItemHeight;
                                                    familyAccountOwnedList.setLayoutParams(params);
                                                }
                                            }
                                        });
                                // Called after the callback is registered, so the height code in
                                // the callback can run for this adapter before it is attached to
                                // the list.
                                familyAccountOwnedAdapter.notifyDataSetChanged();
                                familyAccountOwnedList.setAdapter(familyAccountOwnedAdapter);
                                familyAccountOwnedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view,
                                                            final int position, final long id) {
                                        // The position is used as an index into
                                        // parkerOwnedAccounts, so it only matches while the
                                        // adapter shows that list in the same order.
                                        final PParkerFamilyAccount clickedAccount = parkerOwnedAccounts
                                                .get(position);

                                        final Intent familyAccountManageActivity = new Intent(
                                                FamilyAccountSelectActivity.this,
                                                FamilyAccountManageActivity.class);
                                        familyAccountManageActivity.putExtra(
                                                "familyId", clickedAccount.getId());
                                        // Each JSON extra has its own try so that a missing
                                        // "members.active" array does not also skip "walletId" and
                                        // "invites"; a missing array only leaves that extra out of
                                        // the Intent.
                                        try {
                                            familyAccountManageActivity.putExtra(
                                                    "members", clickedAccount
                                                            .getAccountDetails().getJSONObject("members")
                                                            .getJSONArray("active").toString());
                                        } catch (final JSONException e) {
                                            e.printStackTrace();
                                        }
                                        familyAccountManageActivity.putExtra(
                                                "walletId",
                                                clickedAccount.getWalletId());
                                        try {
                                            // Logs the family's full account details JSON before
                                            // the pending invites are read from it.
                                            PLog.i(clickedAccount.getAccountDetails().toString());
                                            familyAccountManageActivity.putExtra(
                                                    "invites", clickedAccount
                                                            .getAccountDetails().getJSONObject("invites")
                                                            .getJSONArray("pending").toString());
                                        } catch (final JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The manage screen replaces this one, because finish
                                        // removes this activity from the back stack.
                                        startActivity(familyAccountManageActivity);
                                        finish();
                                    }
                                });
                            }
                            // Removed memberships follow the same build, measure and click pattern
                            // as owned families, but a tap stores the family id and shows the
                            // "family removed" alert instead of opening a screen.
                            if (removedAccounts.length() > 0) {
                                for (int i = 0; i < removedAccounts.length(); ++i) {
                                    final JSONObject account = removedAccounts.getJSONObject(i);
                                    final PParkerFamilyAccount newAccount = new PParkerFamilyAccount(account);
                                    parkerRemovedAccounts.add(newAccount);
                                }
                                familyAccountRemovedAdapter = new ParkerFamilyAccountListAdapter(
                                        FamilyAccountSelectActivity.this, parkerRemovedAccounts, false, true);
                                familyAccountRemovedAdapter
                                        .setNotifyDataSetChangedCallback(new ParkerFamilyAccountListAdapter.FamilyAccountNotifyDataSetChangedCallback() {
                                            @Override
                                            public void onNotifyDataSetChanged(final List fullList) {
                                                if (fullList.size() > 0) {
                                                    final ViewGroup.LayoutParams params = familyAccountsRemovedList
                                                            .getLayoutParams();
                                                    if (accountListItemHeight == 0) {
                                                        final View item = familyAccountRemovedAdapter.getView(0, null,
                                                                familyAccountsRemovedList);
                                                        item.measure(0, 0);
                                                        accountListItemHeight = item.getMeasuredHeight();
                                                        accountListItemHeight += 30; // Padding hack
                                                    }
                                                    params.height = familyAccountRemovedAdapter.getCount()
                                                            * accountListItemHeight;
                                                    familyAccountsRemovedList.setLayoutParams(params);
                                                }
                                            }
                                        });
                                familyAccountRemovedAdapter.notifyDataSetChanged();
                                familyAccountsRemovedList.setAdapter(familyAccountRemovedAdapter);
                                familyAccountsRemovedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view,
                                                            final int position, final long id) {
                                        // familyId must be set before the alert is shown, because
                                        // the alert's action sends this id to the server.
                                        familyId = parkerRemovedAccounts.get(position).getId();
                                        notifyFamilyRemoved();
                                    }
                                });
                            } else {
                                // An empty removed group hides its list; the list is not made
                                // visible again in this method if a later reload finds removed
                                // families.
                                familyAccountsRemovedList.setVisibility(View.GONE);
                            }
                            // Deleted memberships mirror the removed group: a tap stores the
                            // family id and shows the "family deleted" alert.
                            if (deletedAccounts.length() > 0) {
                                for (int i = 0; i < deletedAccounts.length(); ++i) {
                                    final JSONObject account = deletedAccounts.getJSONObject(i);
                                    final PParkerFamilyAccount newAccount = new PParkerFamilyAccount(account);
                                    parkerDeletedAccounts.add(newAccount);
                                }
                                familyAccountDeletedAdapter = new ParkerFamilyAccountListAdapter(
                                        FamilyAccountSelectActivity.this, parkerDeletedAccounts, true, false);
                                familyAccountDeletedAdapter
                                        .setNotifyDataSetChangedCallback(new ParkerFamilyAccountListAdapter.FamilyAccountNotifyDataSetChangedCallback() {
                                            @Override
                                            public void onNotifyDataSetChanged(final List fullList) {
                                                if (fullList.size() > 0) {
                                                    final ViewGroup.LayoutParams params = familyAccountDeletedList
                                                            .getLayoutParams();
                                                    if (accountListItemHeight == 0) {
                                                        final View item = familyAccountDeletedAdapter.getView(0, null,
                                                                familyAccountDeletedList);
                                                        item.measure(0, 0);
                                                        accountListItemHeight = item.getMeasuredHeight();
                                                        accountListItemHeight += 30; // Padding hack
                                                    }
                                                    params.height = familyAccountDeletedAdapter.getCount()
                                                            * accountListItemHeight;
                                                    familyAccountDeletedList.setLayoutParams(params);
                                                }
                                            }
                                        });
                                familyAccountDeletedAdapter.notifyDataSetChanged();
                                familyAccountDeletedList.setAdapter(familyAccountDeletedAdapter);
                                familyAccountDeletedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view,
                                                            final int position, final long id) {
                                        familyId = parkerDeletedAccounts.get(position).getId();
                                        notifyFamilyDeleted();
                                    }
                                });
                            } else {
                                // An empty deleted group hides its list, the same as the removed
                                // group.
                                familyAccountDeletedList.setVisibility(View.GONE);
                            }
                            // Active memberships are the only list whose tap acts differently in
                            // payment flow; if the array is empty nothing is hidden or rebuilt
                            // here, so the list keeps the adapter from any earlier load.
                            if (activeAccounts.length() > 0) {
                                for (int i = 0; i < activeAccounts.length(); ++i) {
                                    final JSONObject account = activeAccounts.getJSONObject(i);
                                    final PParkerFamilyAccount newAccount = new PParkerFamilyAccount(account);
                                    parkerAccounts.add(newAccount);
                                }
                                // Get this user's family accounts and create the list to display
                                familyAccountAdapter = new ParkerFamilyAccountListAdapter(
                                        FamilyAccountSelectActivity.this, parkerAccounts, false, false);
                                familyAccountAdapter
                                        .setNotifyDataSetChangedCallback(new ParkerFamilyAccountListAdapter.FamilyAccountNotifyDataSetChangedCallback() {
                                            @Override
                                            public void onNotifyDataSetChanged(final List fullList) {
                                                if (fullList.size() > 0) {
                                                    final ViewGroup.LayoutParams params = familyAccountList
                                                            .getLayoutParams();
                                                    if (accountListItemHeight == 0) {
                                                        final View item = familyAccountAdapter.getView(0, null,
                                                                familyAccountList);
                                                        item.measure(0, 0);
                                                        accountListItemHeight = item.getMeasuredHeight();
                                                        accountListItemHeight += 30; // Padding hack
                                                    }
                                                    params.height = familyAccountAdapter.getCount()
                                                            * accountListItemHeight;
                                                    familyAccountList.setLayoutParams(params);
                                                }
                                            }
                                        });
                                familyAccountAdapter.notifyDataSetChanged();
                                familyAccountList.setAdapter(familyAccountAdapter);
                                familyAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view,
                                                            final int position, final long id) {
                                        // In payment flow the tap ends this screen with a result
                                        // rather than opening a new screen.
                                        if (paymentFlow) {
                                            // Return the selected family and its wallet to the caller
                                            final PParkerFamilyAccount clickedAccount = parkerAccounts.get(position);
                                            final Intent parkingPlanResults = new Intent();
                                            // The family's wallet id is returned under
                                            // "zoneCashId" and its family id under
                                            // "currentFamilyId", so the caller must read those
                                            // keys.
                                            parkingPlanResults.putExtra("zoneCashId",
                                                    clickedAccount.getWalletId());
                                            parkingPlanResults.putExtra("currentFamilyId",
                                                    clickedAccount.getId());
                                            // 129 is the result code the caller gets back with
                                            // these extras.
                                            setResult(129,
                                                    parkingPlanResults);
                                            finish();
                                        } else {
                                            // Start the family account activity for the selected item.
                                            final PParkerFamilyAccount clickedAccount = parkerAccounts.get(position);
                                            final Intent familyAccountDetailsActivity = new Intent(
                                                    FamilyAccountSelectActivity.this,
                                                    FamilyAccountDetailsActivity.class);
                                            familyAccountDetailsActivity.putExtra(
                                                    "familyId", clickedAccount.getId());
                                            familyAccountDetailsActivity.putExtra(
                                                    "familyName",
                                                    clickedAccount.getName());
                                            familyAccountDetailsActivity.putExtra(
                                                    "ownerId",
                                                    clickedAccount.getOwnerId());
                                            // Unlike the owned-family path, this activity is not
                                            // finished, so going back from the details screen
                                            // returns to this list.
                                            startActivity(familyAccountDetailsActivity);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (final JSONException e) {
                        // A malformed entry or missing key is only logged; lists already refilled
                        // before the failure keep their partial contents and no error is shown.
                        e.printStackTrace();
                    }
                }
            }
        });

        // This code is posted to the UI thread right after the parsing work, so it runs after the
        // posted block. setScrollContainer(false) keeps
        // these lists from being resized as scroll containers when the window adjusts for the soft
        // keyboard.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeated on every parse, including reloads after a notification, which is
                // harmless because the call only sets a flag on the same three views.
                familyAccountList.setScrollContainer(false);
                familyAccountOwnedList.setScrollContainer(false);
                familyAccountDeletedList.setScrollContainer(false);
            }
        });
    }

    /**
     * Select joinFamily button. Starts the flow to join a family account.
     *
     * @param view
     *            The current activity view
     */
    public void onJoinFamily(final View view) {
        // This screen is finished before the join flow starts, so going back from it does not
        // return to this list.
        startActivity(new Intent(FamilyAccountSelectActivity.this, JoinFamilyAccountActivity.class));
        finish();
    }

    /**
     * Select createFamily button. Starts the flow to create a family account.
     *
     * @param view
     *            The current activity view
     */
    public void onCreateFamily(final View view) {
        // Like joining, creating a family finishes this screen so going back does not return to
        // the old list.
        startActivity(new Intent(FamilyAccountSelectActivity.this, FamilyAccountCreateActivity.class));
        finish();
    }
}
