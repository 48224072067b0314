/*
 * Shows one family member's name and either their phone or their email, and removes the member
 * after a yes/no confirmation. All state comes from intent extras set by
 * FamilyAccountManageActivity; the family, invites, members and wallet strings are held only to
 * pass back. On confirmation, deleteFamilyMember calls the server on a new thread, drops the
 * member from the members JSON string and calls navigateBack, which reopens the manage screen with
 * the reduced list.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageMemberActivity extends PActivity {
    private String familyId;
    private String invites;
    private String memberId;
    /**
     * Raw JSON array text of all members; deleteFamilyMember rewrites it without the removed
     * member before navigateBack forwards it.
     */
    private String members;
    private String walletId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_manage_member);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        Bundle extras = getIntent().getExtras();
        // Without extras no field is set and no member details are written.
        if(extras != null) {
            String memberName = null;
            String memberPhone = null;
            String memberEmail = null;
            if(extras.containsKey("memberId")){
                memberId = extras.getString("memberId");
            }
            if(extras.containsKey("memberName")){
                memberName = extras.getString("memberName");
            }
            if(extras.containsKey("memberPhone")){
                memberPhone = extras.getString("memberPhone");
            }
            if(extras.containsKey("memberEmail")){
                memberEmail = extras.getString("memberEmail");
            }
            walletId = extras.getString("walletId");
            familyId = extras.getString("familyId");
            members = extras.getString("members");
            invites = extras.getString("invites");
            writeMemberDetails(memberName, memberPhone, memberEmail);

        }
    }

    private void writeMemberDetails(String memberName, String memberPhone, String memberEmail) {
        PPTextView nameView = (PPTextView) findViewById(R.id.manageFamilyMemberNameData);
        PPTextView phoneView = (PPTextView) findViewById(R.id.manageFamilyMemberPhoneData);
        PPTextView emailView = (PPTextView) findViewById(R.id.manageFamilyMemberEmailData);
        PPTextView nameLabelView = (PPTextView) findViewById(R.id.manageFamilyMemberNameLabel);
        PPTextView phoneLabelView = (PPTextView) findViewById(R.id.manageFamilyMemberPhoneLabel);
        PPTextView emailLabelView = (PPTextView) findViewById(R.id.manageFamilyMemberEmailLabel);

        // A null, empty or whitespace-only name hides both the name value and its label.
        if(memberName != null && !memberName.trim().equals("")){
            nameView.setText(memberName);
        } else {
            nameView.setVisibility(View.GONE);
            nameLabelView.setVisibility(View.GONE);
        }

        // A non-null phone, even an empty one, wins and hides the email row; otherwise the email
        // is shown as given, even when null.
        if(memberPhone != null){
            phoneView.setText(memberPhone);
            emailView.setVisibility(View.GONE);
            emailLabelView.setVisibility(View.GONE);
        } else {
            emailView.setText(memberEmail);
            phoneView.setVisibility(View.GONE);
            phoneLabelView.setVisibility(View.GONE);
        }
    }

    final void deleteFamilyMember() {
        // The server call, the JSON edit and navigateBack all run on this new thread, not the UI
        // thread.
        final Thread deleteFamilyMemberThread = new Thread(() -> {
            try {
                PRestService.removeFamilyMember(memberId);

                // Parsed again from the string each time, so the edit works on the list as last
                // forwarded.
                JSONArray membersArray = new JSONArray(members);
                for(int i = 0; i < membersArray.length(); i++){
                    JSONObject mem = membersArray.getJSONObject(i);
                    String id = mem.getString("id");
                    // If no id matches memberId, members is left unchanged and navigateBack is
                    // never called, so the screen stays open.
                    if(id.equals(memberId)){
                        // JSONArray.remove is only available from KitKat on
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            membersArray.remove(i);
                        } else {
                            // Copies the elements into a list, drops index i and rebuilds the
                            // array: with three members and a match at 1, members 0 and 2 remain
                            // in order.
                            ArrayList<JSONObject> memberList = JSONUtils.jsonArrayToList(membersArray);
                            memberList.remove(i);
                            membersArray = new JSONArray(memberList);
                        }

                        members = membersArray.toString();
                        navigateBack();
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        deleteFamilyMemberThread.start();
    }

    public void onRemoveMemberBtnClick(View view) {
        final String confirmText = "Are you sure you would like to delete this member from your family?";

        final Runnable removeMemberCallback = new Runnable() {
            @Override
            public void run() {
                deleteFamilyMember();
            }
        };

        // Deletion runs only through removeMemberCallback, passed to the dialog with null as the
        // second action and shown with Yes and No labels.
        final PDialog pDialog = new PDialog(this, "Confirm", confirmText, removeMemberCallback, null);

        pDialog.setPositiveButtonText(Strings.get(R.string.yes));
        pDialog.setNegativeButtonText(Strings.get(R.string.no));
        pDialog.show();
    }

    @Override
    public void navigateBack() {
        Intent i = new Intent(this,FamilyAccountManageActivity.class);
        i.putExtra("walletId", walletId);
        i.putExtra("members", members);
        i.putExtra("invites", invites);
        i.putExtra("familyId", familyId);
        startActivity(i);
        finish();
    }
}
