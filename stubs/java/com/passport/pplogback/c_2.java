// Stand-in for the log uploader's result callback, under the name the app calls (c_2).
package com.passport.pplogback;

import org.json.JSONObject;

public interface c_2 {
    void onResponse(JSONObject response, int responseCode);
}
