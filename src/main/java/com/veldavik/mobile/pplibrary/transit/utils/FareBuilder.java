/*
 * Fills a linear layout with one inflated fare item per fare. Each item shows the fare name on a
 * button and, when non-empty, a label. A click reports the tapped view and its own fare to the
 * caller's callback. Calling buildFareButtons again replaces the previous items.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;

import java.util.ArrayList;

public class FareBuilder {
    private final PActivity pactivity;

    public interface FareButtonAction {
        void onFareButtonClick(View v, PTFare fare);
    }

    public FareBuilder(PActivity pactivity) {
        this.pactivity = pactivity;
    }

    public void buildFareButtons(ArrayList<PTFare> fares, int containerId, FareButtonAction action) {
        LinearLayout layout = pactivity.findViewById(containerId);
        if (layout != null) {
            // Clearing first makes repeated calls replace the buttons instead of appending. A
            // missing container makes the call a no-op, and a null or empty list leaves it empty.
            layout.removeAllViews();
            if (fares != null && fares.size() > 0) {
                for (PTFare fare : fares) {
                    layout.addView(buildFareItem(fare, action));
                }
            }
        }
    }

    private View buildFareItem(PTFare fare, FareButtonAction action) {
        LayoutInflater vi = (LayoutInflater) pactivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the root's layout_ parameters are not applied when
        // the item is added to the container.
        View v = vi.inflate(R.layout.transit_fare_item, null);
        Button btn = v.findViewById(R.id.fareButton);
        PPTextView label = v.findViewById(R.id.farelabel);
        // The label's text and visibility are only touched for a non-empty label; otherwise the
        // layout's own default stands.
        if (!"".equals(fare.getLabel())) {
            label.setText(fare.getLabel());
            label.setVisibility(View.VISIBLE);
        }
        // The lambda captures this loop's fare, so each button reports the fare it was built for.
        btn.setOnClickListener(v1 -> action.onFareButtonClick(v1, fare));
        btn.setText(fare.getName());
        return v;
    }
}
