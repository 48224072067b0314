/*
 * Fetches the signed-in Facebook user's profile through an asynchronous Graph API me request and
 * keeps it in one lazily created shared instance. loadFbUser stores the returned JSON before
 * handing it to the caller's callback, and the getters read that stored object, returning empty
 * strings until a load has finished.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.json.JSONObject;

public class PFacebookUserData {
	private static PFacebookUserData instance;

	private JSONObject fbUser;

	public interface FacebookUserDataCallback {
		void callback(JSONObject userData);
	}

	public static PFacebookUserData getInstance() {
		if (instance == null) {
			instance = new PFacebookUserData();
		}

		return instance;
	}

	private void saveParkerInfo(JSONObject userData) {
		fbUser = userData;
	}

	public void loadFbUser(final FacebookUserDataCallback callback) {
		GraphRequest request = GraphRequest.newMeRequest(
			AccessToken.getCurrentAccessToken(),
			(object, response) -> {
				// Stored before notifying, so getters called from inside the callback already see
				// the new data.
				saveParkerInfo(object);
				callback.callback(object);
			});

		Bundle parameters = new Bundle();
		// Limits the response to these fields; the getters read id, first_name, last_name, email,
		// gender and timezone from them.
		parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,timezone,locale");
		request.setParameters(parameters);
		request.executeAsync();
	}

	private String getFbUserString(final String key, final String orElse) {
		return (fbUser != null && fbUser.optString(key) != null) ? fbUser.optString(key) : orElse;
	}

	private Double getFbUserDouble(final String key, final Double orElse) {
		return (fbUser != null && !fbUser.isNull(key)) ? fbUser.optDouble(key) : orElse;
	}

	public String getFacebookId() {
		return getFbUserString("id", "");
	}

	public String getFirstName() {
		return getFbUserString("first_name", "");
	}

	public String getLastName() {
		return getFbUserString("last_name", "");
	}

	public String getEmail() {
		return getFbUserString("email", "");
	}

	public String getGender() {
		return getFbUserString("gender", "");
	}

	public String getTimeZone() {
		// 25 lies beyond every real UTC offset and serves as the fallback: with no timezone the
		// result is 25 and an empty string is returned, while an offset of 2 gives "2.0".
		Double timezone = getFbUserDouble("timezone", 25d);
		return (timezone < 25d) ? String.valueOf(timezone) : "";
	}
}
