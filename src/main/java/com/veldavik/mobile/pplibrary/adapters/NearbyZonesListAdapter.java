package com.veldavik.mobile.pplibrary.adapters;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.NearbyZoneListActivity;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;

import java.util.Locale;

/**
 * Rows of the zones near the parker with their distance. Availability rows also show the free
 * spaces and carry a favourite toggle, a details button and, for paid zones, a pay button; each
 * of those has its row position as tag and calls the screen's handler.
 */
public class NearbyZonesListAdapter extends AutoSizeListAdapter<ZoneItem>
{
    private static final int FEET_IN_MILE = 5280;

    private final NearbyZoneListActivity activity;
    private final boolean availabilityLayout;

    public NearbyZonesListAdapter(NearbyZoneListActivity activity, int resource, boolean availabilityLayout)
    {
        super(activity, resource);
        this.activity = activity;
        this.availabilityLayout = availabilityLayout;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        itemView = inflateRow(itemView, parent);

        ZoneItem item = getItem(position);
        ((TextView) itemView.findViewById(R.id.zoneName)).setText(item.getZoneName());
        ((TextView) itemView.findViewById(R.id.zoneDistance)).setText(formatDistance(item.getDistanceInFeet()));

        if( availabilityLayout )
        {
            // A negative available count is unknown, so the total is shown instead.
            ((TextView) itemView.findViewById(R.id.availabilityText)).setText(item.getAvailableSpaces() > -1
                    ? Strings.get(R.string.zi_available_spaces, item.getAvailableSpaces())
                    : Strings.get(R.string.zi_total_spaces, item.getTotalSpaces()));

            ImageView favoriteToggle = (ImageView) itemView.findViewById(R.id.favoriteToggle);
            favoriteToggle.setImageResource(item.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
            favoriteToggle.setTag(position);
            favoriteToggle.setOnClickListener(activity::onToggleFavorite);

            View moreDetailsButton = itemView.findViewById(R.id.zoneInfoButton);
            moreDetailsButton.setTag(position);
            moreDetailsButton.setOnClickListener(activity::onMoreDetailsButtonClick);

            View payButton = itemView.findViewById(R.id.payButton);
            payButton.setTag(position);
            payButton.setOnClickListener(activity::onPayButtonClick);
            payButton.setVisibility(item instanceof AvailabilityZoneItem && ((AvailabilityZoneItem) item).isPaid() ? View.VISIBLE : View.GONE);
        }

        return itemView;
    }

    /**
     * Feet below a tenth of a mile, miles with one decimal above: 300 gives "300 ft", 7920 gives
     * "1.5 mi".
     */
    private static String formatDistance(int feet)
    {
        if( feet < FEET_IN_MILE / 10 )
        {
            return feet + " ft";
        }
        return String.format(Locale.US, "%.1f mi", feet / (float) FEET_IN_MILE);
    }
}
