/*
 * Shows one saved payment card, read from activityParams under "card", and lets the user delete
 * it. initComponents must run after setContentView, because both setters look up views and read
 * the card field. Delete goes through a confirmation dialog whose positive action calls
 * deleteCard. deleteCard sends the card id to PRestService, returns to the previous screen on
 * success and shows an API error dialog on failure.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class CardDetailActivity extends PActivity {

    private PCard card;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        card = activityParams.getParcelable("card");
        setCardTypeImage();
        setCardDescription();
    }

    private void setCardTypeImage() {
        ImageView image = findViewById(R.id.cdaCardTypeImage);
        image.setImageResource(PCard.getResourceForCardType(card));
    }

    private void setCardDescription() {
        // A name that is null or only whitespace falls back to the localized type-and-tail
        // template. Otherwise the tail is appended only when the name lacks it: name "Work", tail
        // "1234", expiry 5/27 gives "Work (1234) - 5/27", while name "Visa 1234" gives "Visa 1234
        // - 5/27".
        if (card.getCardName() == null || card.getCardName().trim().equals("")) {
            String description = Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail()) + " - " + card.getExpMonth() + "/" + card.getExpYear();
            setViewText(findViewById(R.id.cdaCardDescription), description);
        } else {
            String description = "";
            if (!card.getCardName().contains(card.getCardTail())) {
                description = card.getCardName() + " (" + card.getCardTail() + ")";
            } else {
                description = card.getCardName();
            }
            description += " - " + card.getExpMonth() + "/" + card.getExpYear();
            setViewText(findViewById(R.id.cdaCardDescription), description);
        }
    }

    final void deleteCard() {
        showSpinner(Strings.get(R.string.ccd_deleting));
        // The spinner is hidden in both callbacks, so it never stays up after the request ends.
        PRestService.deleteCard(
                new HashMap<String, String>() {{ put("cardId", card.getId());}},
                (JSONObject response) -> {
                    hideSpinner();
                    navigateBack();
                },
                (int statusCode) -> {
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                }
        );
    }

    public void onDeleteButtonClick(View view) {
        PDialog dialog = new PDialog(this, Strings.get(R.string.ccd_delete), Strings.get(R.string.ccd_deleteConfirmation), this::deleteCard, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

}
