/*
 * Lets a user join a family account with an invite code. onJoinFamily checks the code locally,
 * then joinFamilyAccount sends it on a new thread, and parseResponse handles the reply on that
 * same thread. A status of 200 sets both session family counts to 1 and opens the success screen.
 * Any other status, a null body or a JSON error shows the same error alert, and back navigation
 * always goes to the family account selection screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinFamilyAccountActivity extends PActivity {

    /**
     * Bound once in init; both the validation and the request read its current text.
     */
    private EditText code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family);
        setupUI(findViewById(R.id.parent));


        init();
    }

    private void init() {
        code = (EditText) findViewById(R.id.joinFamilyTextBox);
    }

    /**
     * On join family button click.
     */
    public void onJoinFamily(View view) {
        if (verifyInviteCode(code.getText().toString())) {
            joinFamilyAccount();
        } else {
            ViewUtils.alert(JoinFamilyAccountActivity.this, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_invalid_message), true, null);
        }
    }

    /**
     * An invite code is valid when it has 10 characters and passes the library check.
     */
    private boolean verifyInviteCode(String code) {
        // Example: "AB12CD34EF" passes, "AB12-CD34E" fails on the dash, and a nine-character code
        // fails the length test before isAlphanumeric runs.
        return (code.length() == 10 && StringUtils.isAlphanumeric((CharSequence) code));
    }

    private void joinFamilyAccount() {
        // The blocking PRestService call runs off the UI thread, and parseResponse then runs on
        // this worker thread.
        Thread thread = new Thread(() -> parseResponse(PRestService.joinFamilyAccount(code.getText().toString())));
        thread.start();
    }

    private void parseResponse(PResponse response) {
        JSONObject jsonResponse = response.response;
        try {
            // A null body or any non-200 status falls through to the error alert; a missing status
            // key throws and reaches the same alert through the catch.
            if (jsonResponse != null && jsonResponse.getInt("status") == 200) {
                // Both counts are set to 1 locally rather than refetched from the server.
                Session.setCurrentFamilyCount(1);
                Session.setCurrentMemberFamilyCount(1);
                startActivity(new Intent(this, JoinFamilyAccountSuccessActivity.class));
                // Finishing removes this screen, so going back from the success screen does not
                // return to code entry.
                finish();
            } else {
                ViewUtils.alert(JoinFamilyAccountActivity.this, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_message));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.alert(JoinFamilyAccountActivity.this, Strings.get(R.string.faj_error_title), Strings.get(R.string.faj_invite_error_message));
        }
    }

    @Override
    public void navigateBack() {
        // Back always starts the selection screen explicitly and finishes this one, instead of
        // popping the back stack.
        startActivity(new Intent(JoinFamilyAccountActivity.this, FamilyAccountSelectActivity.class));
        finish();
    }
}
