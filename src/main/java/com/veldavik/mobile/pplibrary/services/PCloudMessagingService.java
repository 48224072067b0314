/*
 * IntentService that, for each intent it handles, gets a push token for the white-label sender id
 * and registers it with the server through PRestService.registerForPush. The server callbacks set
 * the REGISTERED_FOR_PUSH flag to true on success and false on failure.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.IntentService;
import android.content.Intent;

import com.annimon.stream.Optional;
import com.google.android.gms.iid.a_2;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.IOException;
import java.util.HashMap;

public class PCloudMessagingService extends IntentService {

    public PCloudMessagingService() {
        super(PCloudMessagingService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            Optional<String> senderId = Whitelabel.getCloudMessagingSenderId();
            // With no sender id configured, nothing is requested and the stored flag is left
            // unchanged.
            if (senderId.isPresent()) {
                final String token = a_2.c(this).b(senderId.get(), "GCM", null);
                PRestService.registerForPush(
                        new HashMap<String, String>() {{
                            put("registrationId", token);
                        }},
                        jsonObject -> AppData.setBoolean("REGISTERED_FOR_PUSH", true),
                        i -> AppData.setBoolean("REGISTERED_FOR_PUSH", false)
                );
            }
        } catch (IOException e) {
            // An IOException is only logged, and REGISTERED_FOR_PUSH is not changed on this path.
            PLog.e("Failed to retrieve push notification token");
        }
    }
}
