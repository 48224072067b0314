/*
 * Provides the screen where a user types or scans a payment card, validates it, and registers it
 * with the server. Each setting (accepted card types, ZIP, CVV, save-card toggle, friendly name,
 * scan button) comes from the ZoneCash offer passed in the intent when there is one, and otherwise
 * from operator settings. Saving runs a chain of three calls: getPCITokens fetches a token,
 * storeCard trades it with the card details for a card hash and type, and saveCard attaches the
 * card to the account. After a successful save, session flags and intent parameters decide whether
 * to buy a ZoneCash offer, create a PIN, set a wallet funding source, or return to a payment
 * screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.TransitPaymentMethodActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.CardType;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for entering a new payment card and saving it
 */
public class CardUpdateActivity extends PActivity {

   /**
    * Year and Month spinners
    */
   private Spinner yearSpinner;
   /**
    * Both spinners hold Integer items, so getSelectedItem().toString() gives unpadded values such
    * as "3" for March. Those strings are validated and sent to the server as the expiry month and
    * year.
    */
   private Spinner monthSpinner;

   /**
    * The year range is inclusive of both ends, so the current year plus eleven gives twelve
    * selectable years.
    */
   private static final int YEARS_AHEAD = 11;
   /**
    * Months are listed 1 through 12, matching the 1-based expiryMonth returned by the scanner.
    * Calendar.MONTH is 0-based, which is why cardIsValid adds one.
    */
   private static final int MONTH_COUNT = 12;

   /**
    * Entry boxes
    */
   private EditText cvvTextBox;
   /**
    * This box is read in cardIsValid and sent as zipCode, whether or not isZipEnabled hides it.
    */
   private EditText billingZipTextBox;
   private EditText cardNumberTextBox;
   /**
    * The friendly name is filled automatically by the card-number watcher and by a scan result. It
    * stays editable and is sent as cardName in saveCard.
    */
   private EditText cardNameField;

   /**
    * saveCard maps this switch to the useOnce flag: "0" when isEnabled() reports true, "1"
    * otherwise.
    */
   private ToggleSwitch saveCardToggleSwitch;

   /**
    * The button is disabled as soon as a save starts. The failure paths in the save chain turn it
    * back on, so it can't start the token/store/save chain twice.
    */
   private Button saveCardButton;

   /**
    * New card after it is created
    */
   private PCard newCard;

   /**
    * The ZoneCash account to which we are adding a card; null otherwise.
    */
   private PParkerZoneCash zoneCashAccount;

   /**
    * List adapters for spinners
    */
   private CustomArrayAdapter<Integer> monthsAdapter, yearsAdapter;

   /**
    * Resolved once in onCreate before initComponents, because every is*Enabled helper and
    * getAcceptedCardTypes read it when there is no ZoneCash account.
    */
   private POperatorSettings operatorSettings;

   /**
    * Guards against reacting to our own text changes while reformatting the card number
    */
   private boolean textChangeGuard = true;

