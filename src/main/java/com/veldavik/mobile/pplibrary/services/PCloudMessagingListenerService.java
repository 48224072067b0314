/*
 * Turns each incoming push data bundle into one notification. The KINDS list is tried in order,
 * and a constructor that throws IllegalArgumentException counts as "not this kind", so the more
 * specific kinds must come before the plain PushNotification.
 */
package com.veldavik.mobile.pplibrary.services;

import android.os.Bundle;

import com.annimon.stream.function.Function;
import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PushNotification;
import com.veldavik.mobile.pplibrary.utils.fastpass.StartFastpassSessionPushNotification;
import com.veldavik.mobile.pplibrary.utils.fastpass.StopFastpassSessionPushNotification;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpotValidationPushNotification;

import java.util.Arrays;
import java.util.List;

/**
 * Receives the push messages of the token that PCloudMessagingService registers. Each message is
 * built as the first push kind whose constructor accepts its data, the plain one last.
 */
public class PCloudMessagingListenerService extends GcmListenerService {
    private static final String TAG = PCloudMessagingListenerService.class.getName();

    /**
     * PushNotification comes last as the catch-all; if even it rejects the bundle, the message is
     * logged and dropped.
     */
    private static final List<Function<Bundle, PushNotification>> KINDS = Arrays.asList(
            StartFastpassSessionPushNotification::new,
            StopFastpassSessionPushNotification::new,
            HotSpotValidationPushNotification::new,
            PushNotification::new);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        for (Function<Bundle, PushNotification> kind : KINDS) {
            PushNotification notification;
            try {
                notification = kind.apply(data);
            } catch (IllegalArgumentException e) {
                continue;
            }
            notification.sendNotification();
            return;
        }
        PLog.e(TAG, "Push message from " + from + " dropped: " + data);
    }
}
