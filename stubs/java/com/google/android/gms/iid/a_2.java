// Stand-in for Play services' InstanceID, under the name the app calls (a_2): the push token is made
// here (random, UUID-based) once per sender and scope, and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class a_2 {
    private static final String PREFS = "instance_id_tokens";
    private static a_2 instance;
    private final SharedPreferences preferences;

    private a_2(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // getInstance
    public static synchronized a_2 c(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    // getToken
    public synchronized String b(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
