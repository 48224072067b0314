package com.veldavik.mobile.pplibrary.utils;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * A business near a zone that offers a parking deal.
 */
public class PMerchant {

    private final String merchantName;
    private final String merchantAddress;
    private final String merchantDeal;
    private final String merchantDistance;
    private final String merchantLogoUrl;
    private final String merchantVariety;
    private final String merchantWebsiteURL;
    private Bitmap merchantLogo;

    public PMerchant(JSONObject json) {
        merchantName = JSONUtils.optString(json, "name", "");
        merchantAddress = JSONUtils.optString(json, "address", "");
        merchantDeal = JSONUtils.optString(json, "parking_deal", "");
        merchantDistance = JSONUtils.optString(json, "distance_miles", "");
        merchantLogoUrl = JSONUtils.optString(json, "image_url", "");
        merchantVariety = JSONUtils.optString(json, "merchant_type", "");
        // Null when the business has no site, so no browser is opened for it.
        String website = JSONUtils.optString(json, "website_url", "");
        merchantWebsiteURL = website.isEmpty() ? null : website;
    }

    /**
     * Downloads the logo off the main thread and redraws the list once it is there. A failed
     * download leaves the logo null.
     */
    public void loadImage(final BaseAdapter adapter) {
        if (merchantLogoUrl.isEmpty()) {
            return;
        }
        new ImageLoadTask(bitmap -> {
            merchantLogo = bitmap;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }).execute(merchantLogoUrl);
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public String getMerchantDeal() {
        return merchantDeal;
    }

    /**
     * Distance in miles as the server formats it.
     */
    public String getMerchantDistance() {
        return merchantDistance;
    }

    public String getMerchantVariety() {
        return merchantVariety;
    }

    public String getMerchantWebsiteURL() {
        return merchantWebsiteURL;
    }

    /**
     * Null until loadImage has fetched it.
     */
    public Bitmap getMerchantLogo() {
        return merchantLogo;
    }
}
