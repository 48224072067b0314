/*
 * Builds and sends the app's server requests and turns their JSON replies into callbacks or
 * PResponse results. setServerMode picks the base URLs from string resources and stored AppData
 * settings, and it must run before any request, because every URL field starts as "".
 * setCitationApiBase does the same for the citation-payment calls. Asynchronous calls go through
 * getJSONWithPath, which runs RestService on a new thread and posts results to the main thread;
 * most public wrappers then check the reply's "status" field and choose a success, redirect or
 * error callback. Synchronous calls return a PResponse whose status says only whether the request
 * and JSON parsing worked, and the nested classes hold the shared key names and codes.
 */
package com.veldavik.mobile.pplibrary.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.NoConnectionActivity;
import com.veldavik.mobile.pplibrary.server.PResponse.RequestStatus;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.RestService;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and nothing in this class creates a PRestService instance, so callers
 * reach the methods and the nested constant holders as PRestService.X.
 */
@SuppressLint("SimpleDateFormat")
public class PRestService {

	/**
	 * The context is read once, when the class loads. Every static initializer below calls
	 * getString on it, so MobileApp.getCustomAppContext must already return a context the first
	 * time this class is touched. A null here would make class initialization fail before any
	 * method can run.
	 */
	@SuppressLint("StaticFieldLeak")
	private static final Context appContext = MobileApp.getCustomAppContext();

	/**
	 * The starting mode comes from the SERVER_MODE string resource parsed as an int, so that
	 * resource must hold plain digits such as "2", or parseInt throws while the class loads.
	 * setServerMode later replaces the value with any integer stored in AppData under the same
	 * name. The field is public and mutable.
	 */
	public static int SERVER_MODE = Integer.parseInt(appContext.getString(R.string.SERVER_MODE));
	/**
	 * These are the fallback values for the VIRTUALBOX host and the staging build number.
	 * setServerMode uses them only when AppData holds no stored override under "VIRTUAL_BOX_URL"
	 * or "STAGING_BUILD_NUMBER".
	 */
	private static final String virtualBoxUrl = appContext.getString(R.string.VIRTUALBOX_URL);
	private static final String stagingBuildNumber = appContext.getString(R.string.STAGING_BUILD_NUMBER);

	/**
	 * Formats the entry and exit times that startParking and startParkingByDateTime send, as
	 * 24-hour "yyyy-MM-dd HH:mm:ss" text. No time zone is set on it, so it uses the device's
	 * default zone. One instance is shared by every caller.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	// RMC Constants
	private static String PAY_CITATION_BASE_URL = "";
	/**
	 * The RMC calls put this prefix in front of their endpoint name with String.format. For
	 * example, "%s/getstates" becomes "index.php/getstates", which is then appended to
	 * PAY_CITATION_BASE_URL.
	 */
	private static final String RMCPAY_BASE_INDEX = "index.php";
	/**
	 * Only getSearchViolation uses this prefix, which gives the path
	 * "violation_index.php/searchviolation" after the citation base URL.
	 */
	private static final String RMCPAY_VIOLATION_INDEX = "violation_index.php";
	
	/**
	 * The request methods glue their endpoint name straight onto this base, as in API_BASE_URL +
	 * "stopparking", with no separator added. A template without a trailing "/" would therefore
	 * merge the two into one path segment. The value stays "" until setServerMode assigns it.
	 */
	private static String API_BASE_URL = "";
	/**
	 * In this class only storeCard reads CARDSTORE_API_URL. OUR_DOMAIN, PAYPAL_URL and
	 * PLOGBACK_URL are only set here and are read elsewhere through the getters below.
	 */
	private static String CARDSTORE_API_URL = "";
	private static String OUR_DOMAIN = "";
	private static String PAYPAL_URL = "";
	private static String PLOGBACK_URL = "";
	
	/**
	 * The getters return whatever setServerMode stored last. An asynchronous request copies its
	 * base URL when getJSONWithPath is called, so a request already in flight keeps the old URL
	 * even if the mode changes.
	 */
	public static int getServerMode() { return SERVER_MODE; }
	public static String getApiBaseUrl() { return API_BASE_URL; }
	public static String getOurDomain() { return OUR_DOMAIN; }
	public static String getPaypalUrl() { return PAYPAL_URL; }
	public static String getPlogbackUrl() { return PLOGBACK_URL; }
	
	public static void setCitationApiBase() {
		// The value is rebuilt when it is still empty or when the mode is not VIRTUALBOX. In
		// VIRTUALBOX mode, a value already set by setServerMode is kept. If this runs first in
		// that mode, the https value it builds is later overwritten by setServerMode.
		if ("".equals(PAY_CITATION_BASE_URL) || SERVER_MODE != ServerModes.VIRTUALBOX) {
			// The field is reset to "" before the += steps, so a second call produces a fresh URL
			// instead of appending to the old one.
			PAY_CITATION_BASE_URL = "";
			PAY_CITATION_BASE_URL += "".equals(Whitelabel.getRmcSubDomain()) ? "https://" : "https://"+Whitelabel.getRmcSubDomain()+".";
			PAY_CITATION_BASE_URL += "paycitation.example/api/";
		}
	}
	
