/*
 * Opens, closes and returns from activities, always acting on the activity given by
 * MobileApp.getActivityContext(). Each public overload passes through to a private one that turns
 * a parameter map into a Bundle of intent extras before starting the activity. goFromRoot also
 * clears the task and plays a custom transition, and it will not reopen the current screen from
 * the side menu unless a different session is asked for. back sets an optional result on the
 * current activity and then finishes it.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Router {

    /**
     * Opens the activity without extras on top of the current back stack.
     */
    public static void go(Class<?> activityToOpen) {
        go(activityToOpen, new HashMap<>());
    }

    public static void go(Class<?> activityToOpen, HashMap<String, Object> params) {
        go(newIntent(activityToOpen), params);
    }

    public static void go(Intent intentToOpen) {
        go(intentToOpen, new HashMap<>());
    }

    /**
     * Extras are added with putExtras, so they merge with any the caller already put on the
     * intent.
     */
    private static void go(Intent intentToOpen, HashMap<String, Object> params) {
        intentToOpen.putExtras(createBundleFromParams(params));

        currentActivity().startActivity(intentToOpen);
    }

    public static void goForResult(Class<?> activityToOpen, int requestCode) {
        goForResult(activityToOpen, requestCode, new HashMap<>());
    }

    public static void goForResult(Class<?> activityToOpen, int requestCode, HashMap<String, Object> params) {
        goForResult(newIntent(activityToOpen), requestCode, params);
    }

    public static void goForResult(Intent intentToOpen, int requestCode) {
        goForResult(intentToOpen, requestCode, new HashMap<>());
    }

    private static void goForResult(Intent intentToOpen, int requestCode, HashMap<String, Object> params) {
        intentToOpen.putExtras(createBundleFromParams(params));

        // requestCode comes back to the current activity's onActivityResult when the opened
        // activity finishes.
        currentActivity().startActivityForResult(intentToOpen, requestCode);
    }

    public static void goFromRoot(Class<?> activityToOpen) {
        goFromRoot(activityToOpen, new HashMap<>());
    }

    public static void goFromRoot(Class<?> activityToOpen, HashMap<String, Object> params) {
        goFromRoot(newIntent(activityToOpen), params);
    }

    public static void goFromRoot(Intent intentToOpen) {
        goFromRoot(intentToOpen, new HashMap<>());
    }

    /**
     * Navigation is skipped only when all of these hold: the target is the current activity,
     * fromSideMenu is Boolean true, and the target is not SessionActivity with a different
     * parkerentryid. E.g. on SessionActivity showing entry 5, a side-menu open of entry 7 goes
     * ahead, while entry 5 does nothing. When that SessionActivity comparison is reached,
     * parkerentryid must be an Integer in params.
     */
    private static void goFromRoot(Intent intentToOpen, HashMap<String, Object> params) {
        // side menu buttons have the fromSideMenu extra set to true
        // they should not switch activities to themselves
        // but they should switch activities to a separate PSession view
        // (the user has two alive PSessions and the user may be
        // interested in interacting with both of them)
        if (!intentToOpen.getComponent()
                .getClassName()
                .equals(currentActivity().getClass().getName()) ||
                !(params.get("fromSideMenu") instanceof Boolean) ||
                !((Boolean) params.get("fromSideMenu")) ||
                (SessionActivity.class.getName().equals(
                        intentToOpen
                                .getComponent()
                                .getClassName()
                ) &&
                        ((Integer) params.get("parkerentryid"))
                                .intValue()!= currentActivity()
                                .getIntent()
                                .getIntExtra("parkerentryid", 0)
                )
                ) {
            intentToOpen.putExtras(createBundleFromParams(params));
            // Together these flags start the target in a fresh task and clear the old stack, so
            // back leaves the app instead of returning to earlier screens.
            intentToOpen.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

            currentActivity().startActivity(intentToOpen);
            // Called right after startActivity so the custom animations replace the default
            // transition.
            currentActivity().overridePendingTransition(R.anim.appear, R.anim.disappear);
        }
    }

    public static void back() {
        currentActivity().finish();
    }

    public static void back(int requestCode) {
        back(requestCode, new HashMap<>());
    }

    /**
     * requestCode is passed to setResult as the result code, so the caller's onActivityResult
     * receives it as resultCode.
     */
    public static void back(int requestCode, HashMap<String, Object> params) {
        Intent data = new Intent();

        data.putExtras(createBundleFromParams(params));
        currentActivity().setResult(requestCode, data);

        back();
    }

    /**
     * The current activity serves as the intent's context, so it must be non-null.
     */
    public static Intent newIntent(Class<?> activityToOpen) {
        return new Intent(currentActivity(), activityToOpen);
    }

    public static Intent newIntent(Class<?> activityToOpen, HashMap<String, Object> params) {
        Intent intent = newIntent(activityToOpen);

        intent.putExtras(createBundleFromParams(params));

        return intent;
    }

    public static Activity currentActivity() {
        return MobileApp.getActivityContext();
    }

    /**
     * Types are checked in order, so String, Boolean and the number types get their typed put
     * before the Serializable fallback. Null values and values matching none of the types are left
     * out.
     */
    private static Bundle createBundleFromParams(HashMap<String, Object> params) {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof Float) {
                bundle.putFloat(entry.getKey(), (Float) entry.getValue());
            } else if (entry.getValue() instanceof Double) {
                bundle.putDouble(entry.getKey(), (Double) entry.getValue());
            } else if (entry.getValue() instanceof Parcelable) {
                bundle.putParcelable(entry.getKey(), (Parcelable) entry.getValue());
            } else if (entry.getValue() instanceof Serializable) {
                bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
            }
        }

        return bundle;
    }
}