   /**
    * Text watcher for automatic formatting of card number text box
    *
    * It should be used like this:  cardField.addTextChangedListener(this.onCardTextChangeListener);
    *
    */
   private final TextWatcher onCardTextChangeListener = new TextWatcher() {

      // Runs after every edit, including the watcher's own setText, so textChangeGuard must be
      // false while the reformatted text is written or the method would call itself again.
      @Override
      public void afterTextChanged(Editable editable) {
         // An empty box is ignored, so clearing the number leaves the friendly name unchanged.
         if (editable.length() > 0 && CardUpdateActivity.this.textChangeGuard) {
            // fromBin can recognise a card from its leading digits before the number is complete,
            // so grouping is applied while the user is still typing.
            final CardType theCard =
                    CardType.fromBin(CardUpdateActivity.this.cardNumberTextBox.getText().toString());
            if (theCard.isValid()) {
               CardUpdateActivity.this.textChangeGuard = false;
               CardUpdateActivity.this.cardNumberTextBox.setText(theCard.format());
               CardUpdateActivity.this.textChangeGuard = true;
               // Replacing the text would otherwise leave the cursor at its old index. Moving it
               // to the end of the formatted string lets typing continue after the inserted
               // separators.
               CardUpdateActivity.this.cardNumberTextBox.setSelection(theCard.format().length());
            }

            // A second lookup on the complete number decides the friendly name. Only a number that
            // fromNumber accepts gets one, built from the card type and its last four digits.
            CardType cardType = CardType.fromNumber(CardUpdateActivity.this.cardNumberTextBox.getText().toString());

            if (cardType.isValid()) {

               CardUpdateActivity.this.cardNameField.setText(Strings.getCardFriendlyName(cardType.getType(),
                  cardType.getCardNumber().substring(cardType.getCardNumber().length() - 4)));
            } else {
               // An incomplete or invalid number clears the name, so a stale name from an earlier
               // number doesn't stay behind.
               CardUpdateActivity.this.cardNameField.getText().clear();
            }
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

   };

   /**
    * Initial setup of the activity
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The order matters: operator settings must be loaded before initComponents, because the
      // visibility helpers it calls read them.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_card_update);

      setupUI(findViewById(R.id.parent));

      getOperatorSettings();

      initComponents();

      // RESULT_CANCELED is the default until saveCard succeeds and sets RESULT_OK.
      // openPaymentMethodActivity may later replace it with 114.
      setResult(RESULT_CANCELED);
   }

   /**
    * Settings of the current zone take precedence. The app-wide settings are used when there is no
    * zone or it carries no settings.
    */
   private void getOperatorSettings() {
      if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
         this.operatorSettings = Session.getZone().getOperatorSettings();
      } else {
         this.operatorSettings = MobileApp.getOperatorSettings();
      }
   }

   /**
    * Scan card using card.io library
    */
   private void initiateCardScan() {
      // Request code 117 is matched in onActivityResult. The scanner must return an expiry date
      // but not a CVV or postal code, so those fields are still typed by hand.
      Intent scanIntent = new Intent(this, CardIOActivity.class);
      scanIntent.putExtra("io.card.payment.requireExpiry", true);
      scanIntent.putExtra("io.card.payment.requireCVV", false);
      scanIntent.putExtra("io.card.payment.requirePostalCode", false);
      startActivityForResult(scanIntent, 117);
   }

   @Override
   public void navigateBack() {
      // A card opened because none was on file goes back to a payment method screen instead of
      // simply closing.
      boolean missingCardOnFile = this.activityParams.getBoolean("missingCardOnFile", false);
      if (missingCardOnFile) {
         openPaymentMethodActivity();
      } else {
         finish();
      }
   }

   /**
    * Handle save button click, where we read card data from UI, validate it, and then create card
    *
    * @param sender the source view
    */
   public void onSaveButtonClick(View sender) {
      // The button is disabled first so a double tap can't start a second save while validation or
      // the confirmation dialog is pending.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            saveCardButton.setEnabled(false);
         }
      });

      // cardIsValid shows its own alert on failure, so the else branch only needs to re-enable the
      // button.
      if (cardIsValid()) {
         if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            // The buy amount in cents fills both placeholders of the confirmation message. For
            // example, "500" would appear twice in whatever form getDollarsFromCents gives it.
            final String message = Strings.get(R.string.zcp_zone_cash_confirmation_message,
                    ViewUtils.getDollarsFromCents(this.activityParams.getString("buyamountincents")),
                    ViewUtils.getDollarsFromCents(this.activityParams.getString("buyamountincents")));

            // The positive action starts the save chain. The negative action only re-enables the
            // button, leaving the entered data in place.
            PDialog dialog = new PDialog(this, Strings.get(R.string.zcp_zone_cash_confirmation_title), message,
                    CardUpdateActivity.this::getPCITokens, () -> runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  saveCardButton.setEnabled(true);
               }
            }));

            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));

            dialog.show();
         } else {
            CardUpdateActivity.this.getPCITokens();
         }
      }else{
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               saveCardButton.setEnabled(true);
            }
         });
      }

   }

   /**
    * Init all components of the UI
    */
   private void initComponents() {
      // The offer must be parsed before any helper below runs, since a non-null zoneCashAccount
      // switches every setting to the offer's values. Bad JSON is logged and leaves it null, so
      // operator settings apply.
      final String zoneCashData = this.activityParams.getString("zoneCashData", null);
      if (zoneCashData != null) {
         try {
            this.zoneCashAccount = new PParkerZoneCash(new JSONObject(zoneCashData));
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      // Card Number
      this.cardNumberTextBox = (EditText)findViewById(R.id.cardNumberTextBox);
      this.cardNumberTextBox.addTextChangedListener(this.onCardTextChangeListener);
      this.findViewById(R.id.scanButtonLayout).setOnClickListener(view -> CardUpdateActivity.this.initiateCardScan());

      // Hide the "Scan Card button" if it's disabled
      setViewVisibility(findViewById(R.id.scanButtonLayout), isCardScanEnabled());

      // Populate the Month and Year Spinners
      this.monthSpinner = (Spinner)findViewById(R.id.monthSpinner);
      this.populateMonthSpinner();

      this.yearSpinner = (Spinner)findViewById(R.id.yearSpinner);
      this.populateYearSpinner();

      // ZIP/CVV
      this.billingZipTextBox = (EditText)findViewById(R.id.zipCodeTextBox);
      setViewVisibility(this.billingZipTextBox, isZipEnabled());
      setViewVisibility(findViewById(R.id.zipCodeTextView), isZipEnabled());

      this.cvvTextBox = (EditText)findViewById(R.id.cvvTextBox);
      setViewVisibility(this.cvvTextBox, isCvvEnabled());
      setViewVisibility(findViewById(R.id.cvvTextLabel), isCvvEnabled());

      // When only one of CVV and ZIP is shown, let it fill the row
      final int weight = 1;

      // When only one of ZIP and CVV is visible, it gets weight 1 so it spans the row. With both
      // or neither visible the layout weights stay as they are.
      if (isZipEnabled() && !isCvvEnabled()) {
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.billingZipTextBox.getLayoutParams();
         params.weight = weight;
         this.billingZipTextBox.setLayoutParams(params);
      } else if (isCvvEnabled() && !isZipEnabled()) {
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.cvvTextBox.getLayoutParams();
         params.weight = weight;
         this.cvvTextBox.setLayoutParams(params);
      }

      // The spacers separate the ZIP and CVV columns, so they are shown only when both fields are
      // visible.
      setViewVisibility(findViewById(R.id.spacer), isZipEnabled() && isCvvEnabled());

      setViewVisibility(findViewById(R.id.label_spacer), isZipEnabled() && isCvvEnabled());

      ToggleSetting saveCardToggleSetting = (ToggleSetting)findViewById(R.id.saveCardToggleSetting);
      //we are not allowing to save card on file when user is resetting his pin.
      setViewVisibility(saveCardToggleSetting, isSaveCardEnabled() && !Session.getIsPinResetInProgress());
      // The switch is enabled even when its row is hidden, so saveCard sends the same useOnce
      // value in that case.
      this.saveCardToggleSwitch = saveCardToggleSetting.getToggleSwitch();
      this.saveCardToggleSwitch.setEnabled(true);

      this.cardNameField = (EditText)findViewById(R.id.cardNameTextBox);
      // determine whether the friendly name field should be hidden
      setViewVisibility(findViewById(R.id.friendlyCardNameView), isCardNameEnabled());

      this.saveCardButton = (Button)findViewById(R.id.saveCardButton);

      // Text changes if we are resetting the pin
      if (Session.getIsPinResetInProgress() && !this.activityParams.getBoolean("newCardOK", false)) {
         ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_confirm_window_title));
         ((TextView)findViewById(R.id.pinResetText)).setText(Strings.get(R.string.cau_pinreset_text,
            this.activityParams.getString("confirmCardTail", "")));
         findViewById(R.id.pinResetText).setVisibility(View.VISIBLE);
         findViewById(R.id.cardNumberTextView).setVisibility(View.GONE);
         this.saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
      } else if (this.activityParams.getBoolean("zcFundingSourceFlow", false)
         && this.operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
         ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_window_title));
      } else {
         ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_add_window_title));
      }

      // This check runs after the header branch, so the ZoneCash signup flow always gets the
      // review label, whatever the header says.
      if (this.activityParams.getBoolean("whitelabelsignupzonecash", false)) {
         this.saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
      }

      // Card type icons (i.e. Visa, etc.)
      ((LinearLayout)findViewById(R.id.ccIcons)).removeAllViews();
      // One icon is added for each accepted type, and each is a square one-eighth of the screen
      // width. On a 1080-pixel-wide screen that is 135 by 135 pixels. Every icon except the last
      // gets a right margin.
      for (int x = 0; x < this.getAcceptedCardTypes().length; x++) {
         ImageView imgView = new ImageView(getApplicationContext());

         final int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
         final int divider = 8;
         final int size = screenWidth / divider;
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
         if (x < this.getAcceptedCardTypes().length - 1) {
            params.rightMargin = (int)getResources().getDimension(R.dimen.accepted_card_type_images_margin_right);
         }
         imgView.setLayoutParams(params);

         // Names are matched without regard to case. A type outside these four still adds an
         // ImageView, but with no image.
         if (this.getAcceptedCardTypes()[x].equalsIgnoreCase("Visa")) {
            imgView.setImageResource(R.drawable.card_visa);
         } else if (this.getAcceptedCardTypes()[x].equalsIgnoreCase("Discover")) {
            imgView.setImageResource(R.drawable.card_discover);
         } else if (this.getAcceptedCardTypes()[x].equalsIgnoreCase("Mastercard")) {
            imgView.setImageResource(R.drawable.card_mastercard);
         } else if (this.getAcceptedCardTypes()[x].equalsIgnoreCase("AmericanExpress")) {
            imgView.setImageResource(R.drawable.card_amex);
         }

         ((LinearLayout)findViewById(R.id.ccIcons)).addView(imgView);
      }
   }

   /**
    * Populate the month spinner with list of months
    */
   private void populateMonthSpinner() {
      // Months 1 to 12, so an adapter position equals the month minus one.
      List<Integer> monthsList = buildNumberList(1, MONTH_COUNT);
      this.monthsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row,
         R.layout.spinner_row, R.id.spinnerRow, monthsList);
      this.monthSpinner.setAdapter(this.monthsAdapter);
   }

   /**
    * Populate the year spinner with list of years
    */
   private void populateYearSpinner() {
      Calendar today = Calendar.getInstance();
      // If the current year is Y, the list runs from Y to Y+11. No past year can be chosen.
      List<Integer> yearsList = buildNumberList(today.get(Calendar.YEAR),
         today.get(Calendar.YEAR) + YEARS_AHEAD);
      this.yearsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row,
         R.layout.spinner_row, R.id.spinnerRow, yearsList);
      this.yearSpinner.setAdapter(this.yearsAdapter);
   }

   /**
    * Create a list of integers from specified range (inclusive)
    *
    * @param fromInt start of range
    * @param toInt   end of range
    * @return a list of integers from this range
    */
   private List<Integer> buildNumberList(int fromInt, int toInt) {
      // Both ends are included. If fromInt is greater than toInt, the loop never runs and the list
      // is empty.
      List<Integer> returnList = new ArrayList<>();

      for (int i = fromInt; i <= toInt; i++) {
         returnList.add(i);
      }

      return returnList;
   }

   /**
    * Check if the card is valid (uses current values on UI)
    *
    * @return true if card number passes all checks
    */
   private boolean cardIsValid() {
      // All values come straight from the UI, including the CVV and ZIP fields when they are
      // hidden. The checks below run in order, and the first failing one shows its alert and makes
      // the method return false.
      String cardNumber = this.cardNumberTextBox.getText().toString();
      String month = this.monthSpinner.getSelectedItem().toString();
      String year = this.yearSpinner.getSelectedItem().toString();
      String zipCode = this.billingZipTextBox.getText().toString();
      String cvv = this.cvvTextBox.getText().toString();

      if (!CardType.fromNumber(cardNumber).isValid()) {
         ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title),
            Strings.get(R.string.pa_invalid_card_message));
      } else if (!Arrays.asList(this.getAcceptedCardTypes()).contains(
         CardType.fromNumber(cardNumber).getOperatorSetting())) {
         ViewUtils.alert(this, Strings.get(R.string.cpa_card_not_accepted_title),
            Strings.get(R.string.cpa_card_not_accepted, TextUtils.join(", ", this.getAcceptedCardTypes())));
      } else if (Integer.parseInt(year) <= Calendar.getInstance().get(Calendar.YEAR) &&
         Integer.parseInt(month) < Calendar.getInstance().get(Calendar.MONTH) + 1) {
         ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_expiration_off));
      } else if (isZipEnabled() && (zipCode.length() < 2 || zipCode.length() > 16)) {
         ViewUtils.alert(this, Strings.get(R.string.pa_invalid_zip_title), Strings.get(R.string.pa_invalid_zip));
      } else if (isCvvEnabled() && !validateCvv(cardNumber, cvv)) {
         ViewUtils.alert(this, Strings.get(R.string.pa_invalid_cvv_title), Strings.get(R.string.pa_invalid_cvv));
      } else {
         return true;
      }

      return false;
   }

   /**
    * Determine whether the CVV code entered by the user is valid for the given card number
    *
    * @param number the card number to validate the CVV code against
    * @param cvv    The CVV to validate
    * @return true if the CVV code is valid, otherwise false.
    */
   private boolean validateCvv(String number, String cvv) {
      // The pattern comes from the type detected for the card number. find() succeeds if the regex
      // matches any part of the CVV, so whether the whole value must match depends on the regex
      // itself.
      CardType ccType = CardType.fromNumber(number);
      Pattern pattern = Pattern.compile(ccType.getCvvRegex());
      Matcher matcher = pattern.matcher(cvv);
      return (matcher.find());
   }

   /**
    * Get PCI tokens from the server
    */
   final void getPCITokens() {
      // Only the spinner text differs: the ZoneCash signup flow charges the card in the same
      // chain.
      if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
         CardUpdateActivity.this.showSpinner(Strings.get(R.string.cau_charging_card));
      } else {
         CardUpdateActivity.this.showSpinner(Strings.get(R.string.saving));
      }

      PRestService.getPCITokens((JSONObject response) -> {
         try {
            // Only the first token in data.tokens is used. A missing data object, an empty array
            // or a missing key throws JSONException and goes to the error branch.
            String token = response
               .getJSONObject("data")
               .getJSONArray("tokens")
               .get(0).toString();
            storeCard(token);
         } catch (JSONException ex) {
            ex.printStackTrace();
            hideSpinner();
            CardUpdateActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  saveCardButton.setEnabled(true);
               }
            });
            ViewUtils.showAPIErrorDialog();
         }
      }, (int status) -> {
         // On an HTTP failure the status is not inspected. Each failure hides the spinner,
         // re-enables the button and shows the generic API error.
         hideSpinner();

         CardUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               saveCardButton.setEnabled(true);
            }
         });
         ViewUtils.showAPIErrorDialog();
      });
   }

   private void storeCard(final String token) {
      PRestService.storeCard(new HashMap<String, String>() {{
         put("accessToken", token);
         // The formatted number is deformatted before sending, while the expiry uses the spinner
         // values as they are.
         put("cardNumber", CardType.deformat(cardNumberTextBox.getText().toString()));
         put("customerId", AppData.getString("PARKER_ID"));
         // CVV and ZIP are sent here only when their fields are enabled.
         if (isCvvEnabled()) {
            put("cvv", cvvTextBox.getText().toString());
         }
         put("expMonth", monthSpinner.getSelectedItem().toString());
         put("expYear", yearSpinner.getSelectedItem().toString());
         if (isZipEnabled()) {
            put("zipCode", billingZipTextBox.getText().toString());
         }
      }}, (JSONObject response) -> {
         try {
            // The server sends data as a JSON string, not a nested object, so it is parsed a
            // second time before cardhash and cardtype are read.
            JSONObject data = new JSONObject(response.getString("data"));
            saveCard(data.getString("cardhash"), data.getString("cardtype"));
         } catch (JSONException ex) {
            ex.printStackTrace();
            hideSpinner();
            CardUpdateActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  saveCardButton.setEnabled(true);
               }
            });
            ViewUtils.showAPIErrorDialog();
         }
      }, (JSONObject response) -> {
         hideSpinner();
         CardUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               saveCardButton.setEnabled(true);
            }
         });
         try {
            // The server's own title and message are shown only when both are present and
            // non-empty. Otherwise the generic invalid-card text is used.
            if (!response.isNull("reasonclienttitle")
               && !"".equals(response.getString("reasonclienttitle"))
               && (!response.isNull("reasonclientmsg"))
               && !"".equals(response.getString("reasonclientmsg"))) {
               ViewUtils.alert(this,
                  response.getString("reasonclienttitle"),
                  response.getString("reasonclientmsg"));
            } else {
               ViewUtils.alert(this,
                  Strings.get(R.string.pa_invalid_card_title),
                  Strings.get(R.string.pa_invalid_card_error));
            }

         } catch (JSONException ex) {
            ex.printStackTrace();
            ViewUtils.showAPIErrorDialog();
         }
      }, (int status) -> {
         hideSpinner();
         CardUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               saveCardButton.setEnabled(true);
            }
         });
         ViewUtils.showAPIErrorDialog();
      });
   }

   private void saveCard(final String cardHash, final String cardType) {
      // The tail assumes at least four digits. cardIsValid has already accepted the number through
      // CardType, so the deformatted value is expected to be a full card number.
      final String cardNumber = CardType.deformat(this.cardNumberTextBox.getText().toString());
      PRestService.saveCard(new HashMap<String, String>() {{
         put("cardHash", cardHash);
         put("cardName", cardNameField.getText().toString());
         put("cardTail", cardNumber.substring(cardNumber.length() - 4));
         put("cardType", cardType);
         // Unlike storeCard, this request always includes cvv and zipCode, even when those fields
         // are hidden.
         put("cvv", cvvTextBox.getText().toString());
         put("expMonth", monthSpinner.getSelectedItem().toString());
         put("expYear", yearSpinner.getSelectedItem().toString());
         // multipleCardSupport is "1" unless the operator is set to 1 for ZoneCash-only payment.
         put("multipleCardSupport", operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() !=
                 1 ? "1" : "0");
         put("resetPin", Session.getIsPinResetInProgress() ? "1" : "0");
         put("useOnce", saveCardToggleSwitch.isEnabled() ? "0" : "1");
         put("zipCode", billingZipTextBox.getText().toString());
      }}, (JSONObject response) -> {
         hideSpinner();
         try {
            // The response holds the full list of payment methods. The new card is the one whose
            // cardid matches data.cardid. If none matches, newCard keeps its earlier value, which
            // is null on first use.
            JSONObject data = response.getJSONObject("data");
            JSONObject pm = data.getJSONObject("paymentmethods");
            JSONArray cards = pm.getJSONArray("cards");
            for (int x = 0; x < cards.length(); x++) {
               if (cards.getJSONObject(x).getString("cardid").equals(data.getString("cardid"))) {
                  newCard = new PCard(cards.getJSONObject(x));
               }
            }

            // Success is recorded before routing. The first matching case wins, in this order:
            // ZoneCash or fast-pass purchase, PIN reset, missing card on file, redirect to
            // PaymentActivity, new-offer funding source, and plain back navigation.
            CardUpdateActivity.this.setResult(RESULT_OK);
            Session.setParkerHasSetCard(true);

            if (activityParams.getBoolean("whitelabelsignupzonecash", false) ||
                activityParams.getBoolean("fastPassFlow", false)) {
               CardUpdateActivity.this.purchaseZoneCashOffer();
            } else if (Session.getIsPinResetInProgress()) {
               ViewUtils.alert(
                  CardUpdateActivity.this, Strings.get(R.string.success),
                  Strings.get(R.string.pa_success_message), false,
                  CardUpdateActivity.this::openCreatePinActivity);
            } else if (activityParams.getBoolean("missingCardOnFile", false)) {
               CardUpdateActivity.this.openPaymentMethodActivity();
            } else if (Session.getRedirectBackTo() != null &&
               Session.getRedirectBackTo().equals("PaymentActivity")) {
               // The redirect marker is cleared before leaving, so a later save doesn't redirect
               // again.
               Session.setRedirectBackTo(null);
               CardUpdateActivity.this.openPaymentMethodActivity();
            } else if (activityParams.getBoolean("newOfferCardFlow", false)) {
               CardUpdateActivity.this.setWalletFundingSource();
            } else {
               CardUpdateActivity.this.navigateBack();
            }
         } catch (JSONException ex) {
            ex.printStackTrace();
            CardUpdateActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  saveCardButton.setEnabled(true);
               }
            });
            ViewUtils.showAPIErrorDialog();
         }
      }, (JSONObject response) -> {
         hideSpinner();
         CardUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               saveCardButton.setEnabled(true);
            }
         });
         try {
            // Known error codes map to their string resources: 103 to the invalid-card error, 205
            // to the active-session error, and 104 to the Amex message. Any other or missing code
            // shows the generic API error.
            if (!response.isNull("errorcode") && response.getInt("errorcode") == 103) {
               ViewUtils.alert(CardUpdateActivity.this,
                  Strings.get(R.string.pa_invalid_card_title),
                  Strings.get(R.string.pa_invalid_card_error));
            } else if (!response.isNull("errorcode") && response.getInt("errorcode") == 205) {
               ViewUtils.alert(CardUpdateActivity.this,
                  Strings.get(R.string.pa_invalid_card_title),
                  Strings.get(R.string.pa_active_session_error));
            } else if (!response.isNull("errorcode") && response.getInt("errorcode") == 104) {
               ViewUtils.alert(CardUpdateActivity.this,
                  Strings.get(R.string.pa_invalid_card_title),
                  Strings.get(R.string.pa_amex_error_message));
            } else {
               ViewUtils.showAPIErrorDialog();
            }
         } catch (JSONException ex) {
            ex.printStackTrace();
            ViewUtils.showAPIErrorDialog();
         }
      }, (int status) -> {
         hideSpinner();
         CardUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               saveCardButton.setEnabled(true);
            }
         });
         ViewUtils.showAPIErrorDialog();
      });
   }

   private void purchaseZoneCashOffer() {
      // Uses the card found by saveCard, so newCard must be set here. The buy and recharge amounts
      // are passed as cent strings from the intent.
      Utils.purchaseZoneCashOffer(this.activityParams.getString("offerid"), "1", this.newCard.getId(),
         this.activityParams.getString("buyamountincents"),
         this.activityParams.getString("rechargeamountincents"),
         (JSONObject response) -> {
            try {
               final JSONArray zcAccounts = response
                  .getJSONObject("data")
                  .getJSONObject("paymentmethods")
                  .getJSONArray("zonecash");
               // The purchased account is found by matching its offer id to the requested offerid.
               // Only the first match is stored and announced; if none matches, nothing further is
               // shown.
               for (int x = 0; x < zcAccounts.length(); x++) {
                  if (zcAccounts.getJSONObject(x)
                     .getJSONObject("offer")
                     .getString("id")
                     .equals(CardUpdateActivity.this.activityParams.getString("offerid"))) {
                     Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(
                        zcAccounts.getJSONObject(x)));
                     ViewUtils.alert(
                        CardUpdateActivity.this,
                        Strings.get(R.string.zcp_zone_cash_purchased_title),
                        Strings.get(R.string.zcp_zone_cash_purchased_message,
                           ViewUtils.getDollarsFromCents(
                              CardUpdateActivity.this.activityParams.getString("buyamountincents"))),
                        false,
                        () -> {
                           // Closing the success alert routes from the root: signup marks the user
                           // logged in and enters the zone, while fast pass opens
                           // FastPassActivity.
                           if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                              //Logging in parker for ZoneCash only operator
                              AppData.setBoolean("USER_IS_LOGGED_IN", true);
                              Router.goFromRoot(ViewUtils.getZoneEntryIntent());
                           } else if (CardUpdateActivity.this.activityParams.getBoolean("fastPassFlow", false)) {
                              Router.goFromRoot(FastPassActivity.class);
                           }
                        });
                     return;
                  }
               }
            } catch (JSONException ex) {
               ex.printStackTrace();
               ViewUtils.showAPIErrorDialog();
            }
         });
   }

   private void openZoneCashDetailActivity() {
      Intent intent = new Intent(this, ZoneCashDetailActivity.class);
      intent.putExtra("zoneCashAccountId", this.zoneCashAccount.getId());
      // The incoming fastPassFundingFlow value is passed on under the key fastPassFlow.
      intent.putExtra("fastPassFlow", this.activityParams.getBoolean("fastPassFundingFlow", false));
      if (this.activityParams.getBoolean("skipZoneCashList", false)) {
         intent.putExtra("skipZoneCashList", true);
      }
      startActivity(intent);
      finish();
   }

   /**
    * Sets the new card as the funding source of the ZoneCash account
    */
   private void setWalletFundingSource() {
      // Requires both zoneCashAccount from the intent and newCard from saveCard, since their ids
      // are sent to the server.
      CardUpdateActivity.this.showSpinner(Strings.get(R.string.loading));
      PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {{
               put("zoneCashId", CardUpdateActivity.this.zoneCashAccount.getId());
               put("billingTypeId", "1");
               put("cardId", CardUpdateActivity.this.newCard.getId());
            }}, (JSONObject response) -> {
               CardUpdateActivity.this.hideSpinner();
               // For ZoneCash-only operators the updated account is also stored in the session
               // before the detail screen opens.
               if (CardUpdateActivity.this.operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                  // Set the ZoneCash account in the session.
                  Session.setWhitelabelZoneCashAccount(CardUpdateActivity.this.zoneCashAccount);
               }
               CardUpdateActivity.this.openZoneCashDetailActivity();
      }, (int status) -> {
               CardUpdateActivity.this.hideSpinner();
               ViewUtils.showAPIErrorDialog();
      });
   }

   /**
    * Parking operators either reopen the payment method list for a declined card or return result
    * code 114 to the caller, replacing RESULT_OK. Other operators go to the transit payment
    * screen. The activity finishes in every case.
    */
   private void openPaymentMethodActivity() {
      if (this.operatorSettings.isParkingEnabled()) {
         final boolean declinedCardRemoved = this.activityParams.getBoolean("declinedCardTransaction", false);
         if (declinedCardRemoved) {
            startActivity(new Intent(this, PaymentMethodActivity.class)
               .putExtra("declinedCardTransaction", true));
         } else {
            setResult(114, new Intent());
         }
      } else {
         startActivity(new Intent(this, TransitPaymentMethodActivity.class));
      }
      finish();
   }

   final void openCreatePinActivity() {
      startActivity(new Intent(this, CreatePinActivity.class));
      finish();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Handle result of scan request
      if (requestCode == 117 && data != null && data.hasExtra
         ("io.card.payment.scanResult")) {
         // Setting the number triggers the card-number watcher, which formats it and may fill the
         // friendly name. The name set further down then replaces that value.
         CreditCard scanResult = data.getParcelableExtra(
            "io.card.payment.scanResult");

         String resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

         // Card number
         cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

         // Valid: Expiration date
         if (scanResult.isExpiryValid()) {
            resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" +
               scanResult.expiryYear + "\n";

            // The expiry is applied only when the scanner marks it valid. Positions come from the
            // adapters, so each spinner shows the scanned month and year.
            monthSpinner.setSelection(monthsAdapter.getPosition(scanResult.expiryMonth));
            yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));
         }

         // CVV
         if (scanResult.cvv != null) {
            resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
         }

         // ZIP code
         if (scanResult.postalCode != null) {
            resultStr += "Postal Code: " + scanResult.postalCode + "\n";
            billingZipTextBox.setText(scanResult.postalCode);
         }

         // Init the card friendly name
         cardNameField.setText(Strings.getCardFriendlyName(scanResult.getCardType().name,
            scanResult.getLastFourDigitsOfCardNumber()));

         // Log details
         PLog.i("SCAN RESULT " + resultStr);
         // resultStr is used only for logging. It holds the redacted card number and never the
         // full one.
         PLog.i("CARD TYPE " + scanResult.getCardType());

      }
   }

   public void onPrivacyClick(View view) {
      Router.go(PrivacyActivity.class);
   }

   private String[] getAcceptedCardTypes() {
      // Accepted types come from the ZoneCash offer when one was passed in, and otherwise from the
      // operator.
      return (this.zoneCashAccount != null) ? this.zoneCashAccount.getOfferAcceptedCardTypes() :
         this.operatorSettings.getAcceptedCardTypes();
   }

   /**
    * Each helper below follows the same rule: an offer's setting wins, and otherwise the operator
    * flag must equal 1. For example, an operator flag of 0 or 2 hides the field.
    */
   private boolean isZipEnabled() {
      boolean returnValue = true;
      if (this.zoneCashAccount != null) {
         returnValue = this.zoneCashAccount.isOfferZipEnabled();
      } else {
         if (this.operatorSettings.isZipEnabled() != 1) {
            returnValue = false;
         }
      }
      return returnValue;
   }

   private boolean isCvvEnabled() {
      boolean returnValue = true;
      if (this.zoneCashAccount != null) {
         returnValue = this.zoneCashAccount.isOfferCvvEnabled();
      } else {
         if (this.operatorSettings.getCvvEnabled() != 1) {
            returnValue = false;
         }
      }
      return returnValue;
   }

   private boolean isSaveCardEnabled() {
      boolean returnValue = true;
      if (this.zoneCashAccount != null) {
         returnValue = this.zoneCashAccount.isOfferSaveCardEnabled();
      } else {
         if (this.operatorSettings.getSaveCardEnabled() != 1) {
            returnValue = false;
         }
      }
      return returnValue;
   }

   private boolean isCardNameEnabled() {
      boolean returnValue = true;
      if (this.zoneCashAccount != null) {
         returnValue = this.zoneCashAccount.isOfferCardNameEnabled();
      } else {
         // This one is inverted: the operator flag disables the friendly name, so the field is
         // hidden only when it equals 1.
         if (this.operatorSettings.getWhitelabelDisableCardFriendlyName() == 1) {
            returnValue = false;
         }
      }
      return returnValue;
   }

   private boolean isCardScanEnabled() {
      boolean returnValue = true;
      if (this.zoneCashAccount != null) {
         // The scan button appears only when the offer enables scanning, or, without an offer,
         // when the operator flag equals 1.
         returnValue = this.zoneCashAccount.isOfferCardScaneEnabled();
      } else {
         if (this.operatorSettings.getCardScanEnabled() != 1) {
            returnValue = false;
         }
      }
      return returnValue;
   }
}