	/**
	 * Chooses every base URL for the current mode. It reloads SERVER_MODE from AppData, falling
	 * back to the value the field already holds, and then fills the five URL fields from the
	 * matching string resources. Call it again after the stored mode, build number or host
	 * changes; requests made before that keep their old URLs.
	 */
	public static void setServerMode() {
		PLog.i("-----", "Set server mode called");
		// AppData.getInt uses the current SERVER_MODE as its default. With no stored value, the
		// mode from the resource (or from the last call) stays in place.
		SERVER_MODE = AppData.getInt("SERVER_MODE", SERVER_MODE);
		// A mode other than PRODUCTION, STAGING or VIRTUALBOX matches no case. In that situation
		// every URL field keeps its previous value, which is "" if this is the first call.
		switch (SERVER_MODE) {
			case ServerModes.PRODUCTION:
				API_BASE_URL = appContext.getString(R.string.prod_api_base_url);
				CARDSTORE_API_URL = appContext.getString(R.string.prod_cardstore_api_url);
				PAYPAL_URL = appContext.getString(R.string.prod_paypal_url);
				OUR_DOMAIN = appContext.getString(R.string.prod_our_domain);
				PLOGBACK_URL = appContext.getString(R.string.prod_plogback_url);
				break;
				
			case ServerModes.STAGING:
				// Every occurrence of the text STAGING_BUILD_NUMBER in the resource template is
				// replaced by the stored build number, or by the resource default. For example,
				// the template "a/STAGING_BUILD_NUMBER/" with a stored value "17" becomes "a/17/".
				// PLOGBACK_URL below goes through the same substitution.
				API_BASE_URL = appContext.getString(R.string.staging_api_base_url).replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
				CARDSTORE_API_URL = appContext.getString(R.string.staging_cardstore_api_url);
				PAYPAL_URL = appContext.getString(R.string.staging_paypal_url);
				OUR_DOMAIN = appContext.getString(R.string.staging_our_domain);
				PLOGBACK_URL = appContext.getString(R.string.staging_plogback_url).replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
				break;
				
			case ServerModes.VIRTUALBOX:
				API_BASE_URL = appContext.getString(R.string.vbox_api_base_url).replace("VIRTUAL_BOX_URL", "http://"+ AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
				CARDSTORE_API_URL = appContext.getString(R.string.vbox_cardstore_api_url).replace("VIRTUAL_BOX_URL", "http://"+ AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
				PAYPAL_URL = appContext.getString(R.string.vbox_paypal_url).replace("VIRTUAL_BOX_URL", "http://"+ AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
				OUR_DOMAIN = appContext.getString(R.string.vbox_our_domain).replace("VIRTUAL_BOX_URL", "http://"+ AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
				PLOGBACK_URL = appContext.getString(R.string.vbox_plogback_url).replace("VIRTUAL_BOX_URL", "http://"+ AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
				// Citation base for this mode, on the same host setting; setCitationApiBase() leaves
				// it alone once it is set.
				PAY_CITATION_BASE_URL = "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl) + "/rmc/api/";
				break;
		}
		// Logs only API_BASE_URL. The other four URL fields are not logged.
		PLog.i("-----", "Server URL set: "+API_BASE_URL);
	}
	
	/**
	 * This is the shortest overload: it sends an empty parameter map and then follows the defaults
	 * of the next overload.
	 */
	private static void getJSONWithPath(final String baseUrl, final String path, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(baseUrl, path, new HashMap<String, String>(), callback, errorCallback);
	}
	
	/**
	 * This overload turns on both encryption flags: encryptRequest is true for the RestService
	 * constructor and encrypted is true, which selects execute(). Only getFavoriteZones, zoneCheck
	 * and storeCard call the full overload with other flags.
	 */
	private static void getJSONWithPath(final String baseUrl, final String path, final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(baseUrl, path, true, true, params, callback, errorCallback);
	}
	
	/**
	 * Runs one request off the main thread and hands the result back on the main thread. The first
	 * flag goes to the RestService constructor; the second chooses execute() or
	 * executeUnencrypted(). callback receives the parsed JSON object. errorCallback receives
	 * PARSE_ERROR for any exception during the request or parsing. With no errorCallback, a
	 * failure shows the API error dialog instead.
	 */
	private static void getJSONWithPath(final String baseUrl, final String path, final boolean encryptRequest, final boolean encrypted, final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		// Each call starts its own thread, with no pool and no way to cancel it. When two requests
		// run at once, their callbacks may arrive in either order.
		Thread getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Posting through a handler on the main looper makes callback, errorCallback and
				// the routing to NoConnectionActivity run on the UI thread. The wrappers above
				// rely on this when they call UI-facing callbacks.
				final Handler handler = new Handler(Looper.getMainLooper());
				// When there is no network, the request is never built. The spinner is hidden,
				// NoConnectionActivity is opened on the main thread, and neither callback nor
				// errorCallback runs for this request.
				if (!MobileApp.isConnectedToNetwork()) {
					ViewUtils.hideCurrentActivitySpinner();
					handler.post(new Runnable() {
						@Override
						public void run() { Router.go(NoConnectionActivity.class); }
					});
					return;
				}
				try {
					// The RestService is created on this worker thread. Its parameters come from
					// the map that the caller built before getJSONWithPath was called.
					RestService service = new RestService(baseUrl, path, encryptRequest);
					service.addParams(params);
					if (encrypted) {
						service.execute();
					} else {
						service.executeUnencrypted();
					}
					// A top-level JSON array is wrapped under "data"
					final JSONObject responseObject;
					// Replies are expected to be JSON text. A reply that begins with "[" is stored
					// as an array under "data". For example, "[1,2]" becomes {"data":[1,2]}. Such
					// an object has no "status" key, so any wrapper that checks the status reports
					// PARSE_ERROR for it.
					if (service.getResponse().startsWith("[")) {
						responseObject = new JSONObject();
						responseObject.put("data", new JSONArray(service.getResponse()));
					} else responseObject = new JSONObject(service.getResponse());
					// With no callback, a successful reply is parsed and then dropped. Nothing is
					// posted to the main thread.
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() { callback.call(responseObject); }
						});
					}
				} catch (Exception e) {
					// Every exception lands here, whether it comes from the connection,
					// RestService or JSON parsing. Callers therefore cannot tell a network fault
					// from a bad reply, because both arrive as the same PARSE_ERROR code.
					e.printStackTrace();
					if (errorCallback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() { errorCallback.call(StatusCodes.PARSE_ERROR); }
						});
					} else {
						// Without an errorCallback, the failure is shown in the generic API error
						// dialog. The runnable passed to that dialog opens NoConnectionActivity.
						handler.post(new Runnable() {
							@Override
							public void run() {
								ViewUtils.showAPIErrorDialog(new Runnable() {
									@Override
									public void run() {
										Router.go(NoConnectionActivity.class);
									}
								});
							}
						});
					}
				}
			}
		});
		getThread.start();
	}

	/**
	 * Typical asynchronous wrapper: it sends no parameters, and its inner callback checks the
	 * server's "status" field. SUCCESS hands the whole reply to callback; any other status is
	 * passed as an int to errorCallback. The same errorCallback is also given to getJSONWithPath,
	 * so it receives both server status codes and the local PARSE_ERROR.
	 */
	public static void getServerTime(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "servertime", new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					// getInt throws JSONException when "status" is missing or is not a number. The
					// catch below turns that into PARSE_ERROR, so a reply without a status never
					// reaches callback.
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Typical synchronous call: it builds a RestService on the caller's thread and reads the reply
	 * as soon as execute() returns. It never returns null. On any exception it returns FAILURE
	 * with a null response. RequestStatus.SUCCESS only means the reply parsed as a JSON object, so
	 * callers must still read its "status" field.
	 */
	public static PResponse getNearbyMerchants(final String zoneId, final String vendorOperatorId, final String latitude, final String longitude) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getnearbymerchants");
			// Latitude and longitude are sent only when both differ from "". A null value counts
			// as present here, because "".equals(null) is false.
			if (!"".equals(latitude) && !"".equals(longitude)) {
				service.addParam("latitude", latitude);
				service.addParam("longitude", longitude);
			}
			service.addParam("zone_id", zoneId);
			service.addParam("vendor_operator_id", vendorOperatorId);
			service.execute();
			// The status is set to SUCCESS before the reply is parsed. If parsing throws, the
			// catch overwrites it with FAILURE, so a reply that is not a JSON object never comes
			// back marked SUCCESS.
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}

	/**
	 * Turns the caller's camelCase keys into the server's names: "phoneNumber" becomes
	 * "phonenumber" and "phonePrefix" becomes "prefix". Email, phone number and prefix are sent
	 * only when present, so one request can carry both email and phone fields.
	 */
	public static void requestVerificationCode(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "requestverificationcode3", new HashMap<String, String>() {
			{
				if (params.containsKey("email")) put("email", params.get("email"));
				if (params.containsKey("phoneNumber")) put("phonenumber", params.get("phoneNumber"));
				if (params.containsKey("phonePrefix")) put("prefix", params.get("phonePrefix"));
				// "type" is put even when the caller left it out, in which case the map holds a
				// null value under "type".
				put("type", params.get("type"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * The endpoint depends only on whether params has "email": with it the request goes to
	 * "verifyemail2", otherwise to "verifyphonenumber3". The body always carries "code". It also
	 * carries either email or phonenumber, with email taking priority.
	 */
	public static void verifyCode(final HashMap<String, String> params, final JSONCallback callback, final JSONCallback notFoundCallback, final StatusCallback errorCallback) {
		getJSONWithPath(
			API_BASE_URL,
			params.containsKey("email") ? "verifyemail2" : "verifyphonenumber3",
			new HashMap<String, String>() {
				{
					put("code",params.get("code"));
					if (params.containsKey("email")) put("email", params.get("email"));
					else if (params.containsKey("phoneNumber")) put("phonenumber", params.get("phoneNumber"));
				}
			},
			new JSONCallback() {
				@Override
				public void call(JSONObject object) {
					try {
						// There are three outcomes. SUCCESS goes to callback, NOT_FOUND passes the
						// whole reply to notFoundCallback, and every other status goes to
						// errorCallback as an int.
						if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
						else if (object.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND) notFoundCallback.call(object);
						else errorCallback.call(object.getInt(JSONKeys.STATUS));
					} catch (JSONException e) {
						e.printStackTrace();
						errorCallback.call(StatusCodes.PARSE_ERROR);
					}
				}
			}, errorCallback);
	}
	
	/**
	 * The same runnable runs whether the status call succeeds or fails. This suits callers that
	 * only need to continue once the refresh is over.
	 */
	public static void getParkerStatus(final Runnable runnable) {
		getParkerStatus(runnable, runnable);
	}
	
	/**
	 * Adapts two Runnables to the JSON and status callbacks. The reply object and the status code
	 * are ignored.
	 */
	private static void getParkerStatus(final Runnable runnable, final Runnable errorRunnable) {
		PRestService.getParkerStatus(new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				runnable.run();
			}
		}, new StatusCallback() {
			@Override
			public void call(int status) {
				errorRunnable.run();
			}
		});
	}
	
	/**
	 * Both SUCCESS and NO_ACTIVE_PARKING go to the same callback here. Use the three-callback
	 * overload to tell them apart.
	 */
	public static void getParkerStatus(final JSONCallback callback, final StatusCallback errorCallback) {
		getParkerStatus(callback, callback, errorCallback);
	}
	
	/**
	 * Asks the server for the parker's status, including zone information and the phone details.
	 * For both SUCCESS and NO_ACTIVE_PARKING the reply is first stored through
	 * Utils.parseParkerStatus and only then handed on. Any later code therefore sees the updated
	 * state.
	 */
	public static void getParkerStatus(final JSONCallback callback, final JSONCallback redirectCallback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "parkerstatus2", new HashMap<String, String>() {
			{
				put("getzoneinfo", "1");
				// getPhoneDetails runs on the calling thread when this map is built, which is
				// before the worker thread starts. The same holds for every value computed inside
				// these map initializers.
				put("phonedetailjson", ViewUtils.getPhoneDetails());
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					switch (object.getInt(JSONKeys.STATUS)) {
						case StatusCodes.SUCCESS:
							// The reply is parsed before callback runs, so callback already sees
							// the updated state. A JSONException thrown while parsing goes to
							// errorCallback as PARSE_ERROR, and callback is then skipped.
							Utils.parseParkerStatus(object);
							callback.call(object);
							break;
							
						case StatusCodes.NO_ACTIVE_PARKING:
							Utils.parseParkerStatus(object);
							redirectCallback.call(object);
							break;
							
						default:
							errorCallback.call(object.getInt(JSONKeys.STATUS));
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * "reporttype" and "upperlimit" are always fixed at "5" and "20". Only "isTransit" comes from
	 * the caller, and it is sent as "istransit" only when present.
	 */
	public static void getParkerHistory(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getparkerhistory", new HashMap<String, String>() {
			{
				put("reporttype", "5");
				put("upperlimit", "20");
				if (params.containsKey("isTransit")) {
					put("istransit", params.get("isTransit"));
				}
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Sends "verified" as "1" and always includes "pincode", which is null when "pinCode" is
	 * absent. Prefix, phone and email address are added only when the caller supplies them, the
	 * last one under the key "emailaddress".
	 */
	public static void saveParker(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {
			{
				put("verified", "1");
				put("pincode", params.get("pinCode"));
				if (params.containsKey("prefix")) put("prefix", params.get("prefix"));
				if (params.containsKey("phone")) put("phone", params.get("phone"));
				if (params.containsKey("emailAddress")) put("emailaddress", params.get("emailAddress"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * This uses the same "saveparker" endpoint as saveParker but with a different set of fields.
	 * Every field here is put whether or not the caller supplied it, so a missing one is sent as a
	 * null map value. The phone details are added on the calling thread.
	 */
	public static void saveFacebookParker(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {
			{
				put("emailaddress", params.get("emailAddress"));
				put("facebookid", params.get("facebookId"));
				put("firstname", params.get("firstName"));
				put("gender", params.get("gender"));
				put("lastname", params.get("lastName"));
				put("phonedetailjson", ViewUtils.getPhoneDetails());
				put("timezone", params.get("timezone"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * The PIN is changed through the general "updateaccountinfo" endpoint. "pinresetbypassid" is
	 * added only when the caller has "pinResetBypassId", which is how a reset that began with
	 * beginPinReset can pass its id.
	 */
	public static void updateParkerPin(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {
			{
				put("pincode", params.get("pinCode"));
				if (params.containsKey("pinResetBypassId")) put("pinresetbypassid", params.get("pinResetBypassId"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Sends the entered PIN together with the phone details. Only SUCCESS reaches callback; every
	 * other status goes to errorCallback.
	 */
	public static void verifyPin(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "verifypin", new HashMap<String, String>(){
			{
				put("pincode", params.get("pinCode"));
				put("phonedetailjson", ViewUtils.getPhoneDetails());
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Fire-and-forget: the call blocks the calling thread until execute() returns. It never reads
	 * the reply, and any exception is discarded, so the caller cannot tell whether the server
	 * recorded the alert.
	 */
	public static void setUserNotifiedFamily(String familyId) {
		try {
			RestService service = new RestService(API_BASE_URL + "setparkerfamilyalertshown");
			service.addParam("family_id", familyId);
			service.execute();
		} catch (Exception e) {}
		return;
	}
	
	/**
	 * Synchronous, like the other family-account calls below. Unlike most synchronous calls, its
	 * catch prints no stack trace, so a failure shows up only as FAILURE with a null response.
	 */
	public static PResponse createFamilyAccount(String name, String walletId, String contactEmail) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "createfamilyaccount");
			service.addParam("familyaccount_name", name);
			service.addParam("wallet_id", walletId);
			service.addParam("contactEmail", contactEmail);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Sends only the family account id, under "familyAccountId". The server's own status code must
	 * be read from the returned object.
	 */
	public static PResponse deleteFamilyAccount(String familyAccountId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "deletefamilyaccount");
			service.addParam("familyAccountId", familyAccountId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Sends the invite's name, contact information and family account id. The phone prefix is
	 * added only when the contact information does not look like an email address.
	 */
	public static PResponse sendFamilyAccountInvite(String contactInfo, String familyAccountId, String inviteName, String prefix) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "sendfamilyaccountinvite");
			service.addParam("invite_name", inviteName);
			service.addParam("invite_contact_info", contactInfo);
			service.addParam("familyaccount_id", familyAccountId);
			if (!contactInfo.contains("@")) {
				service.addParam("prefix", prefix);
			}
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * No parameters are added, so the request carries only whatever RestService itself adds.
	 */
	public static PResponse getFamilyAccounts() {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getfamilyaccounts");
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Looks up an owner by id, sent under the key "ownerid".
	 */
	public static PResponse getFamilyAccountOwnerDetails(String ownerId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getfamilyaccountownerdetails");
			service.addParam("ownerid", ownerId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * The member is removed through "deletefamilyaccountmember", with the id sent under
	 * "memberid".
	 */
	public static PResponse removeFamilyMember(String memberId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "deletefamilyaccountmember");
			service.addParam("memberid", memberId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Leaves a family account; the id is sent under "familyaccount_id", the same key
	 * createFamilyAccount's siblings use for invites.
	 */
	public static PResponse leaveFamily(String familyAccountId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "leavefamilyaccount");
			service.addParam("familyaccount_id", familyAccountId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Joins a family account by invite code, sent as "invite_code". Whether the code was accepted
	 * is known only from the status inside the returned object.
	 */
	public static PResponse joinFamilyAccount(String inviteCode) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "joinfamilyaccount");
			service.addParam("invite_code", inviteCode);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Withdraws a pending invite by id, sent as "invite_id".
	 */
	public static PResponse removePendingFamilyAccountInvite(String inviteId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "deletependingfamilyaccountinvite");
			service.addParam("invite_id", inviteId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}

	/**
	 * Uses the short overload, so the request carries no parameters and both encryption flags are
	 * on.
	 */
	public static void acceptTermsAndConditions(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "accepttermsandconditions", new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Forwards only "placeId"; any other keys in params are ignored.
	 */
	public static void googlePlacesDetail(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "googleplacesdetail", new HashMap<String, String>() {
			{
				put("placeId", params.get("placeId"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * The search text and the coordinates are always put. A key missing from params is sent as a
	 * null value rather than left out.
	 */
	public static void googlePlacesAutocomplete(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "googleplacesautocomplete", new HashMap<String, String>() {
			{
				put("input",params.get("input"));
				put("latitude",params.get("latitude"));
				put("longitude",params.get("longitude"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Sends the coordinates, the search radius in feet and "getrateinfo" set to "1". When the
	 * operator setting "map_availability_enabled" is on, the saved map filter choices are added as
	 * flags.
	 */
	public static void getNearZonesWithOccupancy(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getnearzoneswithoccupancy", new HashMap<String, String>() {
			{
				put("latitude", params.get("latitude"));
				put("longitude", params.get("longitude"));
				put("searchradiusinfeet", params.get("searchRadiusInFeet"));
				put("getrateinfo", "1");
				
				// Each saved filter becomes its own parameter, with true sent as "1" and false as
				// "0". For example, {"g":{"paid":true,"free":false}} adds paid=1 and free=0. The
				// group names are not sent. If two groups share a key, the entry visited last
				// wins.
				if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
					HashMap<String, HashMap<String, Boolean>> availabilityPrefs = Utils.loadMapFilterSettings();
					for (String groupName : availabilityPrefs.keySet()) {
						for (Map.Entry<String, Boolean> entry : availabilityPrefs.get(groupName).entrySet()) {
							put(entry.getKey(), entry.getValue() ? "1" : "0");
						}
					}
				}
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Unlike most wrappers, this one passes callback straight through without checking "status".
	 * callback therefore receives every reply that parses, whatever its status. The reply is read
	 * with executeUnencrypted, while encryptRequest stays true for the RestService constructor.
	 */
	public static void getFavoriteZones(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getparkopediaspaceinfo", true, false, new HashMap<String, String>() {
			{
				put("parkopedia_id", params.get("parkopediaIds"));
				put("return_json", "true");
			}
		}, callback, errorCallback);
	}
	
	/**
	 * Uses the short overload, so the request carries no parameters and both encryption flags are
	 * on.
	 */
	public static void getMapFilters(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "mapfilters", new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Looks up zones by number, by id or by a list of ids, and always asks for lockouts,
	 * notifications, operator settings, rate information and offers. Like getFavoriteZones, it
	 * uses executeUnencrypted, but here the status is still checked.
	 */
	public static void zoneCheck(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "zoneexists", true, false,
			new HashMap<String, String>() {
				{
					// Only one lookup key is used, in the order zoneNumber, then zoneId, then
					// zoneIds. With none of them present, only the five "get" flags are sent.
					if (params.containsKey("zoneNumber")) put("zonenumber", params.get("zoneNumber"));
					else if (params.containsKey("zoneId")) put("zoneid", params.get("zoneId"));
					else if (params.containsKey("zoneIds")) {
						// The list is split on commas into indexed keys. For example, "5,9"
						// becomes zoneid[0]=5 and zoneid[1]=9. An empty entry in the middle, as in
						// "5,,9", is sent as an empty value at index 1. Trailing empty entries are
						// dropped by split.
						String[] ids = params.get("zoneIds").split(",");
						for(int i=0; i < ids.length; i++) {
							put("zoneid[" + i + "]", ids[i]);
						}
					}
					
					put("getcurrentlockouts", "true");
					put("getcurrentnotifications", "true");
					put("getoperatorsettings", "true");
					put("getrateinfo", "true");
					put("getzonecashoffers", "true");
				}
			}, new JSONCallback() {
				@Override
				public void call(JSONObject object) {
					try {
						if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
						else errorCallback.call(object.getInt(JSONKeys.STATUS));
					} catch (JSONException e) {
						e.printStackTrace();
						errorCallback.call(StatusCodes.PARSE_ERROR);
					}
				}
			}, errorCallback);
	}
	
	/**
	 * Finds a zone from a parent id and a space number, and asks for the same extras as zoneCheck
	 * except rate information.
	 */
	public static void getZoneFromParentAndSpace(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getzonefromparentandspace", new HashMap<String, String>() {
			{
				put("parentid", params.get("parentId"));
				put("spacenumber", params.get("spaceNumber"));
				put("getcurrentlockouts", "true");
				put("getcurrentnotifications", "true");
				put("getoperatorsettings", "true");
				put("getzonecashoffers", "true");
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Checks a space by zone number and space number and asks for lockouts and notifications. Both
	 * identifiers are put even when absent, in which case they are null values.
	 */
	public static void spaceExists(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "spaceexists", new HashMap<String, String>() {
			{
				put("zonenumber", params.get("zoneNumber"));
				put("spacenumber", params.get("spaceNumber"));
				put("getcurrentlockouts", "true");
				put("getcurrentnotifications", "true");
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Starts a session synchronously. It needs Session.getZone() to be set, because it reads the
	 * zone's session-flow questions. Every exception, including one from a missing zone, ends up
	 * as a FAILURE response.
	 */
	public static PResponse startParking(String zoneNumber, String zoneId, String spaceNumber, String stateAbbreviation, String licensePlateNumber, Date entryTime, String logoffTimeInSeconds, String paymentOptions, String phoneDetailJson) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "startparking3");
			service.addParam(JSONKeys.ZONENUMBER, zoneNumber);
			service.addParam(JSONKeys.ZONEID, zoneId);
			// The answers to the session-flow questions are sent as their toString text, and only
			// when the current zone has such questions.
			if (Session.getZone().hasSessionFlowQuestions()) {
				service.addParam("entryinfo", Session.getSessionFlowQuestionAnswers().toString());
			}
			service.addParam("paymentoptions", paymentOptions);
			// Each start sends the transaction id from SessionHelper. extendTime and the date-time
			// variants send the same id.
			service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
			
			PLog.i("PaymentOptions " + paymentOptions);
			
			// A null plate selects a space-based session, which sends only "spacenumber". Any
			// other plate, including "", sends the state and the plate instead, and the space
			// number is then not sent.
			if (licensePlateNumber == null)
				service.addParam("spacenumber", spaceNumber);
			else {
				service.addParam("stateabbreviation", stateAbbreviation);
				service.addParam("licenseplatenumber", licensePlateNumber);
			}
			// entryTime must not be null, because format would throw and the call would return
			// FAILURE.
			service.addParam("entrytime", sdf.format(entryTime));
			// "logofftimeinseconds" is left out when null, so the server gets no logoff time at
			// all.
			if (logoffTimeInSeconds != null)
				service.addParam("logofftimeinseconds", logoffTimeInSeconds);
			service.addParam("phonedetailjson", phoneDetailJson);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Sends the plate, the state and the friendly name. The fastpass flag is added under
	 * JSONKeys.FASTPASS_ENABLED only when the caller includes "fastPassEnabled".
	 */
	public static void saveParkerVehicle(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "saveparkervehicle", new HashMap<String, String>() {
			{
				put("lpn", params.get("lpn"));
				put("state", params.get("state"));
				put("friendlyname", params.get("friendlyName"));
				if (params.containsKey("fastPassEnabled")) {
					put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
				}
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Unlike the map-based wrappers, this takes the vehicle id directly and sends it as
	 * "vehicleid".
	 */
	public static void deleteParkerVehicle(final String vehicleId, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "deleteparkervehicle", new HashMap<String, String>() {
			{
				put("vehicleid", vehicleId);
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Only the friendly name and the optional fastpass flag can be changed. The plate and the
	 * state are not sent.
	 */
	public static void updateParkerVehicle(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "updateparkervehicle", new HashMap<String, String>() {
			{
				put("vehicleid", params.get("vehicleId"));
				put("friendlyname", params.get("friendlyName"));
				if (params.containsKey("fastPassEnabled")) {
					put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
				}
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Starts a PIN reset. It uses the short overload, so the request carries no parameters.
	 */
	public static void beginPinReset(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "beginpinreset", new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Sends the card id under JSONKeys.CARD_ID ("cardid"), taken from the caller's "cardId".
	 */
	public static void deleteCard(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "deleteparkercreditcard", new HashMap<String, String>() {
			{
				put(JSONKeys.CARD_ID, params.get("cardId"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Saves a card on the main API. Any status other than SUCCESS passes the whole reply to
	 * redirectCallback, so that caller can read the server's reason. errorCallback runs only for a
	 * missing or non-numeric status and for transport failures.
	 */
	public static void saveCard(final HashMap<String, String> params, final JSONCallback callback, final JSONCallback redirectCallback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "savepaymentcard3", new HashMap<String, String>() {
			{
				put(JSONKeys.CARD_HASH, params.get("cardHash"));
				put("cardName", params.get("cardName"));
				put("cardtail", params.get("cardTail"));
				put(JSONKeys.CARD_TYPE, params.get("cardType"));
				put("cvv", params.get("cvv"));
				put(JSONKeys.CARD_EXP_MONTH, params.get("expMonth"));
				put(JSONKeys.CARD_EXP_YEAR, params.get("expYear"));
				put("multiplecardsupport", params.get("multipleCardSupport"));
				put("resetpin", params.get("resetPin"));
				put("useOnce", params.get("useOnce"));
				put("zipcode", params.get("zipCode"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					// Any non-SUCCESS reply goes to redirectCallback. errorCallback is therefore
					// not called for a server error code here.
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else redirectCallback.call(object);
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}

	/**
	 * Sends the card to the separate card-store base URL, with both encryption flags off. Like
	 * saveCard, it sends any non-SUCCESS reply to redirectCallback. CVV and zip code are added
	 * only when present; the other card fields are always put.
	 */
	public static void storeCard(final HashMap<String, String> params, final JSONCallback callback, final JSONCallback redirectCallback, final StatusCallback errorCallback) {
		getJSONWithPath(CARDSTORE_API_URL, "savepaymentcard2", false, false, new HashMap<String, String>() {
			{
				put("accesstoken", params.get("accessToken"));
				// The app type goes out under both "appType" and "apptype", as two separate map
				// keys with the same value.
				put("appType", "app");
				put("apptype", "app");
				put("cardnumber", params.get("cardNumber"));
				put("customerid", params.get("customerId"));
				if (params.containsKey("cvv")) put("cvv", params.get("cvv"));
				put(JSONKeys.CARD_EXP_MONTH, params.get("expMonth"));
				put(JSONKeys.CARD_EXP_YEAR, params.get("expYear"));
				put("interface", Constants.OSNAME);
				// The whitelabel operator id is sent as its decimal text, for example 12 becomes
				// "12".
				put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
				if (params.containsKey("zipCode")) put("zipcode", params.get("zipCode"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else redirectCallback.call(object);
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Requests a fixed count of "1".
	 */
	public static void getPCITokens(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getpcitokens", new HashMap<String, String>() {
			{
				put("count", "1");
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Fetches the account information with no parameters. The server's status must be read from
	 * response.response.
	 */
	public static PResponse getAccountInfo() {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getaccountinfo");
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Unlike the asynchronous overload below, this sends the caller's map as it is, with no key
	 * renaming. The keys must therefore already be the server's names.
	 */
	public static PResponse updateAccountInfo(HashMap<String, String> params) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "updateaccountinfo");
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Only five known keys are forwarded, each renamed to lower case (for example "sendReminder"
	 * becomes "sendreminder"), and only when present. Any other key in params is dropped.
	 */
	public static void updateAccountInfo(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {
			{
				if (params.containsKey("phoneNumber")) put("phonenumber", params.get("phoneNumber"));
				if (params.containsKey("sendReminder")) put("sendreminder", params.get("sendReminder"));
				if (params.containsKey("reminderSound")) put("remindersound", params.get("reminderSound"));
				if (params.containsKey("emailReceipts")) put("emailreceipts", params.get("emailReceipts"));
				if (params.containsKey("setSMSOffers")) put("setsmsoffers", params.get("setSMSOffers"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Ends the session identified by parkerEntryId.
	 */
	public static PResponse stopParking(final String parkerEntryId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "stopparking");
			service.addParam("parkerentryid", parkerEntryId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * When paying through a family account, "familyAccountId" is added before the caller's params.
	 * The rate itself, and any error status, come back inside response.response.
	 */
	public static PResponse calculateRate(HashMap<String, String> params) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "calculaterate2");
			if (Session.getPayingWithFamily()) service.addParam("familyAccountId", Session.getCurrentFamilyId());
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Same as calculateRate, but for the date-time endpoint. The family account id is added under
	 * the same rule.
	 */
	public static PResponse calculateRateByDateTime(HashMap<String, String> params) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "calculateratebydatetime2");
			if (Session.getPayingWithFamily()) service.addParam("familyAccountId", Session.getCurrentFamilyId());
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * No family account id is added here, unlike the two calculateRate variants.
	 */
	public static PResponse calculateExtensionRate(HashMap<String, String> params) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "calculateextensionrate2");
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Sends the caller's parameters unchanged to the date-time extension-rate endpoint. No family
	 * account id is added.
	 */
	public static PResponse calculateExtensionRateByDateTime(HashMap<String, String> params) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "calculateextensionratebydatetime");
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Sends the validation code together with the session's entry id.
	 */
	public static PResponse validate(final String validationCode, final String parkerEntryId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "validate2");
			service.addParam("parkerentryid", parkerEntryId);
			service.addParam("validationcode", validationCode);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Date-time version of startParking. It sends exittime as well, always sends the transaction
	 * id, and has no logoff time. entryTime and exitTime must both be non-null, or formatting
	 * throws and the call returns FAILURE.
	 */
	public static PResponse startParkingByDateTime(String zoneNumber, String zoneId, String spaceNumber, String stateAbbreviation, String licensePlateNumber, Date entryTime, Date exitTime, String paymentOptions, String phoneDetailJson) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "startparkingbydatetime2");
			service.addParam("zonenumber", zoneNumber);
			service.addParam("zoneid", zoneId);
			service.addParam("paymentoptions", paymentOptions);
			service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
			if (Session.getZone().hasSessionFlowQuestions()) {
				service.addParam("entryinfo", Session.getSessionFlowQuestionAnswers().toString());
			}
			// The same rule as in startParking: a null plate sends "spacenumber"; otherwise the
			// state and the plate are sent.
			if (licensePlateNumber == null)
				service.addParam("spacenumber", spaceNumber);
			else {
				service.addParam("stateabbreviation", stateAbbreviation);
				service.addParam("licenseplatenumber", licensePlateNumber);
			}
			service.addParam("entrytime", sdf.format(entryTime));
			service.addParam("exittime", sdf.format(exitTime));
			service.addParam("phonedetailjson", phoneDetailJson);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Registers the device for push messages, sending the registration id with "devicetype" fixed
	 * to Constants.OSNAME.
	 */
	public static void registerForPush(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "registerforpush", new HashMap<String, String>() {
			{
				put("registrationid", params.get("registrationId"));
				put("devicetype", Constants.OSNAME);
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Asks the server to send the receipt for the session entryId.
	 */
	public static PResponse sendParkingReceipt(String entryId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "sendreceipt");
			service.addParam("entryid", entryId);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Files a dispute with the entry id, the citation and a comment. The overload below also sends
	 * an email address.
	 */
	public static PResponse parkerDispute(String parkerEntryId, String citation, String parkerComment) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "parkerdispute");
			service.addParam("parkerentryid", parkerEntryId);
			service.addParam("citation", citation);
			service.addParam("parkercomment", parkerComment);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Same as the three-argument dispute call, with "emailaddress" added.
	 */
	public static PResponse parkerDispute(String parkerEntryId, String citation, String parkerComment, String emailAddress) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "parkerdispute");
			service.addParam("parkerentryid", parkerEntryId);
			service.addParam("citation", citation);
			service.addParam("parkercomment", parkerComment);
			service.addParam("emailaddress", emailAddress);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Every argument is added, including nulls. The reply is returned without checking its status.
	 */
	public static PResponse linkFbToParker(String facebookId, String firstName, String lastName, String emailAddress, String gender, String timezone, String birthday) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "linkfbtoparker");
			service.addParam("facebookid", facebookId);
			service.addParam("firstname", firstName);
			service.addParam("lastname", lastName);
			service.addParam("emailaddress", emailAddress);
			service.addParam("gender", gender);
			service.addParam("timezone", timezone);
			service.addParam("birthday", birthday);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * "cardid" falls back to "0" when no "cardId" is given. A funding change that uses no card
	 * still sends the key with that value.
	 */
	public static void changeZoneCashFundingSource(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "changezonecashfundingsource", new HashMap<String, String>() {
			{
				put("zonecashid", params.get("zoneCashId"));
				put("billingtypeid", params.get("billingTypeId"));
				put(JSONKeys.CARD_ID, params.containsKey("cardId") ? params.get("cardId") : "0");
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * The card, the buy amount and the recharge amount are optional. The recharge amount is sent
	 * as "rechargeamount" even though the caller's key ends in "InCents".
	 */
	public static void acceptZoneCashOffer(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "acceptzonecashoffer", new HashMap<String, String>() {
			{
				put("offerid", params.get("offerId"));
				put("billingtypeid", params.get("billingTypeId"));
				if (params.containsKey("cardId")) put(JSONKeys.CARD_ID, params.get("cardId"));
				if (params.containsKey("buyAmountInCents")) put(JSONKeys.BUY_AMOUNT_IN_CENTS, params.get("buyAmountInCents"));
				if (params.containsKey("rechargeAmountInCents")) put("rechargeamount", params.get("rechargeAmountInCents"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Offers count as found only when the status is SUCCESS or NO_ACTIVE_PARKING and "data" is a
	 * non-empty array.
	 */
	public static void getZoneCashOffers(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getzonecashoffers", new HashMap<String, String>() {
			{
				if (params.containsKey("zoneId")) put("zoneId", params.get("zoneId"));
				if (params.containsKey("fareId")) put("fareId", params.get("fareId"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					// For example, status 200 with an empty "data" array goes to errorCallback
					// with 200. A missing "data" key throws and is reported as PARSE_ERROR.
					if ((object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS || object.getInt(JSONKeys.STATUS) == StatusCodes.NO_ACTIVE_PARKING) && object.getJSONArray("data").length() > 0)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Always sends calculaterate=1 and the zone id. The session, plate, state and space fields are
	 * optional.
	 */
	public static void getRateShortcuts(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback redirectCallback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getrateshortcuts", new HashMap<String, String>() {
			{
				put("calculaterate", "1");
				put("zoneid", params.get("zoneId"));
				if (params.containsKey("parkerEntryId")) put(JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
				if (params.containsKey("licensePlateNumber")) put(JSONKeys.LICENSE_PLATE_NUMBER, params.get("licensePlateNumber"));
				if (params.containsKey("stateAbbreviation")) put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
				if (params.containsKey("spaceNumber")) put("spacenumber", params.get("spaceNumber"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					int status = object.getInt(JSONKeys.STATUS);
					// EXTEND_PARKING_MAX_TIME goes to redirectCallback only when one was given;
					// otherwise it falls through to errorCallback with the same status.
					if (status == StatusCodes.SUCCESS)
						callback.call(object);
					else if (status == StatusCodes.EXTEND_PARKING_MAX_TIME && redirectCallback != null)
						redirectCallback.call(status);
					else errorCallback.call(status);
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Both flags ask the server to include extra entries in the operator settings reply. Only
	 * SUCCESS replies reach callback.
	 */
	public static void getOperatorSettings(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getoperatorsettings", new HashMap<String, String>() {
			{
				put("get_pubnub_keys", "1");
				put("get_encrypted_parameter_param_name", "1");
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Uses the short overload, so the request carries no parameters. Only SUCCESS replies reach
	 * callback.
	 */
	public static void getWhitelabelAppSettings(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getwhitelabelappsettings", new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * The extension time is sent as decimal seconds. For example, 900 becomes "900".
	 */
	public static PResponse extendTime(final String parkerEntryId, final int extensionTimeInSeconds) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "extendparking4");
			service.addParam("parkerentryid", parkerEntryId);
			service.addParam("extensiontimeinseconds", Integer.toString(extensionTimeInSeconds));
			service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		
		return response;
	}
	
	/**
	 * The transaction id is added before the caller's params.
	 */
	public static PResponse extendTimeByDateTime(final HashMap<String, String> params) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "extendparkingbydatetime3");
			service.addParam("transactionuuid", SessionHelper.getTransactionUuid());
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		
		return response;
	}
	
	/**
	 * The auto-refill flag and the refill amount are sent under the AUTOREFILL and
	 * REFILL_AMT_IN_CENTS key names.
	 */
	public static PResponse updateZoneCashSettings(String zoneCashId, String autoRefill, String refillAmountInCents) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "updatezonecashsettings");
			service.addParam("zonecashid", zoneCashId);
			service.addParam(JSONKeys.AUTOREFILL, autoRefill);
			service.addParam(JSONKeys.REFILL_AMT_IN_CENTS, refillAmountInCents);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Requests the debit and credit history for one zone-cash account, with its id sent as
	 * "zonecashid".
	 */
	public static void getZoneCashHistory(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getzonecashdebitcredithistory", new HashMap<String, String>() {
			{
				put("zonecashid", params.get("zoneCashId"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS)
						callback.call(object);
					else errorCallback.call(object.getInt(JSONKeys.STATUS));
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Downloads the server's UI strings for the given version and keeps them in AppData under
	 * "SERVER_STRINGS". SUCCESS stores the new set and loads it. NO_CHANGE reloads the set stored
	 * earlier, but only when redirectCallback is present. Any other status, or NO_CHANGE without a
	 * redirect callback, goes to errorCallback.
	 */
	public static void getStrings(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback redirectCallback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getstrings", new HashMap<String, String>() {
			{
				put("version", params.get("version"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
						// The "data" object is saved first and Strings then reads it back from
						// AppData. The strings in use therefore always match what is stored, and
						// callback runs only after both steps.
						AppData.setString("SERVER_STRINGS", object.getJSONObject(JSONKeys.DATA).toString());
						Strings.mapFromJSON(AppData.getString("SERVER_STRINGS"));
						callback.call(object);
					} else if (object.getInt(JSONKeys.STATUS) == StatusCodes.NO_CHANGE && redirectCallback != null) {
						// redirectCallback runs before the stored strings are reloaded. Code in
						// that callback still sees the strings that were loaded before this reply.
						redirectCallback.call(object.getInt(JSONKeys.STATUS));
						Strings.mapFromJSON(AppData.getString("SERVER_STRINGS"));
					} else {
						errorCallback.call(object.getInt(JSONKeys.STATUS));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Synchronous version; it sends the ISO code under the literal "iso_code", which has the same
	 * value as JSONKeys.ISO_CODE.
	 */
	public static PResponse getStates(String isoCode) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getstates");
			service.addParam("iso_code", isoCode);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * NOT_FOUND goes to notFoundCallback only when one is given; otherwise it goes to
	 * errorCallback, like any other failure.
	 */
	public static void getStates(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback notFoundCallback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getstates", new HashMap<String, String>() {
			{
				put(JSONKeys.ISO_CODE, params.get("isoCode"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
						callback.call(object);
					} else if (object.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND && notFoundCallback != null) {
						notFoundCallback.call(object.getInt(JSONKeys.STATUS));
					} else {
						errorCallback.call(object.getInt(JSONKeys.STATUS));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Uses the short overload, so the request carries no parameters. Only SUCCESS replies reach
	 * callback.
	 */
	public static void getCountries(final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "getcountries", new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
						callback.call(object);
					} else {
						errorCallback.call(object.getInt(JSONKeys.STATUS));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * Generic synchronous call that sends any endpoint name and parameter map to API_BASE_URL. The
	 * private overload below can take another base.
	 */
	public static PResponse callApiFunction(String functionName, HashMap<String, String> params) {
		return callApiFunction(functionName, params, API_BASE_URL);
	}

	/**
	 * This is the same build, execute and parse sequence that the dedicated synchronous methods
	 * use, with the endpoint name appended to baseUrl.
	 */
	private static PResponse callApiFunction(String functionName, HashMap<String, String> params, String baseUrl) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(baseUrl + functionName);
			service.addParams(params);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Checks the plate and zone number, adding the state only when present. The server's answer
	 * about duplicates comes back inside the SUCCESS reply.
	 */
	public static void checkDuplicateVehicleSession(final HashMap<String, String> params, final JSONCallback callback, final StatusCallback errorCallback) {
		getJSONWithPath(API_BASE_URL, "lpnexists", new HashMap<String, String>() {
			{
				put(JSONKeys.LPN, params.get("lpn"));
				if (params.containsKey("stateAbbreviation")) {
					put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
				}
				put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject object) {
				try {
					if (object.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
						callback.call(object);
					} else {
						errorCallback.call(object.getInt(JSONKeys.STATUS));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					errorCallback.call(StatusCodes.PARSE_ERROR);
				}
			}
		}, errorCallback);
	}
	
	/**
	 * No parameters; the result is only in the returned reply.
	 */
	public static PResponse deactivatePaypal() {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "deactivatepaypaluser");
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * No parameters. Any URL the flow needs must be read from the returned reply.
	 */
	public static PResponse addPaypal() {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "authorizepaypaluser");
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Fetches the available deals with no parameters.
	 */
	public static PResponse getAllAvailableDeals() {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getallavailabledeals");
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Fetches the identifiers with no parameters.
	 */
	public static PResponse getIdentifiers() {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getidentifiers");
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Sends the eligibility identifier together with the verification type id.
	 */
	public static PResponse getAssociates(String eligibilityIdentifier, String verificationTypeId) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "getassociates");
			service.addParam("verification_type_id", verificationTypeId);
			service.addParam("eligibility_identifier", eligibilityIdentifier);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Marks the given identifier as the default deal.
	 */
	public static PResponse setDefaultDeal(String identifier) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "setdefaultdeal");
			service.addParam("identifier", identifier);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}

	/**
	 * Sends the chat message text as "msg".
	 */
	public static PResponse sendEmailForChatSupport(String message) {
		PResponse response = new PResponse();
		try {
			RestService service = new RestService(API_BASE_URL + "emailsupport");
			service.addParam("msg", message);
			service.execute();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	// -------------------------------------
	// |	RMC Server Calls
	// -------------------------------------
	public static PResponse getRMCStates(String operatorId){
		// The RMC calls use PAY_CITATION_BASE_URL instead of API_BASE_URL. They are always sent
		// with executeUnencrypted and print nothing on failure. If setCitationApiBase or
		// setServerMode has not run, the base is "" and the URL is only the function name.
		PResponse response = new PResponse();
		try {
			// The result is "index.php/getstates", appended straight onto the citation base.
			String functionName = String.format("%s/getstates", RMCPAY_BASE_INDEX);
			RestService service = new RestService(PAY_CITATION_BASE_URL + functionName);
			service.addParam("operatorid", operatorId);
			service.executeUnencrypted();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		}
		catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * All five search fields are always sent, including nulls. The server decides which of them it
	 * uses for the search.
	 */
	public static PResponse getSearchViolation(String operatorId, String violationNumber, String lpn, String stateId, String vin){
		PResponse response = new PResponse();
		try {
			String functionName = String.format("%s/searchviolation", RMCPAY_VIOLATION_INDEX);
			RestService service = new RestService(PAY_CITATION_BASE_URL + functionName);
			service.addParam("operatorid", operatorId);
			service.addParam("lpn", lpn);
			service.addParam("vin", vin);
			service.addParam("stateid", stateId);
			service.addParam("violationnumber", violationNumber);
			service.executeUnencrypted();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		}
		catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	/**
	 * Same shape as getRMCStates, using the "index.php/getstrings" path.
	 */
	public static PResponse getRmcPayStrings(String operatorId){
		PResponse response = new PResponse();
		try {
			String functionName = String.format("%s/getstrings", RMCPAY_BASE_INDEX);
			RestService service = new RestService(PAY_CITATION_BASE_URL + functionName);
			service.addParam("operatorid", operatorId);
			service.executeUnencrypted();
			response.status = RequestStatus.SUCCESS;
			response.response = new JSONObject(service.getResponse());
		}
		catch (Exception e) {
			response.status = RequestStatus.FAILURE;
			response.response = null;
		}
		return response;
	}
	
	
	/**
	 * JSONKeys is a non-static inner class that holds only compile-time constants, which Java
	 * allows; code reads them as PRestService.JSONKeys.X without an instance. Several names share
	 * one string value, such as EMAILADDRESS and EMAIL_ADDRESS, STATE and STATE_ABBREVIATION, or
	 * RATE and DISCOUNT_RATE. Changing one value does not change its alias.
	 */
	public class JSONKeys {
		public static final String ACCEPTED_CARD_TYPES = "acceptedcardtypes";
		public static final String ACTIVE = "active";
		public static final String ALPHANUMERIC_SPACES = "alphanumeric_spaces";
		public static final String ALPHANUMERIC_ZONES = "alphanumeric_zones";
		public static final String ALWAYS_PLAY_REMINDER_SOUND = "always_play_reminder_sound";
		public static final String AMOUNTINCENTS = "amountincents";
		public static final String ANDROID_APP_STORE_URL = "androidappstoreurl";
		public static final String ANDROID_MINVERSION = "android_minversion";
		public static final String APP_UUID = "app_uuid";
		public static final String AUTORECHARGE_THRESHOLD = "rechargethresholdincents";
		public static final String AUTOREFILL = "autorefill";
		public static final String BACKGROUNDCOLOR = "backgroundcolor";
		public static final String BALANCE_IN_CENTS = "balanceincents";
		public static final String BLUETOOTH_SESSION_ENABLED = "transit_bluetooth_session_enabled";
		public static final String BUY_AMOUNT_IN_CENTS = "buyamountincents";
		public static final String BYPASS_ID = "bypassid";
		public static final String CALL_ENABLED = "enable_call_support";
		public static final String CARD = "card";
		public static final String CARDS = "cards";
		public static final String CARD_BILLING_ENABLED = "cardbillingenabled";
		public static final String CARD_DETAILS = "cardDetails";
		public static final String CARD_EXP_MONTH = "expmonth";
		public static final String CARD_EXP_YEAR = "expyear";
		public static final String CARD_HASH = "cardhash";
		public static final String CARD_ID = "cardid";
		public static final String CARD_SCAN_ENABLED = "card_scan_enabled";
		public static final String CARD_TAIL = "tail";
		public static final String CARD_TYPE = "cardtype";
		public static final String CARD_TYPES = "cardTypes";
		public static final String CHARGE_AMT_IN_CENTS = "chargeamountincents";
		public static final String CHAT_ENABLED = "chatenabled";
		public static final String CHAT_SUPPORT_DEFAULT_CHANNEL = "chatsupport_default_channel";
		public static final String CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = "chat_support_noresponse_timeout_in_secs";
		public static final String CITY = "city";
		public static final String COLOR = "color";
		public static final String COMMAND = "command";
		public static final String CONDITION_URL = "condition_url";
		public static final String CONFIRMATION_ITEMS = "confirmationitems";
		public static final String CONFIRMATION_ITEMS_LABEL = "namelabel";
		public static final String CONFIRMATION_ITEMS_VALUE = "namevalue";
		public static final String CONTACT_INFO = "contact_info";
		public static final String CONVENIENCE_FEE_THRESHOLD_MINUTES = "conveniencefeethresholdinmins";
		public static final String CONV_FEE_BREAK_BASED_ON_THRESHOLD = "convfeebreakbasedonthreshold";
		public static final String CONV_FEE_IN_CENTS = "conveniencefeeincents";
		public static final String COUNTRIES_IN_LPN_ENTRY_STATESELECT = "countriesInLPNentryStateSelect";
		public static final String CREDIT_AMT_IN_CENTS = "creditamountincents";
		public static final String CURRENCY_CODE = "currency_iso_code";
		public static final String CURRENCY_SYMBOL = "currency_symbol";
		public static final String CURRENT_FEE_IN_CENTS = "currentfeeincents";
		public static final String CURRENT_LOCKOUTS = "currentlockouts";
		public static final String CURRENT_LOCKOUT_MESSAGE = "lockout_message";
		public static final String CURRENT_LOCKOUT_TITLE = "lockout_title";
		public static final String CURRENT_NOTIFICATIONS = "currentnotifications";
		public static final String CVV_ENABLED = "mobilepay_cvvenabled";
		/**
		 * DATA names the key that getJSONWithPath uses to wrap top-level arrays, and that
		 * getStrings reads the string set from.
		 */
		public static final String DATA = "data";
		public static final String DEFAULT_PICKER_DURATION = "defaulttimeInMinutes";
		public static final String DEFAULT_STATE = "default_state";
		public static final String DESCRIPTION = "offer_description";
		public static final String DISCOUNT_DETAILS = "discount_details";
		public static final String DISCOUNT_RATE = "rate";
		public static final String DISCOUNT_TYPE = "type_name";
		public static final String DISPUTE_TICKET_ENABLED = "disputeticketenabled";
		public static final String DISTANCE_IN_FEET = "distanceinfeet";
		public static final String DOMAINNAME = "domainname";
		public static final String DUPLICATE = "duplicate";
		public static final String DUPLICATE_SESSION = "duplicatesession";
		public static final String ELIGIBILITY_DEFAULT_VALUE = "default";
		public static final String ELIGIBILITY_IDENTIFIER = "identifier";
		public static final String ELIGIBILITY_SIGNUP_INSTRUCTION = "signup_instruction";
		public static final String ELIGIBILITY_VERIFICATION_ID = "verification_id";
		public static final String EMAIL = "email";
		public static final String EMAILADDRESS = "emailaddress";
		public static final String EMAILTYPE_ID = "emailtype_id";
		public static final String EMAIL_ADDRESS = "emailaddress";
		public static final String EMAIL_LOGIN_ENABLED = "emailloginenabled";
		public static final String EMAIL_RECEIPT = "enablereceipt";
		public static final String ENABLED = "enabled";
		public static final String ENABLE_IN_APP = "enable_in_app";
		public static final String ENABLE_REMINDERS = "enablereminders";
		public static final String ENABLE_STOP_PARKING = "enablestopparking";
		public static final String ENABLE_VALIDATION = "enablevalidation";
		public static final String ENCRYPTEDSESSION = "encryptedsession";
		public static final String END_TIME = "endtime";
		public static final String END_TIME_UTC = "endtime_utc";
		public static final String ENTRY_EXIT_TYPE = "entryexittype";
		public static final String ENTRY_ID = "entryid";
		public static final String ENTRY_TIME = "entrytime";
		public static final String ENTRY_TIME_UTC = "entrytime_utc";
		public static final String ERROR_CODE = "errorcode";
		public static final String EXIT_TIME = "exittime";
		public static final String EXIT_TIME_UTC = "exittime_utc";
		public static final String EXTENSIONS_ENABLED = "extensions_enabled";
		public static final String EXTERNAL_DESCRIPTION = "externaldescription";
		public static final String FACEBOOK_ID = "fb_id";
		public static final String FAMILY_ACCOUNTS = "familyaccounts";
		public static final String FAMILY_BILLING = "familyaccountbillingenabled";
		public static final String FAQ_URL = "faqurl";
		public static final String FARENAME = "farename";
		public static final String FARE_ID = "fare_id";
		public static final String FASTPASS_ENABLED = "fastpass_enabled";
		public static final String FAST_PASS_ENABLED = "fast_pass_enabled";
		public static final String FB_LOGIN_ENABLED = "fbloginenabled";
		public static final String FINDPARKING_MAP_GROUPING = "findparking_map_grouping";
		public static final String FIRST_NAME = "firstname";
		public static final String FIRST_NAME_SNAKE = "first_name";
		public static final String FORCED_AUTO_RECHARGE = "forcedautorecharge";
		public static final String FORMATED_ENTRYTIME = "formatted_entrytime";
		public static final String FORMATTED_TOTALFEEINCENTS = "formatted_totalfeeincents";
		public static final String FREEFORM_INFO = "freeform_info";
		public static final String FULL_NAME = "fulldisplaydetails";
		public static final String GEOMETRY = "geometry";
		public static final String GRACE_TIME_IN_SECS = "zonegracetimeinsecs";
		public static final String HAS_CHILDREN = "haschildren";
		public static final String HAS_PHONE_NUMBER = "hasphonenumber";
		public static final String HAS_PIN = "haspin";
		public static final String HELP_NUMBER = "helpnumber";
		public static final String HISTORY_CONFIRMATION_ITEMS = "historydetailitems";
		public static final String HISTORY_SUB_ITEMS = "historysubitems";
		public static final String HOTSPOT_FEEDBACK_ENABLED = "hotspot_feedback_enabled";
		public static final String HOTSPOT_OPERATORKEY = "hotspot_operatorkey";
		public static final String HOTSPOT_VALIDATION_ENABLED = "hotspot_validaiton_enabled";
		public static final String ID = "id";
		public static final String INCREMENTAL_MINUTES = "incrementalMinutes";
		public static final String INCREMENT_AMT_IN_CENTS = "incrementamountincents";
		public static final String INSUFFICIENTVALIDATIONFUNDS = "insufficientvalidationfunds";
		public static final String INTERNAL_DESCRIPTION = "internaldescription";
		public static final String INVITES = "invites";
		public static final String ISO_CODE = "iso_code";
		public static final String LABEL = "label";
		public static final String LANGUAGES_ENABLED = "languagesenabled";
		public static final String LAST_NAME = "lastname";
		public static final String LAST_NAME_SNAKE = "last_name";
		public static final String LAT = "lat";
		public static final String LATITUDE = "latitude";
		public static final String LETTER = "letter";
		public static final String LICENSEPLATE_STATE_ENABLED = "licenseplatestateenabled";
		public static final String LICENSE_PLATE_NUMBER = "licenseplatenumber";
		public static final String LNG = "lng";
		public static final String LOCATION = "location";
		public static final String LOCKOUT_MESSAGE = "lockoutmessage";
		public static final String LOCKOUT_TITLE = "lockouttitle";
		public static final String LONGITUDE = "longitude";
		public static final String LPN = "lpn";
		public static final String LPN_HELP_OVERLAY_ENABLED = "lpn_help_overlay_enabled";
		public static final String MAC = "mac";
		public static final String MAILING_ADDRESS_2 = "address2";
		public static final String MAILING_ADDRESS_CITY = "city";
		public static final String MAILING_ADDRESS_COUNTRY = "country_abbreviation";
		public static final String MAILING_ADDRESS_STATE_ABBR = "stateabbreviation";
		public static final String MAILING_ADDRESS_STREET = "address";
		public static final String MAILING_ADDRESS_ZIP = "zipcode";
		public static final String MAX_AMT_IN_CENTS = "maxamountincents";
		public static final String MAX_BUYABLE = "max_buyable";
		public static final String MAX_PARKING_TIME_IN_SECS = "maxparkingtimeinsecs";
		public static final String MAX_TIME_IN_SECONDS = "maxtimeInSeconds";
		public static final String MEMBER = "member";
		public static final String MERCHANT_ADDRESS = "address";
		public static final String MERCHANT_DEAL = "parking_deal";
		public static final String MERCHANT_DISTANCE = "distance_miles";
		public static final String MERCHANT_LOGO = "image_url";
		public static final String MERCHANT_NAME = "name";
		public static final String MERCHANT_VARIETY = "merchant_type";
		public static final String MERCHANT_WEBSITE_URL = "website_url";
		public static final String MESSAGE = "message";
		public static final String MIN_AMT_IN_CENTS = "minamountincents";
		public static final String MIN_PARKING_TIME_MINUTES = "minparkingtimeinmins";
		public static final String MIN_TIME_IN_SECONDS = "mintimeInSeconds";
		public static final String MOBILE_FINDPARKING_ENABLED = "mobilefindparkingenabled";
		public static final String MOBILE_USE_FEE_IN_CENTS = "mobileusefeeincents";
		public static final String MULTITICKET = "multiticket";
		public static final String NAME = "name";
		public static final String NEW_BALANCE = "newbalance";
		public static final String NEW_CARD_OK = "newCardOk";
		public static final String NORTHEAST = "northeast";
		public static final String NUMBER = "number";
		public static final String NUMBER_OF_TICKETS = "numberoftickets";
		public static final String OCCUPANCY_INPUTMETHOD_ID = "occupancy_inputmethod_id";
		public static final String OFFER = "offer";
		public static final String OFFER_DESCRIPTION = "description";
		public static final String OFFER_NAME = "name";
		public static final String OFFER_TYPE_ID = "offertype_id";
		public static final String OPERATOR_DETAILS = "operator_details";
		public static final String OPERATOR_NAME = "operatorname";
		public static final String OPERATOR_SETTINGS = "operator_settings";
		public static final String OPTIONS = "options";
		public static final String OWNED = "owned";
		public static final String OWNER_ID = "owner_id";
		public static final String PARENT_ZONE_NAME = "parentzonename";
		public static final String PARENT_ZONE_NUMBER = "parentzonenumber";
		public static final String PARKERPAYPAL_ID = "parkerpaypal_id";
		public static final String PARKER_ENTRY_ID = "parkerentryid";
		public static final String PARKER_HELP_NUMBER = "parkerhelpnumber";
		public static final String PARKER_ID = "parkerid";
		public static final String PARKING_APP_CITATION_PAYMENTS_ENABLED = "parking_app_citation_payments_enabled";
		public static final String PARKING_DURATION_IN_SECS = "parkingdurationinsecs";
		public static final String PARKING_ENABLED = "parking_enabled";
		public static final String PARKOPEDIA_ID = "parkopedia_id";
		public static final String PARTNER_NAME = "partner_name";
		public static final String PAYMENT_METHODS = "paymentmethods";
		public static final String PAYPAL_APPROVED = "paypalapproved";
		public static final String PAYPAL_ENABLED = "paypalenabled";
		public static final String PAY_TICKET_ENABLED = "payticketenabled";
		public static final String PENDING = "pending";
		public static final String PERMIT_OPTIONS = "permitOptions";
		public static final String PERMIT_OPTIONS_ZONE = "permitoptions";
		public static final String PHONENUMBER = "phonenumber";
		public static final String PHONETYPE_ID = "phonetype_id";
		public static final String PHONE_LOGIN_ENABLED = "phoneloginenabled";
		public static final String PHONE_PREFIX = "phoneprefix";
		public static final String PLACE_DESCRIPTION = "description";
		public static final String PLACE_ID = "place_id";
		public static final String PRIVACY_URL = "privacyurl";
		public static final String PROFILE_SETTINGS = "profileSettings";
		public static final String PUBNUB_PUBLISHKEY = "pubnub_publishkey";
		public static final String PUBNUB_SUBSCRIBEKEY = "pubnub_subscribekey";
		public static final String QUESTION = "question";
		public static final String QUOTED_LOCALTIME = "quotedlocaltime";
		public static final String RATE = "rate";
		public static final String RATE_IN_CENTS = "rateincents";
		public static final String REASON_CLIENT = "reasonclient";
		public static final String REASON_CLIENT_MSG = "reasonclientmsg";
		public static final String REASON_CLIENT_TITLE = "reasonclienttitle";
		public static final String RECENT_ZONES = "recent_zones";
		public static final String RECENT_ZONES_LIMIT = "recent_zones_limit";
		public static final String RECENT_ZONES_TYPE = "recentzonestype";
		public static final String RECORD_TYPE = "record_type";
		public static final String REFILL_AMT_IN_CENTS = "refillamountincents";
		public static final String REMINDER_IN_MINUTES = "reminderinminutes";
		public static final String REMINDER_SOUND = "remindersound";
		public static final String REMOVED = "removed";
		public static final String REPARK_TIME = "reparktime";
		public static final String REPARK_TIME_IN_MINUTES = "reparktimeinmins";
		public static final String REQUIRED = "required";
		public static final String SAVE_CARD_ENABLED = "mobilepay_savecard";
		public static final String SEND_REMINDER = "sendreminder";
		public static final String SERVER_TIME = "servertime";
		public static final String SESSIONS = "sessions";
		public static final String SESSION_FIX_ENABLED = "sessionfixenabled";
		public static final String SESSION_FLOW_QUESTIONS = "sessionflowquestions";
		public static final String SESSION_PARKER_KEY = "ppsessiondata";
		public static final String SHOW_POWERED_BY_PASSPORT_LOGO = "showpoweredbypassportlogo";
		public static final String SIDEMENU_LINKS = "sideMenuLinks";
		public static final String SINGLE_RATE_FORWARD_ENABLED = "enable_forward_for_single_rate";
		public static final String SINGLE_ZONE_NUMBER = "single_zone_number";
		public static final String SMS_OFFERS_ENABLED = "smsoffersenabled";
		public static final String SOUTHWEST = "southwest";
		public static final String START_TIME = "starttime";
		public static final String START_TIME_UTC = "starttime_utc";
		public static final String STATE = "stateabbreviation";
		public static final String STATE_ABBREVIATION = "stateabbreviation";
		/**
		 * STATUS is the key that every status-checking wrapper reads with getInt, so every reply
		 * those wrappers handle needs a numeric "status".
		 */
		public static final String STATUS = "status";
		public static final String SUBDOMAIN = "subdomain";
		public static final String SUB_ITEMS_ITEMS = "items";
		public static final String SUB_ITEMS_NAME = "name";
		public static final String TERM = "term";
		public static final String TERMS_URL = "termsurl";
		public static final String TERM_URL = "term_url";
		public static final String TEXTCOLOR = "textcolor";
		public static final String TICKETS = "tickets";
		public static final String TICKETSPURCHASE_ID = "ticketspurchase_id";
		public static final String TIME_TO_LOGOFF_IN_SECS = "timetologoffinsecs";
		public static final String TOKENS = "tokens";
		public static final String TOTALTRANSITFEEINCENTS = "totaltransitfeeincents";
		public static final String TRANSACTION_DATE = "transactiondate";
		public static final String TRANSIT_DELAYED_SESSION_DEFAULT_VALUE = "transit_delayed_session_default_value";
		public static final String TRANSIT_DELAYED_SESSION_ENABLED = "transit_delayed_session_enabled";
		public static final String TRANSIT_ENABLED = "transit_enabled";
		public static final String TRANSIT_METHOD_SCAN_ENABLED = "transit_method_scan_enabled";
		public static final String TRANSIT_METHOD_SKIPSCAN_ENABLED = "transit_method_skipscan_enabled";
		public static final String TRANSIT_QR_AUTHENTICATION_ENABLED = "transit_qr_authentication_enabled";
		public static final String TRANSIT_SECURITY_APP_UUID_ENABLED = "transit_security_app_uuid_enabled";
		public static final String TRANSIT_SESSIONS = "transit";
		public static final String TYPE = "type";
		public static final String UNENCRYPTEDSESSION = "unencryptedsession";
		public static final String UPGRADE = "upgrade";
		public static final String USED_BY = "used_by";
		public static final String VALIDATED_AMOUNT_IN_CENTS = "validatedamountincents";
		public static final String VALIDATION = "validation";
		public static final String VALIDATION_BILLING_ENABLED = "validationbillingenabled";
		public static final String VALIDATION_ENABLED = "validationenabled";
		public static final String VALIDATION_MERCHANT_LIST_ENABLED = "validation_merchant_list_enabled";
		public static final String VALIDATION_PARTNER_USER_ID = "partnervalidationuserid";
		public static final String VALID_FROM = "valid_from";
		public static final String VALID_TO = "valid_to";
		public static final String VALUE = "value";
		public static final String VALUE_IN_CENTS = "valueincents";
		public static final String VALUE_IN_SECONDS = "valueinseconds";
		public static final String VEHICLES = "vehicles";
		public static final String VEHICLES_ENABLED = "vehicles_enabled";
		public static final String VEHICLE_ID = "id";
		public static final String VEHICLE_LPN = "lpn";
		public static final String VEHICLE_NAME = "name";
		public static final String VEHICLE_STATE = "state";
		public static final String VEHICLE_STATE_ABBR = "abbreviation";
		public static final String VERIFICATION_DESCRIPTION = "verification_description";
		public static final String VERIFICATION_TYPE_LOGO = "vt_logo";
		public static final String VERIFIED_PARKER_KEY = "ppverifiedparker";
		public static final String VIEWPORT = "viewport";
		public static final String VISIBLE = "visible";
		public static final String WALLET_FUNDING_CC_ENABLED = "walletfundingccenabled";
		public static final String WALLET_FUNDING_PAYPAL_ENABLED = "walletfundingpaypalenabled";
		public static final String WALLET_ID = "wallet_id";
		public static final String WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = "whitelabel_disable_card_friendly_name";
		public static final String WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = "whitelabel_zonecash_only_payment_method";
		public static final String WHITELABEL_ZONECASH_ONLY_SIGNUP = "whitelabel_zonecash_only_signup";
		public static final String ZIP_ENABLED = "mobilepay_zipenabled";
		public static final String ZONECASH_RECHARGED_REQUIRED = "zonecashrechargerequired";
		public static final String ZONEID = "zoneid";
		public static final String ZONENUMBER = "zonenumber";
		public static final String ZONE_CASH = "zonecash";
		public static final String ZONE_CASH_ENABLED = "zonecashenabled";
		public static final String ZONE_CASH_OFFERS = "zonecashoffers";
		public static final String ZONE_DATA = "zone_data";
		public static final String ZONE_DISPLAY_FIELD = "zonedisplayfield";
		public static final String ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = "zone_entry_alternative_image_persistent";
		public static final String ZONE_ID = "zone_id";
		public static final String ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = "zone_info_button_should_launch_activity";
		public static final String ZONE_MOBILE = "mobile";
		public static final String ZONE_NAME = "zonename";
		public static final String ZONE_NUMBER = "number";
		public static final String ZONE_PARENT_NAME = "zoneparentname";
		public static final String ZONE_PARENT_NUMBER = "zoneparentnumber";
		public static final String ZONE_SEARCH_FOCUS_ON_MAP = "zonesearchfocusonmap";
		public static final String ZONE_SMS_OFFERS_ENABLED = "sms_offers_enabled";
		public static final String ZONE_TYPE_NAME = "zonetypename";

		/**
		 * Profile holds the account profile keys. Its FIRST_NAME, LAST_NAME, EMAIL, CITY and STATE
		 * hide the outer constants of the same names inside this class. The address fields carry a
		 * "paddress" prefix.
		 */
		public class Profile {

			public static final String FIRST_NAME = "firstname";
			public static final String LAST_NAME = "lastname";
			public static final String EMAIL = "emailaddress";
			public static final String ADDR1 = "paddress";
			public static final String ADDR2 = "paddress2";
			public static final String CITY = "paddresscity";
			public static final String STATE = "paddressstateabbreviation";
			public static final String ZIP = "paddresszip";
			public static final String COUNTRY = "paddresscountry";
			public static final String PHONE = "phonenumber";
		}

		/**
		 * Availability holds the keys for occupancy data, as in the replies to
		 * getNearZonesWithOccupancy.
		 */
		public class Availability {
			public static final String AVAILABILITY = "availability";
			public static final String PAID = "paid";
			public static final String AVAILABLE_SPACES = "available_spaces";
			public static final String TOTAL_SPACES = "total_spaces";
			public static final String OCCUPIED_SPACES = "occupied_spaces";
			public static final String ICON = "icon";
			public static final String SPACES = "spaces";
		}

		/**
		 * NonstandardZoneAttributes holds the keys for extra per-zone display attributes found
		 * under "nonstandard_attributes".
		 */
		public class NonstandardZoneAttributes {
			public static final String NONSTANDARD_ATTRIBUTES = "nonstandard_attributes";
			public static final String OVERRIDE_COLOR = "override_color";
			public static final String CATEGORY_NAME = "category_name";
			public static final String MESSAGE = "message";
		}
	}
	
	/**
	 * Constants collects fixed client values. OSNAME is the value sent as "interface" by storeCard
	 * and as "devicetype" by registerForPush.
	 */
	public class Constants {
		public static final String TAG                     = "PassportMobile";
		public static final String APPNAME                 = "mobilepayandroid";
		public static final String OSNAME                  = "android";
		public static final int PARKER_HISTORY_ITEMS_LIMIT = 10;
		
		/**
		 * Billing types are kept as strings so they can go straight into request maps such as
		 * "billingtypeid".
		 */
		public static final String BILLING_TYPE_CC = "1";
		public static final String BILLING_TYPE_ZONE_CASH = "2";
		public static final String BILLING_TYPE_VALIDATION = "3";
		public static final String BILLING_TYPE_CB = "4";
		public static final String BILLING_TYPE_PAYPAL = "5";
		
		public static final String ZONE_CASH_HISTORY_TYPE_USAGE = "usage";
		public static final String ZONE_CASH_HISTORY_TYPE_PURCHASE = "purchase";
		
		/**
		 * Offer types are ints, unlike the billing types, so they compare directly with numeric
		 * fields.
		 */
		public static final int OFFER_TYPE_SIMPLE = 1;
		public static final int OFFER_TYPE_DISCOUNT = 2;
		
		public static final int REMINDER_TIME_IN_MILLISECONDS = 300000; // Default to 5 minutes
	}
	
	/**
	 * These values must match the integers stored in the SERVER_MODE resource and in AppData,
	 * because setServerMode switches on them directly.
	 */
	public class ServerModes {
		public static final int PRODUCTION = 1;
		public static final int STAGING = 2;
		public static final int VIRTUALBOX = 3;
	}
	
	/**
	 * The server status codes compared against the "status" field. They are compile-time
	 * constants, which is why getParkerStatus can use them as switch labels.
	 */
	public class StatusCodes {
		public static final int SUCCESS                   = 200;
		public static final int NOT_FOUND                 = 404;
		public static final int UNAUTHORIZED              = 403;
		public static final int DECLINED                  = 104;
		public static final int NO_PAYMENT_CARD           = 101;
		public static final int TRANSACTION_ERROR         = 100;
		public static final int BLACKLISTED_PARKER        = 815;
		public static final int PAYPAL_ACTIVE_SESSION_ERROR        = 853;

		public static final int EXTEND_PARKING_ERROR      = 700;
		public static final int STOP_PARKING_DENIED       = 854;
		public static final int SPACE_LOCKOUT             = 311;
		public static final int ZONECASH_AUTO_RECHARGE_DISABLED = 217;
		public static final int ZONE_LOCKOUT              = 310;
		public static final int INVALID_CARD              = 103;
		public static final int INVALID_PARKING_SESSION   = 303;
		public static final int CANNOT_UPDATE_SESSION_ACTIVE = 205;
		public static final int NO_ACTIVE_PARKING         = 302;
		public static final int MIN_PARK_TIME_ERROR       = 306;
		public static final int EMAIL_ADDRESS_NOT_FOUND   = 706;
		public static final int FAMILY_WALLET_INSUFFICIENT_FUNDING = 106;
		public static final int REPARK_SPACE_TIME = 308;
		public static final int REPARK_ZONE_TIME = 313;
		public static final int INTERNAL_SERVER_ERROR = 500;
		public static final int MAX_PARK_TIME_ERROR = 307;
		public static final int INVALID_SPACE = 301;
		public static final int NOT_ENOUGH_BALANCE = 812;
		public static final int QUOTED_PRICES_EXPIRED = 813;
		public static final int INSUFFICIENT_BALANCE_RECHARGE_DISABLED = 507;
		public static final int ZONECASH_PAYMENT_FAILURE = 105;
		public static final int CARD_NOT_ACCEPTED = 851;
		public static final int FAMILYACCOUNT_MEMBER_ALREADY_EXISTS = 858;
		public static final int FAMILYACCOUNT_INVITE_ALREADY_EXISTS  = 859;
		public static final int FAMILYACCOUNT_INVALID_CONTACT_INFO   = 860;
		public static final int E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR  = 861;
		public static final int E_LOGGED_IN_WITH_ANOTHER_DEVICE = 1005;
		public static final int E_TRANSFER_NOT_ALLOWED = 1006;
		public static final int INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION = 863;
		
		/**
		 * These three are package-private. The class itself produces PARSE_ERROR for transport and
		 * parse failures; getStrings checks NO_CHANGE and getRateShortcuts checks
		 * EXTEND_PARKING_MAX_TIME.
		 */
		static final int PARSE_ERROR = 107;
		static final int NO_CHANGE = 204;
		static final int EXTEND_PARKING_MAX_TIME = 305;
	}
	
	/**
	 * Card type names as display strings.
	 */
	public class CardTypes {
		public static final String MASTERCARD = "Mastercard";
		public static final String VISA = "Visa";
		public static final String DISCOVER = "Discover";
		public static final String AMEX = "AmericanExpress";
		
	}
}
