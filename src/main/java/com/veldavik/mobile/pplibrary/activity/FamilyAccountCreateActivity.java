/*
 * Collects a name, an email and a funding wallet for a new family account, then submits them to
 * the server. Choosing a wallet opens the account list and passes along the name and email typed
 * so far. init restores name, email, wallet JSON and card type from this activity's own intent
 * extras. The create button validates the fields in a fixed order. createFamily sends the request
 * on a worker thread, and parseCreateFamilyResponse reports the outcome on the UI thread. On
 * success, the confirmation alert leads back to the family select screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountCreateActivity extends PActivity {

    private EditText nameBox;
    private EditText emailBox;
    private ProgressDialog processDialog;
    /**
     * Card brand from the extras, compared in lower case to pick the wallet button icon. When it
     * is null or an unknown brand, the button gets no icon.
     */
    private String cardType;

    /**
     * Set only when a wallet extra arrived. The create button refuses to submit while this is
     * false, so createFamily runs only after walletData was received.
     */
    private boolean walletAdded = false;
    /**
     * The wallet JSON text exactly as received. Its offer.name labels the wallet button, and its
     * id is sent with the create request.
     */
    private String walletData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_create);
        setupUI(findViewById(R.id.parent));
        init();
    }

    private void init() {
        nameBox = (EditText) findViewById(R.id.createFamilyNameTextBox);
        emailBox = (EditText) findViewById(R.id.createFamilyEmailTextBox);
        processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));

        if (AppData.has("EMAIL_ADDRESS")) {
            emailBox.setText(AppData.getString("EMAIL_ADDRESS"));
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // cardType is read before the wallet extra because setWalletText uses it to choose the
            // icon.
            if (extras.containsKey("cardType")) {
                cardType = extras.getString("cardType");
            }
            if (extras.containsKey("wallet")) {
                walletAdded = true;
                walletData = extras.getString("wallet");
                // A malformed wallet string is only logged. walletAdded stays true and the button
                // keeps its layout text.
                try {
                    JSONObject wallet = new JSONObject(walletData);
                    setWalletText(wallet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // These extras are applied after the stored AppData email, so a familyEmail extra
            // overrides that address.
            if (extras.containsKey("familyName")) {
                nameBox.setText(extras.getString("familyName"));
            }
            if (extras.containsKey("familyEmail")) {
                emailBox.setText(extras.getString("familyEmail"));
            }
        }
    }

    private void setWalletText(JSONObject wallet) {
        Button walletBtn = (Button) findViewById(R.id.createFamilyWalletAddBtn);
        try {
            JSONObject offer = wallet.getJSONObject("offer");
            walletBtn.setText(offer.getString("name"));
            if (cardType == null) {
                walletBtn.setCompoundDrawables(null, null, null, null);
            } else {
                // Lowercasing lets "VISA" or "Visa" match the "visa" case.
                switch (cardType.toLowerCase()) {
                    case "visa":
                        Drawable visa = getResources().getDrawable(R.drawable.card_visa);
                        if (visa != null) {
                            // The bounds are half the intrinsic size, so a 120x80 image is drawn
                            // at 60x40. sd.getDrawable() returns this same wrapped drawable, so
                            // these are the bounds the button uses.
                            visa.setBounds(0, 0, (int) (visa.getIntrinsicWidth() * 0.5), (int) (visa.getIntrinsicHeight() * 0.5));
                            ScaleDrawable sd = new ScaleDrawable(visa, 0, ((float) visa.getIntrinsicWidth()), ((float) visa.getIntrinsicHeight()));
                            walletBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
                        }
                        break;
                    case "mastercard":
                        Drawable mastercard = getResources().getDrawable(R.drawable.card_mastercard);
                        if (mastercard != null) {
                            mastercard.setBounds(0, 0, (int) (mastercard.getIntrinsicWidth() * 0.5), (int) (mastercard.getIntrinsicHeight() * 0.5));
                            ScaleDrawable sd = new ScaleDrawable(mastercard, 0, ((float) mastercard.getIntrinsicWidth()), ((float) mastercard.getIntrinsicHeight()));
                            walletBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
                        }
                        break;
                    case "americanexpress":
                        Drawable amex = getResources().getDrawable(R.drawable.card_amex);
                        if (amex != null) {
                            amex.setBounds(0, 0, (int) (amex.getIntrinsicWidth() * 0.5), (int) (amex.getIntrinsicHeight() * 0.5));
                            ScaleDrawable sd = new ScaleDrawable(amex, 0, ((float) amex.getIntrinsicWidth()), ((float) amex.getIntrinsicHeight()));
                            walletBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
                        }
                        break;
                    default:
                        walletBtn.setCompoundDrawables(null, null, null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends familyFlow plus the current name and email to the account list. This activity is not
     * finished here.
     */
    private void selectFamilyWallet() {
        String name = nameBox.getText().toString();
        String email = emailBox.getText().toString();

        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("familyFlow", true);
        intent.putExtra("familyName", name);
        intent.putExtra("familyEmail", email);
        startActivity(intent);
    }

    public void onAddWalletBtnClick(View v) {
        selectFamilyWallet();
    }

    private boolean checkFamilyName(String familyName) {
        // Only emptiness is checked, so a name made only of spaces passes.
        return familyName.length() > 0;
    }

    private boolean checkFamilyEmail(String email) {
        String emailPtrn = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern emailPattern = Pattern.compile(emailPtrn);
        return emailPattern.matcher(email).matches();
    }

    private void createFamily() {
        // The dialog is shown on the UI thread before the network call starts;
        // parseCreateFamilyResponse dismisses it.
        processDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                PResponse response = null;
                try {
                    // The wallet id is parsed again from walletData here. If parsing fails, only
                    // the stack trace is logged and parseCreateFamilyResponse is not called. The
                    // email is read through the same view id that emailBox refers to.
                    response = PRestService.createFamilyAccount(nameBox.getText().toString(), new JSONObject(walletData).getString("id"), ((EditText) findViewById(R.id.createFamilyEmailTextBox)).getText().toString());
                    parseCreateFamilyResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void parseCreateFamilyResponse(final PResponse response) {
        // The response arrives on the worker thread, so dismissing the dialog and showing alerts
        // are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((processDialog != null) && processDialog.isShowing()) {
                        processDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                JSONObject respObj = response.response;

                try {
                    // Any status other than 200 is reported with the duplicate group name message.
                    if (respObj.getInt("status") == 200) {
                        completeFamilyCreateNotify();
                    } else {
                        showInvalidError(Strings.get(R.string.fac_invalid_group_name_duplicate_title), Strings.get(R.string.fac_invalid_group_name_duplicate_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void completeFamilyCreateNotify() {
        showCreateComplete();
    }

    final void navigateToSelectFamily() {
        navigateBack();
    }

    public void onCreateFamilyBtnClick(View v) {
        // Checks run in this order: name, blank email, email format, wallet. Only the first
        // failure is shown; for example, a blank name with no wallet reports only the name.
        boolean familyNameValid = checkFamilyName(nameBox.getText().toString());
        String email = emailBox.getText().toString();
        boolean emailValid = checkFamilyEmail(email);

        if (!familyNameValid) {
            showInvalidError(Strings.get(R.string.fac_invalid_group_name_title), Strings.get(R.string.fac_invalid_group_name_blank_message));
        } else if (email.length() == 0) {
            showInvalidError(Strings.get(R.string.fac_invalid_email_title), Strings.get(R.string.fac_invalid_email_blank_message));
        } else if (!emailValid) {
            showInvalidError(Strings.get(R.string.fac_invalid_email_title), Strings.get(R.string.fac_invalid_email_message));
        } else if (!walletAdded) {// family account funding source not set
            showInvalidError(Strings.get(R.string.fac_invalid_funding_source_title), Strings.get(R.string.fac_invalid_funding_source_message));
        } else {
            createFamily();
        }
    }

    private void showInvalidError(String title, String message) {
        ViewUtils.alert(this, Strings.get(title), Strings.get(message), false, null);
    }

    private void showCreateComplete() {
        // Confirming this alert calls navigateToSelectFamily, which goes through navigateBack.
        ViewUtils.alert(this, Strings.get(R.string.fac_account_created_title), Strings.get(R.string.fac_account_created_message), false, new Runnable() {
            @Override
            public void run() {
                navigateToSelectFamily();
            }
        });
    }

    @Override
    public void navigateBack() {
        // Back always opens the family select screen and finishes this activity, rather than
        // returning to whatever started it.
        startActivity(new Intent(FamilyAccountCreateActivity.this, FamilyAccountSelectActivity.class));
        finish();
    }

}
