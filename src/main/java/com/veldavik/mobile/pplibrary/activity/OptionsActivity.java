/*
 * Settings screen with toggles for parking reminders, reminder sound, SMS offers and email
 * receipts, plus an in-app language picker, each shown according to operator settings. onCreate
 * builds the controls and wires their callbacks once, and onResume reloads the parker status and
 * copies the stored AppData booleans into the switches. Toggle callbacks lead into saveData, which
 * writes the switch states to AppData, rebuilds reminders and sends four "1"/"0" flags to the
 * server. Turning on SMS offers or email receipts first goes through a dialog. Picking another
 * language stores it, fetches the server strings and reopens this screen from the root.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.ReminderUtils;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class OptionsActivity extends PActivity {

    /**
     * Locale codes kept in the same order as the spinner labels, so a spinner position also
     * indexes the code behind that label.
     */
    private final ArrayList<String> locales = new ArrayList<>();

    private ToggleSwitch enableReminderToggleSwitch;
    private ToggleSwitch reminderSoundToggleSwitch;
    private ToggleSwitch smsOffersToggleSwitch;
    private ToggleSwitch emailReceiptToggleSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void initComponents() {
        setMenuEnabled(true);

        ToggleSetting enableReminderToggleSetting = findViewById(R.id.enableReminderToggleSetting);
        // Reminder settings appear only when the operator enables parking. The sound toggle is
        // also hidden when the operator forces the reminder sound on.
        setViewVisibility(enableReminderToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled());
        enableReminderToggleSwitch = enableReminderToggleSetting.getToggleSwitch();
        // The sound switch follows the reminder switch both ways, so turning reminders off also
        // turns sound off before the combined state is saved.
        enableReminderToggleSwitch.setOnToggleCallback(isEnabled -> {
            reminderSoundToggleSwitch.toggle(isEnabled, true);
            saveData();
        });

        ToggleSetting reminderSoundToggleSetting = findViewById(R.id.reminderSoundToggleSetting);
        setViewVisibility(reminderSoundToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled() && !MobileApp.getOperatorSettings().getAlwaysPlayReminderSound());
        reminderSoundToggleSwitch = reminderSoundToggleSetting.getToggleSwitch();
        reminderSoundToggleSwitch.setOnToggleCallback(isEnabled -> {
            // Sound cannot be on while reminders are off, so switching sound on also switches
            // reminders on.
            if (isEnabled && !enableReminderToggleSwitch.isEnabled()) {
                enableReminderToggleSwitch.toggle(true, true);
            }
            saveData();
        });

        ToggleSetting smsOffersToggleSetting = findViewById(R.id.smsOffersToggleSetting);
        setViewVisibility(smsOffersToggleSetting, MobileApp.getOperatorSettings().isSMSOffersEnabled());
        smsOffersToggleSwitch = smsOffersToggleSetting.getToggleSwitch();
        smsOffersToggleSwitch.setOnToggleCallback(isEnabled -> {
            // Switching offers on saves only after the terms dialog is accepted. Switching them
            // off saves at once.
            if (isEnabled) {
                showSMSOffersTerms();
            } else {
                saveData();
            }
        });

        ToggleSetting emailReceiptToggleSetting = findViewById(R.id.emailReceiptToggleSetting);
        // Unlike the other settings, the email receipt toggle is always visible.
        emailReceiptToggleSwitch = emailReceiptToggleSetting.getToggleSwitch();
        emailReceiptToggleSwitch.setOnToggleCallback(isEnabled -> {
            // Switching receipts on needs a stored email address, so checkEmail decides whether to
            // save or to prompt.
            if (isEnabled) {
                checkEmail();
            } else {
                saveData();
            }
        });

        ArrayList<String> spinnerItems = new ArrayList<>();

        // Keep only enabled languages that map to a displayable locale name
        if (MobileApp.getOperatorSettings().getLanguagesEnabled() != null && !"".equals(MobileApp.getOperatorSettings().getLanguagesEnabled())) {
            // Codes whose formatted name is empty are dropped. For example, "en,xx" where only
            // "en" formats gives one entry, so the picker stays hidden.
            Stream.of(Arrays.asList(MobileApp.getOperatorSettings().getLanguagesEnabled().split(",")))
                    .filter(localeCode -> !"".equals(LocaleUtils.formatLocale(localeCode)))
                    .forEach(localeCode -> {
                        locales.add(localeCode);
                        spinnerItems.add(LocaleUtils.formatLocale(localeCode));
                    });
        }

        Spinner languageSpinner = findViewById(R.id.languageSpinner);
        // The picker and its container are shown only when there are at least two languages to
        // choose from.
        setViewVisibility(languageSpinner, spinnerItems.size() > 1);
        setViewVisibility(findViewById(R.id.languageSelectContainer), spinnerItems.size() > 1);

        CustomArrayAdapter<String> dataAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, spinnerItems);
        languageSpinner.setAdapter(dataAdapter);
        // The current locale is preselected by matching its formatted label against the spinner
        // items.
        languageSpinner.setSelection(dataAdapter.getPosition(LocaleUtils.formatLocale(LocaleUtils.getLocale().toString())));

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Selecting the code that is already the current locale does nothing, including
                // the selection the spinner reports when it is first set. A different code is
                // stored and the strings are refetched.
                if (!locales.get(pos).equals(LocaleUtils.getLocale().toString())) {
                    AppData.setString("IN_APP_LANGUAGE_SETTING", locales.get(pos));
                    getServerStrings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void loadData() {
        showSpinner(Strings.get(R.string.ow_fetching));
        // After the status call returns, the switches are set from AppData. The updates are posted
        // to the UI thread because they touch views.
        PRestService.getParkerStatus(() -> {
            hideSpinner();
            runOnUiThread(() -> {
                enableReminderToggleSwitch.toggle(AppData.getBoolean("SEND_REMINDER"), true);
                reminderSoundToggleSwitch.toggle(AppData.getBoolean("REMINDER_SOUND"), true);
                smsOffersToggleSwitch.toggle(AppData.getBoolean("SMS_OFFERS_ENABLED"), true);
                emailReceiptToggleSwitch.toggle(AppData.getBoolean("EMAIL_RECEIPT"), true);
            });
        });
    }

    /**
     * Every toggle change ends here, so all four settings are saved together, not just the one
     * that changed.
     */
    final void saveData() {
        showSpinner(Strings.get(R.string.ow_saving));
        AppData.setBoolean("SEND_REMINDER", enableReminderToggleSwitch.isEnabled());
        // REMINDER_SOUND is stored as true whenever the operator forces sound, even though the
        // sound toggle is hidden in that case.
        AppData.setBoolean("REMINDER_SOUND", reminderSoundToggleSwitch.isEnabled() || MobileApp.getOperatorSettings().getAlwaysPlayReminderSound());
        AppData.setBoolean("SMS_OFFERS_ENABLED", smsOffersToggleSwitch.isEnabled());
        AppData.setBoolean("EMAIL_RECEIPT", emailReceiptToggleSwitch.isEnabled());
        // Reminders are cancelled on every save and recreated only when SEND_REMINDER is set, so
        // turning reminders off leaves none scheduled.
        ReminderUtils.cancelAllReminder(this);
        if (AppData.getBoolean("SEND_REMINDER")) {
            ReminderUtils.createReminder(this);
        }
        // The flags sent are read back from AppData, so they match what was just stored. On an
        // error the local values stay saved and only the API error dialog is shown.
        PRestService.updateAccountInfo(new HashMap<String, String>() {
            {
                put("sendReminder", AppData.getBoolean("SEND_REMINDER") ? "1" : "0");
                put("reminderSound", AppData.getBoolean("REMINDER_SOUND") ? "1" : "0");
                put("setSMSOffers", AppData.getBoolean("SMS_OFFERS_ENABLED") ? "1" : "0");
                put("emailReceipts", AppData.getBoolean("EMAIL_RECEIPT") ? "1" : "0");
            }
        }, response -> {
                    hideSpinner();
                }, errorCode -> {
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                }
        );
    }

    private void checkEmail() {
        // With no stored email, the dialog offers to open the profile screen flagged
        // enablingEmailReceipts. Dismissing the dialog turns the receipt switch back off.
        if (AppData.has("EMAIL_ADDRESS")) {
            saveData();
        } else {
            PDialog pDialog = new PDialog(this, Strings.get(R.string.ow_no_email_title), Strings.get(R.string.ow_no_email_message),
                    () -> Router.go(ProfileActivity.class, new HashMap<String, Object>() {
                        {
                            put("enablingEmailReceipts", true);
                        }
                    }));
            pDialog.setDismissListener(() -> emailReceiptToggleSwitch.toggle(false, true));
            pDialog.show();
        }
    }

    private void showSMSOffersTerms() {
        // Accepting the terms saves. Cancelling or dismissing turns the switch back off, so offers
        // never stay on without accepting.
        PDialog pDialog = new PDialog(this, Strings.get(R.string.ow_sms_offers_terms_title), Strings.get(R.string.ow_sms_offers_terms_message),
                () -> saveData(), () -> smsOffersToggleSwitch.toggle(false, true));
        pDialog.setDismissListener(() -> smsOffersToggleSwitch.toggle(false, true));
        pDialog.setPositiveButtonText(Strings.get(R.string.continueword));
        pDialog.setNegativeButtonText(Strings.get(R.string.cancel));
        pDialog.show();
    }

    private void getServerStrings() {
        showSpinner(Strings.get(R.string.ow_fetching));
        // Success and the first error callback both hide the spinner and reopen OptionsActivity
        // from the root so the screen is rebuilt. Only the third callback shows the API error
        // dialog.
        PRestService.getStrings(new HashMap<String, String>() {{
                                    put("version", "0.0");
                                }},
                response -> {
                    hideSpinner();
                    Router.goFromRoot(OptionsActivity.class);
                },
                errorCode -> {
                    hideSpinner();
                    Router.goFromRoot(OptionsActivity.class);
                },
                errorCode -> {
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                }
        );
    }
}
