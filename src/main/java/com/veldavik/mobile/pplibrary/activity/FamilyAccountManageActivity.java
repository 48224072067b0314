/*
 * Shows a family account's members, its pending-invite count and its payment wallet, built from
 * JSON strings passed in the launching intent plus one parker-status request. onCreate shows a
 * spinner and calls getFamilyDetails. That method reads the extras, parses the members and invites
 * arrays, fills the list through displayMembers, starts the wallet lookup through setWalletDetails
 * and writes the counts. The lookup's success callback stores the matching zone-cash entry in
 * zoneCashAccount, and the wallet-details button does nothing until that is set. The navigation
 * handlers forward the raw JSON strings so later screens can reopen this one with the same data.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.FamilyAccountMemberListAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountMember;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageActivity extends PActivity {
    /**
     * Pixel height of one member row plus 30 of padding; 0 means not yet measured, so the
     * measurement happens once, on the first data-change callback.
     */
    private int accountListItemHeight = 0;

    private FamilyAccountMemberListAdapter familyAccountMemberAdapter;
    private ListView familyAccountMemberList;
    /**
     * Member objects in adapter order; item clicks index into it by position, which stays correct
     * because the adapter is built on this same list.
     */
    private final ArrayList<PFamilyAccountMember> memberList = new ArrayList<>();
    private String familyId;
    private String invitesStr;
    /**
     * Stays null when the invites string fails to parse, because invites are parsed first and the
     * exception skips this assignment; setMemberCounts then reports 0 members.
     */
    private JSONArray members;
    private String membersStr;
    private String walletId;
    /**
     * Set only when the parker-status response has a zone-cash entry whose id equals walletId;
     * while null, onWalletDetailsBtnClick returns without navigating.
     */
    private PParkerZoneCash zoneCashAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_manage);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // Only the success and error callbacks in getParkerData hide this spinner.
        showSpinner(Strings.get(R.string.fa_loading_message));
        familyAccountMemberList = (ListView) findViewById(R.id.manageFamilyMemberList);
        getFamilyDetails();
    }

    private void displayMembers() {
        TextView familyAccountMembersNoMembersLabel = (TextView) findViewById(R.id.manageFamilyNoMembersLabel);
        TextView familyAccountMembersDetailLabel = (TextView) findViewById(R.id.manageFamilyNoMembersHelpLabel);

        // With an empty members array, the list stays without an adapter and the two help labels
        // are shown instead.
        if(members.length() > 0) {
            familyAccountMembersNoMembersLabel.setVisibility(View.GONE);
            familyAccountMembersDetailLabel.setVisibility(View.GONE);
            for (int i = 0; i < members.length(); i++) {
                try {
                    // Each element is rebuilt as a new JSONObject from its text; an element that
                    // fails to parse is logged and left out, so memberList can be shorter than
                    // members.
                    JSONObject fam = new JSONObject(members.getJSONObject(i).toString());
                    PFamilyAccountMember familyAccountMember = new PFamilyAccountMember(fam);
                    memberList.add(familyAccountMember);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            familyAccountMemberAdapter = new FamilyAccountMemberListAdapter(this, R.layout.family_account_member, memberList);
            // Resize the list so that every member row is shown
            familyAccountMemberAdapter.setNotifyDataSetChangedCallback(new FamilyAccountMemberListAdapter.FamilyAccountNotifyDataSetChangedCallback() {
                @Override
                public void onNotifyDataSetChanged(List param) {
                    // Only row 0 is measured, and every row is assumed to share its height: a
                    // 90-pixel row gives 120 per row, so 3 members make the list 360 pixels tall.
                    if (0 == FamilyAccountManageActivity.this.accountListItemHeight) {
                        final View item = familyAccountMemberAdapter.getView(0, null, familyAccountMemberList);
                        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        FamilyAccountManageActivity.this.accountListItemHeight = item.getMeasuredHeight() + 30;
                    }

                    familyAccountMemberList.getLayoutParams().height = (familyAccountMemberAdapter.getCount() * accountListItemHeight);
                }
            });
            familyAccountMemberAdapter.notifyDataSetChanged();
            familyAccountMemberList.setAdapter(familyAccountMemberAdapter);
            familyAccountMemberList.setOnItemClickListener((parent, view, position, id) -> {
                final PFamilyAccountMember fam = memberList.get(position);
                goToManageActivity(fam);
            });
        }else {
            familyAccountMembersNoMembersLabel.setVisibility(View.VISIBLE);
            familyAccountMembersDetailLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the member's fields along with the raw family strings, which the member screen needs
     * to rebuild this screen when it navigates back.
     */
    private void goToManageActivity(PFamilyAccountMember familyAccountMember) {
        final Intent i = new Intent(this, FamilyAccountManageMemberActivity.class);
        i.putExtra("familyId", familyId);
        i.putExtra("invites", invitesStr);
        i.putExtra("memberEmail", familyAccountMember.getEmailAddress());
        i.putExtra("memberId", familyAccountMember.getId());
        i.putExtra("memberName", familyAccountMember.getName());
        i.putExtra("memberPhone", familyAccountMember.getPhoneNumber());
        i.putExtra("members", membersStr);
        i.putExtra("walletId", walletId);
        startActivity(i);
    }

    /**
     * Does nothing unless the extras contain walletId, in which case no counts are written and no
     * wallet request is made. If the invites string is malformed, invites stays 0 and members
     * stays null, but the wallet lookup and counts still run.
     */
    private void getFamilyDetails(){
        int invites = 0;
        Bundle extras = getIntent().getExtras();
        if(extras!=null && extras.containsKey("walletId")){
            familyId = extras.getString("familyId");
            invitesStr = extras.getString("invites");
            membersStr = extras.getString("members");
            walletId = extras.getString("walletId");

                try {
                    invites = new JSONArray(invitesStr).length();
                    members = new JSONArray(membersStr);
                    displayMembers();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            setWalletDetails(walletId);
            setMemberCounts(invites);
        }
    }

    private void setMemberCounts(int invites) {

        View memberCountLabel = findViewById(R.id.manageFamilyMemberCount);
        // With three parsed members this shows the plural label, a space and 3.
        setViewText(memberCountLabel, Strings.get(R.string.famg_count_plural_label) + " " + (null != members ? members.length() : 0));

        View pendingInviteCountLabel = findViewById(R.id.manageFamilyMemberPendingCount);
        setViewText(pendingInviteCountLabel,  Strings.get(R.string.famg_pending_invites) + " " + invites);
    }

    /**
     * Fetches the whole parker status and scans data.paymentmethods.zonecash for the entry whose
     * id equals offerId.
     */
    private void getParkerData(final String offerId) {
        final JSONCallback onSuccess = parker -> {
            hideSpinner();
            try {
                JSONObject paymentMethods = parker.getJSONObject("data").getJSONObject("paymentmethods");

                JSONArray accounts = paymentMethods.getJSONArray("zonecash");

                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject offer = accounts.getJSONObject(i);

                    // The first matching id wins and the loop stops; with no match,
                    // zoneCashAccount stays null and the wallet text is left unchanged.
                    if (offer.getString("id").equals(offerId)) {
                        zoneCashAccount = new PParkerZoneCash(offer);

                        final ImageView cardTypeImage = (ImageView) findViewById(R.id.cardTypeImage);
                        setViewVisibility(cardTypeImage, null != zoneCashAccount.getOfferCard());

                        // Wallet text prefers the card's friendly name built from its type and
                        // tail, then a PayPal label when a PayPal id exists, else a fixed fallback
                        // string.
                        if(null != zoneCashAccount.getOfferCard()) {
                            // The card image is set inside runOnUiThread.
                            runOnUiThread(() -> cardTypeImage.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard())));

                            final String walletId = Strings.getCardFriendlyName(zoneCashAccount.getOfferCard().getCardType(),  zoneCashAccount.getOfferCard().getCardTail());
                            setViewText(findViewById(R.id.walletText), walletId);
                        } else if (null != zoneCashAccount.getPaypalId()) {
                            final String walletId = Strings.get(R.string.payment_method_paypal);
                            setViewText(findViewById(R.id.walletText), walletId);
                        } else {
                            final String walletId = "No Payment Method";
                            setViewText(findViewById(R.id.walletText), walletId);
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                // A missing key or wrong type anywhere in the response path ends the scan and
                // shows the API error dialog.
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        };

        final StatusCallback onError = status -> {
            hideSpinner();

            ViewUtils.showAPIErrorDialog();
        };

        PRestService.getParkerStatus(onSuccess, onError);
    }

    private void setWalletDetails(String walletId) {
        getParkerData(walletId);
    }

    /**
     * Starts the zone-cash history screen with the account's balance in cents, name and id plus
     * the family strings, then closes this screen.
     */
    public void onWalletDetailsBtnClick(View view){
        if (null == zoneCashAccount) {
            return;
        }
        Intent i = new Intent(this, ZoneCashHistoryActivity.class);
        i.putExtra("invites", invitesStr);
        i.putExtra("members", membersStr);
        i.putExtra("offerCurrentBalance",zoneCashAccount.getBalanceInCents());
        i.putExtra("offerName", zoneCashAccount.getName());
        i.putExtra("walletId",walletId);
        i.putExtra("zoneCashId", zoneCashAccount.getId());
        startActivity(i);
        finish();
    }

    /**
     * Only familyId is forwarded to the invite screen; this screen closes.
     */
    public void onAddMemberBtnClick(View view){
        Intent i = new Intent(this, FamilyAccountInviteActivity.class);
        i.putExtra("familyId", familyId);
        startActivity(i);
        finish();
    }

    public void onEditFamilyClick(View view){
        Intent i = new Intent(this, FamilyAccountEditActivity.class);
        i.putExtra("familyId", familyId);
        i.putExtra("invites", invitesStr);
        i.putExtra("members", membersStr);
        i.putExtra("walletId", walletId);
        startActivity(i);
        finish();
    }

    @Override
    public void navigateBack() {
        final Intent i = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(i);

        finish();
    }
}
