/*
 * Application class that sets up ACRA crash reporting and MultiDex and tracks activities through
 * lifecycle callbacks stored in static fields. Static accessors expose the app context, the
 * current and resumed activity, connectivity, operator settings and a chat adapter to the rest of
 * the library. Two one-shot callbacks are stored by notifyNewActivityStarted and
 * notifyActivityLayoutComplete; each fires once from onActivityResumed or
 * onActivitySaveInstanceState and is then cleared. Every resume also restarts the app from its
 * launcher intent when isInstanceValid() is false.
 */
package com.veldavik.mobile.pplibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.i;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.adapters.ChatAdapter;
import com.veldavik.mobile.pplibrary.interfaces.Interfaces;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AcraPassportSender;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONException;
import org.json.JSONObject;

@ReportsCrashes(formKey="")
public class MobileApp
	extends Application
	implements Application.ActivityLifecycleCallbacks {

	@SuppressLint("StaticFieldLeak") private static Context applicationContext;
	/**
	 * Set only while an activity is resumed; paused clears it, which is what isApplicationPaused
	 * reads.
	 */
	@SuppressLint("StaticFieldLeak") private static Activity activeActivity = null;
	@SuppressLint("StaticFieldLeak") private static Activity currentActivity = null;
	@SuppressLint("StaticFieldLeak") private static ChatAdapter chatAdapter = null;
	/**
	 * Never null: it starts with defaults, and loadOperatorSettings assigns a new object in both
	 * branches.
	 */
	private static POperatorSettings operatorSettings = new POperatorSettings();

	private static Interfaces.OnActivityEvent onNewActivityStarted;
	private static Interfaces.OnActivityEvent onActivityLayoutComplete;

	@Override
	public void onCreate() {
		// ACRA is set up and its sender replaced before super.onCreate and the rest of onCreate
		// run.
		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new AcraPassportSender());
		super.onCreate();
		MobileApp.applicationContext = getApplicationContext();
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before classes from secondary dex files are loaded.
		MultiDex.install(this);
	}

	public static Context getCustomAppContext() {
		return applicationContext;
	}
	public static void setCustomAppContext(Context context) {
		MobileApp.applicationContext = context;
	}

	public static boolean isApplicationPaused() {
		return activeActivity == null;
	}
	public static Activity getActivityContext() {
		return currentActivity;
	}

	public static boolean isConnectedToNetwork() {
		ConnectivityManager connectivityManager =
			(ConnectivityManager) getCustomAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}

	public static void loadOperatorSettings(JSONObject data) {
		try {
			operatorSettings = new POperatorSettings(data);
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed payload falls back to default settings instead of keeping the previous
			// ones.
			operatorSettings = new POperatorSettings();
		}
	}

	public static POperatorSettings getOperatorSettings() {
		return operatorSettings;
	}

	public static Intent getLauncherIntent() {
		// May return null if the package has no launcher activity.
		return getCustomAppContext().getPackageManager()
			.getLaunchIntentForPackage(getCustomAppContext().getPackageName());
	}

	public static void setChatActivityAdapter(ChatAdapter adapter) {
		chatAdapter = adapter;
	}
	public static ChatAdapter getChatActivityAdapter() {
		return chatAdapter;
	}

	public synchronized Optional<i> getDefaultTracker() {
		return Whitelabel.getAnalyticsTracker();
	}

	public static void notifyNewActivityStarted(Interfaces.OnActivityEvent callback) {
		// Only one callback is held; a second call before the next resume replaces the first.
		onNewActivityStarted = callback;
	}
	public static void notifyActivityLayoutComplete(Interfaces.OnActivityEvent callback) {
		onActivityLayoutComplete = callback;
	}

	public static boolean isInstanceValid() {
		// Invalid only when the base URL is exactly empty; a null URL counts as valid because
		// equals on the literal returns false for null.
		return !"".equals(PRestService.getApiBaseUrl());
	}

	public static void restart() {
		Router.goFromRoot(getLauncherIntent());
	}

	public static void refreshSideMenu() {
		// Does nothing when the current activity is null or is neither of the two types.
		if(getActivityContext() instanceof PActivity) {
			((PActivity)getActivityContext()).refreshSideMenu();
		} else if(getActivityContext() instanceof PFragmentActivity) {
			((PFragmentActivity)getActivityContext()).refreshSideMenu();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		this.currentActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Cleared only if the destroyed activity is still the current one, so an older activity
		// does not clear a newer one.
		if(this.currentActivity == activity) this.currentActivity = null;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Clears the field regardless of which activity paused.
		this.activeActivity = null;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		this.currentActivity = activity;
		this.activeActivity = activity;

		if(onNewActivityStarted != null) {
			// Fires once with the resumed activity, then is cleared so later resumes do not repeat
			// it.
			onNewActivityStarted.onEvent(currentActivity); // Trigger the event
			onNewActivityStarted = null;
		}

		// Runs after the callback, so the callback still sees the activity before any restart.
		if(!isInstanceValid()) restart();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		if (onActivityLayoutComplete != null) {
			// Passes currentActivity rather than the activity whose state is being saved.
			onActivityLayoutComplete.onEvent(currentActivity); // Trigger the event
			onActivityLayoutComplete = null;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		this.currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}
}
