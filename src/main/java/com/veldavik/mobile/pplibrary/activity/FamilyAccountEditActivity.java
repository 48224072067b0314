/*
 * Screen for deleting one family account. It takes the wallet, invites, members and family id
 * strings handed in by the previous screen, asks the user to confirm, and sends the delete request
 * off the main thread. The result is shown in a dialog, and on success the user moves to
 * FamilyAccountSelectActivity. Going back instead returns to FamilyAccountManageActivity with all
 * four values passed on again, so that screen can be rebuilt.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONObject;

public class FamilyAccountEditActivity extends PActivity {

    /**
     * These four values are kept only so navigateBack can pass them on, and familyId is also the
     * target of the delete request. Each stays null if its extra is absent.
     */
    private String walletId;
    private String invites;
    private String members;
    private String familyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_edit);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents()
    {
        Bundle bundle = getIntent().getExtras();
        if(null != bundle) {
            if(bundle.containsKey("walletId")) {
                walletId = bundle.getString("walletId");
            }
            if(bundle.containsKey("invites")) {
                invites = bundle.getString("invites");
            }
            if(bundle.containsKey("members")) {
                members = bundle.getString("members");
            }
            if(bundle.containsKey("familyId")) {
                familyId = bundle.getString("familyId");
            }
        }
    }

    private void showFailureDialog() {
        ViewUtils.alert(this, Strings.get(R.string.fae_delete_account_failure_title), Strings.get(R.string.fae_delete_account_failure_message), false, null);
    }

    private void showSuccessDialog() {
        ViewUtils.alert(this, Strings.get(R.string.fae_delete_success_title), Strings.get(R.string.fae_delete_success_message), false,
                () -> navigateToFamilySelect());
    }

    final void navigateToFamilySelect()
    {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }

    final void deleteFamilyAccount()
    {
        // The REST call runs on a new thread, and its result goes straight to parseDeleteResponse
        // on that same thread.
        new Thread(() -> parseDeleteResponse(PRestService.deleteFamilyAccount(familyId))).start();
    }

    /**
     * A status of 200 in the response body gives the success dialog. Any other status, or any
     * exception while reading it, gives the failure dialog; that includes a missing status key or
     * a null response body.
     */
    private void parseDeleteResponse(PResponse res) {
        JSONObject json = res.response;
        try {
            int status = json.getInt("status");
            if (status == 200)
            {
                showSuccessDialog();
            }
            else
            {
                showFailureDialog();
            }
        }
        catch (Exception e)
        { showFailureDialog(); }
    }


    private void confirmFamilyDelete() {
        // Only the positive button has an action: it starts a thread that calls
        // deleteFamilyAccount, which starts its own worker for the request. The negative button is
        // given null.
        PDialog deleteFamilyConfirm = new PDialog(this, Strings.get(R.string.fae_confirm_delete_title),
                Strings.get(R.string.fae_confirm_delete_message), () -> new Thread(() -> deleteFamilyAccount()).start(),null);

        deleteFamilyConfirm.setPositiveButtonText(Strings.get(R.string.yes));
        deleteFamilyConfirm.setNegativeButtonText(Strings.get(R.string.no));
        deleteFamilyConfirm.show();
    }

    public void onDeleteFamilyBtnClick(View v)
    {
        confirmFamilyDelete();
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }
}
