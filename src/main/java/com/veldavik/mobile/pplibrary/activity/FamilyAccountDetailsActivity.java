/*
 * Shows one family account's name and owner, and lets the user leave the family. The family name,
 * family id and owner id come from intent extras. When extras exist, a worker thread fetches the
 * owner details and parseOwnerResponse fills the owner fields on the UI thread. Leaving asks for
 * confirmation first and sends the request off the UI thread. On success, parseLeaveResponse moves
 * to the family select screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountDetailsActivity extends PActivity {

    /**
     * Family id from the extras, used by the leave request. It stays null if the key is missing.
     */
    private String familyId;
    /**
     * Owner id from the extras, passed to the owner-details request. It stays null if the key is
     * missing.
     */
    private String ownerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_details);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {

            if (extras.containsKey("familyName")) {
                setFamilyNameText(extras.getString("familyName"));
            }

            if (extras.containsKey("familyId")) {
                familyId = extras.getString("familyId");
            }

            if (extras.containsKey("ownerId")) {
                ownerId = extras.getString("ownerId");
            }

            // The owner lookup starts only when extras exist, and only after familyId and ownerId
            // have been read.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    PResponse response = PRestService.getFamilyAccountOwnerDetails(ownerId);
                    parseOwnerResponse(response);
                }
            }).start();
        }
    }

    private void setFamilyNameText(String name) {
        TextView nameText = (TextView) findViewById(R.id.familyNameText);
        nameText.setText(name);
    }

    public void onLeaveFamilyButtonClick(View v) {

        // The confirm action runs leaveFamilyAccount on a new thread. The negative button has no
        // action, so it only closes the dialog.
        PDialog d = new PDialog(this, Strings.get(R.string.fagd_leave_confirm_btn), Strings.get(R.string.fagd_leave_family_confirmation_message), new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        leaveFamilyAccount();
                    }
                }).start();
            }
        }, null);

        d.setPositiveButtonText(Strings.get(R.string.yes));
        d.setNegativeButtonText(Strings.get(R.string.no));
        d.show();
    }

    final void leaveFamilyAccount() {
        // The network call runs off the UI thread. Its result goes to parseLeaveResponse, which
        // posts its work back to the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                PResponse response = PRestService.leaveFamily(familyId);
                parseLeaveResponse(response);
            }
        }).start();
    }

    private void parseOwnerResponse(final PResponse response) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject respObj = response.response;
                if (respObj == null) {
                    ViewUtils.showAPIErrorDialog(FamilyAccountDetailsActivity.this);
                    return;
                }
                try {
                    int status = respObj.getInt("status");
                    // Both 200 and 302 count as success; any other status shows the generic API
                    // error dialog.
                    switch (status) {
                        case 200:
                        case 302:
                            JSONObject data = respObj.getJSONObject("data");
                            TextView nameText = (TextView) findViewById(R.id.ownerNameText);
                            PPTextView nameTextLabel = (PPTextView) findViewById(R.id.ownerNameTextLabel);
                            String name = "";
                            name += data.getString("first_name");
                            name += " ";
                            name += data.getString("last_name");

                            // JSONObject.getString returns the text "null" for a JSON null, so
                            // removing it and trimming drops a missing part. For example, a null
                            // first_name with last_name "Lee" gives "null Lee", then " Lee", then
                            // "Lee". If both are null the result is empty, and the name row and
                            // its label are hidden.
                            name = name.replace("null", "").trim();
                            if (name.isEmpty()) {
                                nameTextLabel.setVisibility(View.GONE);
                                nameText.setVisibility(View.GONE);
                            } else {
                                nameTextLabel.setVisibility(View.VISIBLE);
                                nameText.setVisibility(View.VISIBLE);
                                nameText.setText(name);
                            }
                            TextView contactText = (TextView) findViewById(R.id.ownerContactText);
                            // contact_info is shown as given. If the key is missing, getString
                            // throws and the exception is only logged.
                            contactText.setText(data.getString("contact_info"));
                            break;
                        default:
                            ViewUtils.showAPIErrorDialog(FamilyAccountDetailsActivity.this);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void parseLeaveResponse(final PResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject respObj = response.response;
                if (respObj == null) {
                    ViewUtils.showAPIErrorDialog(FamilyAccountDetailsActivity.this);
                    return;
                }
                try {
                    int status = respObj.getInt("status");
                    switch (status) {
                        case 200:
                        case 302:
                            Intent intent = new Intent(FamilyAccountDetailsActivity.this, FamilyAccountSelectActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so pressing back from the list does not
                            // return to a family the user has left.
                            finish();

                            break;
                        default:
                            ViewUtils.showAPIErrorDialog(FamilyAccountDetailsActivity.this);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike the owner lookup, a malformed leave response also shows the API error
                    // dialog.
                    ViewUtils.showAPIErrorDialog(FamilyAccountDetailsActivity.this);
                }
            }
        });
    }

    @Override
    public void navigateBack() {
        // Back opens the family select screen and finishes this activity.
        startActivity(new Intent(FamilyAccountDetailsActivity.this, FamilyAccountSelectActivity.class));
        finish();
    }

}
