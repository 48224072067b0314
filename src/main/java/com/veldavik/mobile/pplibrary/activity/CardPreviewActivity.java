package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPreviewActivity extends PActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_preview);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * The Payment Cards button shows when card billing equals 1 or card wallet funding is enabled.
     * The PayPal notes show only when the cpa_paypal_notes string is present.
     */
    private void initComponents()
    {
        // Enable the menu manually
        setMenuEnabled(true);

        //region Enable / disable the Payment Cards button
        setViewVisibility(
                findViewById(R.id.paymentCardsButton),
                MobileApp.getOperatorSettings().getCardBillingEnabled() == 1 ||
                MobileApp.getOperatorSettings().isWalletFundingCCEnabled());
        //endregion

        setViewVisibility(findViewById(R.id.paypalDescriptionTextView), Strings.isPresent(R.string.cpa_paypal_notes));
    }

    /*
        Event handlers
     */

    /**
     * When the Privacy link is clicked
     * @param view View
     */
    public void onPrivacyClick(View view)
    {
        Router.go(PrivacyActivity.class);
    }

    /**
     * When the Paypal button is clicked
     * @param view View
     */
    public void onPaypalButtonClick(View view)
    {
        // Add Paypal if not added yet, otherwise ask whether to remove it
        if (!AppData.getBoolean("PAYPAL_APPROVED"))
            addPaypal();
        else
        {
            // Confirming runs deactivatePaypal(). The null callback means dismissing with "no"
            // does nothing.
            final PDialog dialog = new PDialog(this, Strings.get(R.string.cpa_remove_paypal), Strings.get(R.string.cpa_remove_paypal_message), () -> deactivatePaypal(), null);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        }
    }

    /**
     * When the Payment Cards button is clicked
     * @param view View
     */
    public void onCardsButtonClick(View view)
    {
        // Tell CardListActivity that it is being opened from CardPreviewActivity
        Router.go(CardListActivity.class, new HashMap<String, Object>() {{ put("fromCardPreviewActivity", true); }});
    }

    /*
        Activity results
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the PayPal login started with request code 123 in parseAddPaypalResponse() is
        // handled here; other request codes are ignored.
        if (requestCode == 123)
        {
            // Result 124 is treated as success and sets PAYPAL_APPROVED, so the next PayPal click
            // offers removal instead of adding. Result codes other than 124 and 126 show nothing.
            if (resultCode == 124)
            {
                ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.paypal_add_success), false, null);
                AppData.setBoolean("PAYPAL_APPROVED", true);
            }
            else if (resultCode == 126)
            {
                // A 126 result without an Intent is dropped silently and no alert is shown.
                if (data == null)
                    return;

                // Get the error message from the activity result
                String errorMessage = data.getStringExtra("error") != null ? data.getStringExtra("error") : Strings.get(R.string.paypal_add_access_denied);
                // Falls back to the access-denied text when the result carries no "error" extra.
                ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), errorMessage, false, null);
            }
        }
    }

    /*
        API calls
     */

    private void addPaypal()
    {
        showSpinner(Strings.get(R.string.loading));
        // The REST call runs on this background thread, and the response is parsed on the UI thread.
        new Thread(() -> { PResponse response = PRestService.addPaypal(); runOnUiThread(() -> parseAddPaypalResponse(response)); }).start();
    }

    final void deactivatePaypal()
    {
        showSpinner(Strings.get(R.string.loading));
        new Thread(() -> parseDeactivatePaypalResponse(PRestService.deactivatePaypal())).start();
    }

    /*
         API response parsers
     */

    private void parseDeactivatePaypalResponse(PResponse response)
    {
        // The spinner is hidden before any branch runs, so it is cleared on success, on error and
        // on a null response.
        hideSpinner();

        final JSONObject jsonResponse = response.response;
        if (jsonResponse != null)
        {
            try
            {
                // If status = 200, the deactivation was successful
                int status = jsonResponse.getInt("status");
                // Only status 200 clears PAYPAL_APPROVED. In every other branch the flag stays
                // set. A 404 without errorcode 853 shows no message at all.
                if (status == 200)
                {
                    // Remove the authorization flag
                    AppData.remove("PAYPAL_APPROVED");
                }
                // If status = 404 there is an error
                else if (status == 404)
                {
                    // errorcode 853 means the user has an ongoing session
                    if (jsonResponse.has("errorcode") && jsonResponse.getInt("errorcode") == 853)
                    {
                        ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.paypal_ongoing_session_error));
                    }
                }
                else
                    ViewUtils.showAPIErrorDialog(this);
            } catch (JSONException e)
            {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog(this);
            }
        }
        else
            ViewUtils.showAPIErrorDialog(this);
    }

    private void parseAddPaypalResponse(PResponse response)
    {
        hideSpinner();

        final JSONObject jsonResponse = response.response;
        if (jsonResponse != null)
        {
            try
            {
                int status = jsonResponse.getInt("status");
                // A 200 response missing "data" or "token" throws JSONException, which the catch
                // below turns into the generic API error dialog.
                if (status == 200)
                {
                    // Get the Paypal token
                    String token = jsonResponse.getJSONObject("data").getString("token");

                    // Start the Paypal login for a result, so that onActivityResult() is called once it finishes. Provide it with the Paypal token.
                    Intent intent = new Intent(this, PaypalLoginActivity.class);
                    intent.putExtra("token", token);

                    // Request code 123 must match the check in onActivityResult(), or the result
                    // is never handled.
                    startActivityForResult(intent, 123);
                }
                else if (status == 404)
                    ViewUtils.showAPIErrorDialog(this);
                else
                    ViewUtils.showAPIErrorDialog(this);
            } catch (JSONException e)
            {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog(this);
            }
        }
        else
            ViewUtils.showAPIErrorDialog(this);
    }
}
