/*
 * Activity screen where the user enters a parking space number for a zone. If the operator
 * settings give a nonzero single zone number, it first fetches that zone from the server and
 * selects it, then builds the UI; otherwise it builds the UI at once from the zone already in
 * Session. The next button validates the input, then either resolves a child zone from the parent
 * zone and space, or asks the server whether the space exists and shows any lockout or
 * notification. Both paths meet in confirmSelectSpace, which may ask about a duplicate session
 * before storing the space in Session and fetching rate shortcuts.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLockout;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SpaceActivity extends PActivity {

    /**
     * Zone this screen was built for, taken from Session in initComponents; it is sent as the
     * parent zone and restored into Session when a duplicate session is declined.
     */
    private PZone currentlySelectedZone;
    private EditText spaceTextBox;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_space);

        setupUI(findViewById(R.id.parent));

        // A nonzero single zone number enables the menu and shows the menu icon; otherwise the
        // back icon shows instead.
        setMenuEnabled(MobileApp.getOperatorSettings().getSingleZoneNumber() != 0);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        // In single-zone mode the fields stay null until the zone lookup succeeds, because
        // initComponents runs only from the selectZone callback.
        if (MobileApp.getOperatorSettings().getSingleZoneNumber() != 0) {
            loadSingleZone();
        } else {
            initComponents();
        }
    }

    final void initComponents() {
        currentlySelectedZone = Session.getZone();
        // For zone number 12 named "Main St" the label gets "12 (Main St)"; when the operator's
        // display field is "name" it gets just "Main St".
        String zoneName = currentlySelectedZone.getZoneNumber() + " (" + currentlySelectedZone.getName() + ")";
        if (currentlySelectedZone.getOperatorSettings().getZoneDisplayField().equals("name")) {
            zoneName = currentlySelectedZone.getName();
        }
        setViewText(findViewById(R.id.spacePromptLabel), Strings.get(R.string.spw_space_label_2, zoneName));
        spaceTextBox = (EditText) findViewById(R.id.spaceTextBox);
        spaceTextBox.requestFocus();
        // The phone keypad is the default, and zones with alphanumeric spaces switch to plain text
        // input.
        spaceTextBox.setInputType(InputType.TYPE_CLASS_PHONE);
        if (currentlySelectedZone.getAlphanumericSpaces()) {
            spaceTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        ViewUtils.setTextWithMarkdownLinks((TextView) findViewById(R.id.zoneInfoDescription), currentlySelectedZone.getInfo());
    }

    private void loadSingleZone(){
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", String.valueOf(MobileApp.getOperatorSettings().getSingleZoneNumber()));
        }}, jsonObj->{
            hideSpinner();

            try {
                JSONObject zone = jsonObj.getJSONObject("data");

                PZone selectedZone = new PZone(zone);
                // initComponents touches views, so the selectZone callback posts it to the UI
                // thread.
                ParkingSessionUtils.selectZone(selectedZone, ()-> runOnUiThread(this::initComponents));
            }catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, errorCode->{
            hideSpinner();
            ViewUtils.showAPIErrorDialog();
        });
    }

    public void onNextButtonClick(View view) {
        // Ignores taps made before initComponents has set both fields, such as while the
        // single-zone lookup is pending or after it failed.
        if (spaceTextBox == null || currentlySelectedZone == null) {
            return;
        }

        // strip leading zeros
        final String spaceNumber = spaceTextBox.getText().toString().replaceAll("^[0]+", "");

        boolean validSpaceNumber = true;
        if (spaceNumber.length() == 0) {
            validSpaceNumber = false;
        } else if (!currentlySelectedZone.getAlphanumericSpaces() && Utils.stringToInt(spaceNumber) == 0){
            validSpaceNumber = false;
        }

        if (!validSpaceNumber) {
            ViewUtils.alert(this, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_input_error_message));
            return;
        }

        // A zone with children cannot take the space directly, so the server maps the parent zone
        // and the space to a child zone first.
        if (Session.getZone().getHasChildren() == 1) {
            getZoneFromParentAndSpace(spaceNumber);
        } else {
            checkSpace(spaceNumber);
        }
    }

    private void getZoneFromParentAndSpace(String spaceNumber) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.getZoneFromParentAndSpace(new HashMap<String, String>() {{
            put("parentId", currentlySelectedZone.getZoneId());
            put("spaceNumber", spaceNumber);
        }}, jsonObj -> {
            hideSpinner();

            try {
                JSONObject jsonData = jsonObj.getJSONObject("data");
                // The flag is true only for the string "1"; if the key is missing, getString
                // throws and the API error dialog is shown.
                boolean isDuplicateSession = "1".equals(jsonData.getString("duplicatesession"));

                PZone selectedZone = new PZone(jsonData);

                // Confirmation waits for selectZoneFromParent to finish with the parent and the
                // resolved child zone.
                ParkingSessionUtils.selectZoneFromParent(currentlySelectedZone, selectedZone, ()->{
                    confirmSelectSpace(spaceNumber, isDuplicateSession);
                });
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, errorCode -> {
            hideSpinner();
            ViewUtils.alert(this, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
        });
    }

    private void checkSpace(final String spaceNumber) {
        showSpinner(Strings.get(R.string.spw_verifying_space));
        PRestService.spaceExists(new HashMap<String, String>() {{
            put("zoneNumber", currentlySelectedZone.getZoneNumber());
            put("spaceNumber", spaceNumber);
        }}, jsonObj -> {
            hideSpinner();
            try {
                JSONObject dataObj = jsonObj.getJSONObject("data");
                JSONArray currentLockouts = dataObj.getJSONArray("currentlockouts");
                // Any lockout ends the flow after the first one is shown, and no space is stored.
                if (currentLockouts.length() > 0) {
                    PLockout lockout = new PLockout(currentLockouts.getJSONObject(0));
                    ParkingSessionUtils.showLockout(lockout);
                    return;
                }

                boolean isDuplicateSession = "1".equals(dataObj.getString("duplicatesession"));

                JSONArray currentNotifications = dataObj.getJSONArray("currentnotifications");
                // Only the first notification is shown, and the flow continues once its callback
                // fires.
                if (currentNotifications.length() > 0){
                    PLockout notification = new PLockout(currentNotifications.getJSONObject(0));
                    ParkingSessionUtils.showNotification(notification, ()->{
                        confirmSelectSpace(spaceNumber, isDuplicateSession);
                    });
                }else{
                    confirmSelectSpace(spaceNumber, isDuplicateSession);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, errorCode -> {
            hideSpinner();
            ViewUtils.alert(this, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
        });
    }

    private void confirmSelectSpace(final String spaceNumber, boolean isDuplicateSession){
        if (isDuplicateSession){
            // OK selects the space anyway; cancel puts the starting zone back into Session and
            // clears the parent zone, so no child zone selection is left behind.
            ViewUtils.alertOkCancel(this, Strings.get(R.string.spw_duplicate_session), Strings.get(R.string.spw_duplicate_session_message), true, () -> {
                selectSpace(spaceNumber);
            }, ()->{
                Session.setZone(currentlySelectedZone);
                Session.setParentZone(null);
            });
        }else{
            selectSpace(spaceNumber);
        }
    }

    /**
     * The space number must be in Session before getRateShortcuts runs, because the next step
     * continues from there.
     */
    private void selectSpace(String spaceNumber){
        Session.setSpaceNumber(spaceNumber);
        RateShortcutUtils.getRateShortcuts();
    }
}
