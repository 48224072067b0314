/*
 * Binds a list of PCard items to rows built from card_list_item, each showing a card-type image
 * and a description line. getView reuses or inflates a row and tags it with the card id. It then
 * calls setCardType, which dims cards whose type is not accepted unless all cards are allowed, and
 * setCardDescriptionText.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class PCardListAdapter extends AutoSizeListAdapter<PCard>
{
    /**
     * Card-type names that keep a row at full opacity. The lookup lowercases only the card's type,
     * so entries here must already be lowercase to match.
     */
    private final List<String> acceptedCardTypes;
    private final boolean allowAllCards;

    public PCardListAdapter(Context context, String[] acceptedCardTypes, boolean allowAllCards)
    {
        super(context, R.layout.card_list_item);
        this.acceptedCardTypes = Arrays.asList(acceptedCardTypes);
        this.allowAllCards = allowAllCards;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        // A recycled row is reused as it is; only a null one is inflated, with attachToRoot false
        // because the list attaches the row itself.
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, parent, false);
        }

        PCard card = getItem(position);
        itemView.setTag(card.getId());

        itemView = setCardType(itemView, card);
        setCardDescriptionText(itemView, card);

        return itemView;
    }

    private View setCardType(View itemView, PCard card)
    {
        ImageView cardTypeImageView = (ImageView)itemView.findViewById(R.id.cardTypeImage);
        cardTypeImageView.setImageResource(PCard.getResourceForCardType(card));

        // For example, a type of "VISA" is looked up as "visa"; with no match and allowAllCards
        // false, the row drops to 0.3 alpha.
        if (acceptedCardTypes.contains(card.getCardType().toLowerCase()) || allowAllCards) {
            itemView.setAlpha(1f);
        } else {
            itemView.setAlpha(0.3f);
        }

        return itemView;
    }

    private void setCardDescriptionText(View itemView, PCard card)
    {
        TextView cardDescriptionTextView = (TextView)itemView.findViewById(R.id.cardDescriptionText);

        // A null or whitespace-only name falls back to the placeholder string formatted from the
        // card type and card tail.
        if (card.getCardName() == null || card.getCardName().trim().equals("")) {
            cardDescriptionTextView.setText(Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail()));
        } else {
            cardDescriptionTextView.setText(card.getCardName());
        }

        cardDescriptionTextView.setTypeface(ViewUtils.getDefaultHeavyTypeFace(getContext()));
    }
}
