package com.veldavik.mobile.pplibrary.utils.hotspot;

import android.os.Bundle;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.utils.PushNotification;

/**
 * Push sent when a merchant validation has been applied to the parking session.
 */
public class HotSpotValidationPushNotification extends PushNotification {

    private final String dealDetails;

    /**
     * Accepts only bundles whose action is "hotspot_validation_completed". Without "dealdetails"
     * the message is shown as the deal.
     */
    public HotSpotValidationPushNotification(Bundle data) {
        super(data);
        if (!"hotspot_validation_completed".equals(data.getString("action"))) {
            throw new IllegalArgumentException();
        }
        String details = data.getString("dealdetails");
        dealDetails = details != null ? details : getMessage();
    }

    public String getDealDetails() {
        return dealDetails;
    }

    /**
     * Stores the result in HotSpot, whose broadcast shows it in the open screen. Only while the app
     * is in the background is a system notification posted as well.
     */
    @Override
    public void sendNotification() {
        HotSpot.getInstance().setCompletedValidation(this);
        if (MobileApp.isApplicationPaused() || MobileApp.getActivityContext() == null) {
            super.sendNotification();
        }
    }
}
