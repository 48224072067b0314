// Stand-in for Play services' ProviderInstaller, under the names the app calls (a_2, listener a_3):
// with no Google Play services there is no provider to install, so the listener hears that the
// install failed, on the main thread, as the real installIfNeededAsync reports it.
package com.google.android.gms.h;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class a_2 {
    // ConnectionResult.SERVICE_MISSING
    private static final int SERVICE_MISSING = 1;

    public interface a_3 {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    // installIfNeededAsync
    public static void a(Context context, final a_3 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onProviderInstallFailed(SERVICE_MISSING, null));
    }
}
