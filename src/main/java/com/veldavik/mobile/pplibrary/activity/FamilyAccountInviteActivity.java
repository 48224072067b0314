/*
 * Screen for one family account's pending invites: it lists them, lets the user cancel one by
 * tapping it, and sends new invites by email or mobile number. The family id comes from the
 * launching intent and serves two purposes: it picks this family out of server responses, and it
 * is the target of new invites. Both the status load and the removal response feed their pending
 * array into drawPendingInvites, which refills inviteList, rebuilds the adapter and resizes the
 * list view to fit its rows.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.FamilyAccountInviteListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountInvite;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountInviteActivity extends PActivity {

    private String familyId;
    private FamilyAccountInviteListAdapter familyAccountInviteListAdapter;
    /**
     * Cached height in pixels of one list row plus padding. 0 means it has not been measured yet,
     * so the first non-empty redraw measures it and later redraws reuse it.
     */
    private int accountListItemHeight = 0;
    private ListView familyAccountInviteList;
    /**
     * Set by onSendInviteBtnClick just before sendInviteCode, and read on the worker thread when
     * the invite is sent: "+1" for a mobile number, empty for an email.
     */
    private String selectedPrefix = "";
    /**
     * Backs both the adapter and the item click handler, so a clicked row's position indexes
     * straight into it. Each redraw refills it rather than replacing it.
     */
    private final ArrayList<PFamilyAccountInvite> inviteList = new ArrayList<>();
    private EditText memberNameBox;
    private EditText emailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_invite);
        setupUI(findViewById(R.id.parent));

        init();
    }

    private void init() {
        showSpinner(Strings.get(R.string.fa_loading_message));

        getAccountData();
        getParkerData();

        familyAccountInviteList = findViewById(R.id.pendingFamilyInviteList);

        memberNameBox = findViewById(R.id.inviteMemberNameBox);
        emailInput = findViewById(R.id.emailBox);
    }

    private void getAccountData()
    {
        Bundle bundle = getIntent().getExtras();
        if(null != bundle) {
            if(bundle.containsKey("familyId")) {
                familyId = bundle.getString("familyId");
            }
        }
    }

    final void getParkerData() {
        // The success callback walks data.familyaccounts.owned for the entry whose id equals
        // familyId and draws that entry's invites.pending array. If no entry matches, the list is
        // left as it was, and any missing key shows the API error dialog.
        PRestService.getParkerStatus((response) -> {
            hideSpinner();

            try {
                JSONObject jsonData = response.getJSONObject("data");
                JSONObject jsonFa = jsonData.getJSONObject("familyaccounts");
                JSONArray owned = jsonFa.getJSONArray("owned");

                for(int i = 0; i < owned.length(); i++) {
                    JSONObject pendingFa = owned.getJSONObject(i);
                    if(pendingFa.getString("id").equals(familyId)) {
                        JSONObject pendingInviteObj = pendingFa.getJSONObject("invites");
                        drawPendingInvites(pendingInviteObj.getJSONArray("pending"));
                        break;
                    }
                }

            } catch (JSONException e){
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, (statusCode) -> {
            hideSpinner();
            ViewUtils.showAPIErrorDialog();
        });
    }

    private void parseRemovePendingFamilyAccountInviteResponse(PResponse res) {
        // This is reached on the worker thread from removePendingInvite, so the dialogs and the
        // redraw are moved onto the UI thread.
        runOnUiThread(() -> {
            hideSpinner();

            JSONObject json = res.response;

            try {
                // A null body or any status other than 200 shows the API error dialog. Here owned
                // sits directly under data, one level shallower than in the parker status response
                // read by getParkerData.
                if(json != null && json.getInt("status") == 200) {
                    JSONObject jsonData = json.getJSONObject("data");
                    JSONArray owned = jsonData.getJSONArray("owned");

                    for(int i = 0; i < owned.length(); i++) {
                        JSONObject pendingFa = owned.getJSONObject(i);
                        if(pendingFa.getString("id").equals(familyId)) {
                            JSONObject pendingInviteObj = pendingFa.getJSONObject("invites");
                            drawPendingInvites(pendingInviteObj.getJSONArray("pending"));
                            break;
                        }
                    }
                } else {
                    ViewUtils.showAPIErrorDialog();
                }
            } catch(JSONException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        });
    }

    private void drawPendingInvites(JSONArray pendingInvites)
    {
        inviteList.clear();
        for(int i = 0; i < pendingInvites.length(); i++) {
            try {
                // Each element is copied into a new JSONObject through its string form before
                // being wrapped. An element that fails to parse is logged and skipped, so the list
                // can end up shorter than the server array.
                JSONObject accountData = new JSONObject(pendingInvites.getJSONObject(i).toString());
                PFamilyAccountInvite pfa = new PFamilyAccountInvite(accountData);
                inviteList.add(pfa);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        // Draw pending invites
        familyAccountInviteListAdapter = new FamilyAccountInviteListAdapter(this, R.layout.family_account_invite, inviteList);
        // Sizes the list view to show every row, with height = row height × row count. For
        // example, a 120 px row becomes 150 px with the 30 px added, and three invites give a 450
        // px list. An empty list leaves the height unchanged.
        familyAccountInviteListAdapter.setNotifyDataSetChangedCallback(list -> {
            if (!list.isEmpty()) {
                ViewGroup.LayoutParams lp = familyAccountInviteList.getLayoutParams();
                if(accountListItemHeight == 0) {
                    View itemView = familyAccountInviteListAdapter.getView(0, null, familyAccountInviteList);
                    // Passing 0 for both specs measures with no size limit
                    // (MeasureSpec.UNSPECIFIED), which gives the row's natural height.
                    itemView.measure(0, 0);
                    accountListItemHeight = itemView.getMeasuredHeight();
                    accountListItemHeight += 30;
                }

                lp.height = accountListItemHeight * familyAccountInviteListAdapter.getCount();
                familyAccountInviteList.setLayoutParams(lp);
            }

        });
        familyAccountInviteListAdapter.notifyDataSetChanged();
        familyAccountInviteList.setAdapter(familyAccountInviteListAdapter);

        // Tapping a row asks whether to cancel the invite at the same position in inviteList.
        familyAccountInviteList.setOnItemClickListener(
                (parent, view, position, id) -> confirmDeleteInviteClick(inviteList.get(position).getId()));
    }

    // Delete pending family account invite

    private void confirmDeleteInviteClick(String inviteId) {
        PDialog inviteConfirm = new PDialog(this, Strings.get(R.string.fai_delete_invite_confirm_title), Strings.get(R.string.fai_delete_invite_confirm_message),
                () -> removePendingInvite(inviteId),null);
        inviteConfirm.setPositiveButtonText(Strings.get(R.string.yes));
        inviteConfirm.setNegativeButtonText(Strings.get(R.string.no));
        inviteConfirm.show();
    }

    private void removePendingInvite(String inviteId) {
        new Thread(() -> parseRemovePendingFamilyAccountInviteResponse(PRestService.removePendingFamilyAccountInvite(inviteId))).start();
    }

    /**
     * A mobile number must be exactly 10 characters, and the characters themselves are not
     * checked: "5551234567" passes, but "555-123-4567" (12 characters) fails. Emails are checked
     * by ViewUtils.validateEmail.
     */
    private boolean isInputValid(String contactInfo, boolean isSelectedInputMobile) {
        if(isSelectedInputMobile) {
            return contactInfo.length() == 10;
        } else {
            return ViewUtils.validateEmail(contactInfo);
        }
    }

    // Send pending family account invite

    private void showSuccessDialog() {
        ViewUtils.alert(this, Strings.get(R.string.fai_invite_sent_success_title), Strings.get(R.string.fai_invite_sent_success_message), false,
                () -> {
                    // Once the user dismisses the success dialog, the invites are fetched again so
                    // the new invite shows among the pending ones.
                    getParkerData();
                });
    }

    private void showErrorDialog(String errorCode) {
        String message;
        // Integer.parseInt throws on a non-numeric code. Because this runs inside parseResponse's
        // try block, that error is caught there and the API error dialog is shown instead.
        int errCode = Integer.parseInt(errorCode);

        // Codes 858 to 861 get their own messages, and any other code falls back to the generic
        // failure message. All of them share the invalid-contact title.
        switch (errCode) {
            case 858:
                message = Strings.get(R.string.fai_error_member_already_exists);
                break;
            case 859:
                message = Strings.get(R.string.fai_error_invite_already_exists);
                break;
            case 860:
                message = Strings.get(R.string.fai_error_invalid_contact_info);
                break;
            case 861:
                message = Strings.get(R.string.fai_error_group_owner_invite_message);
                break;
            default:
                message = Strings.get(R.string.fai_error_create_invite_failed);
                break;
        }

        ViewUtils.alert(this, Strings.get(R.string.fai_contact_info_invalid_title), message, false,
                null);
    }

    public void onSendInviteBtnClick(View v) {
        String memberName = ((EditText)findViewById(R.id.inviteMemberNameBox)).getText().toString();
        String contactInfo = emailInput.getText().toString();
        boolean isMobile = false;

        // Input without an @ is treated as a mobile number with the +1 prefix, and anything else
        // as an email. So "a@b" goes to email validation and "5551234567" to the 10-character
        // check.
        if(!contactInfo.contains("@")) {
            isMobile = true;
            selectedPrefix = "+1";
        } else {
            selectedPrefix = "";
        }

        if(isInputValid(contactInfo, isMobile)) {
            sendInviteCode(contactInfo, memberName);
        }
        else {
            ViewUtils.alert(this, Strings.get(R.string.fai_contact_info_invalid_title),
                    Strings.get(R.string.fai_contact_info_invalid_message), false,
                    null);
        }
    }

    private void sendInviteCode(String contactInfo, String memberName) {
        new Thread(() -> this.parseResponse(PRestService.sendFamilyAccountInvite(contactInfo, familyId, memberName, selectedPrefix))).start();
    }

    private void parseResponse(PResponse res) {
        JSONObject json = res.response;
        try {
            // A null body or a missing status key throws and is caught below, which shows the API
            // error dialog. A non-200 status passes the errorcode key to showErrorDialog.
            int status = json.getInt("status");
            if (status == 200) {
                // The fields are cleared only on success, so a failed invite leaves the user's
                // input in place to correct.
                runOnUiThread(() -> {
                    memberNameBox.setText("");
                    emailInput.setText("");
                });
                showSuccessDialog();
            } else {
                showErrorDialog(json.getString("errorcode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showAPIErrorDialog();
        }
    }


    @Override
    public void navigateBack() {
        Intent accountIntent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(accountIntent);
        finish();
    }
}
