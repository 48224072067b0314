/*
 * Activity that shows a reminder dialog that cannot be cancelled, over the lock screen and with
 * the screen turned on. Pressing OK reads "parkerentryid" from the launching intent. A non-zero id
 * opens SessionActivity for that entry. If MobileApp reports an invalid instance, the session
 * intent is instead stored to run after login and the launcher intent is started. The activity
 * finishes after OK whether or not anything was started.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.HashMap;

public class LockScreenAlert extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is added, which is why it comes before the dialog is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showAlertDialog();
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Strings.get(R.string.reminder_title));
        builder.setMessage(Strings.get(R.string.notification_expires));

        builder.setPositiveButton(Strings.get(R.string.ok), (dialog, which) -> {
            int parkerEntryId = 0;

            if (getIntent().getExtras() != null) {
                parkerEntryId = getIntent().getExtras().getInt("parkerentryid", 0);
            }

            // A missing extras bundle or a missing key both leave the id at 0, and then no
            // activity is started.
            if (parkerEntryId != 0) {
                Intent sessionIntent = new Intent(LockScreenAlert.this, SessionActivity.class);
                sessionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                sessionIntent.putExtra("parkerentryid", parkerEntryId);

                // Without a valid app instance, the session screen is not opened directly. The
                // Router-built intent is saved as the after-login target, and the launcher intent
                // is started in its place.
                if (!MobileApp.isInstanceValid()) {
                    // Copied into an effectively final local so the anonymous HashMap initializer
                    // can capture it.
                    int finalParkerEntryId = parkerEntryId;
                    sessionIntent = Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                        put("parkerentryid", finalParkerEntryId);
                    }});
                    Session.setAfterLoginIntent(sessionIntent);
                    sessionIntent = MobileApp.getLauncherIntent();
                }

                startActivity(sessionIntent);
            }

            finish();
        });

        // The dialog cannot be dismissed by back or an outside tap, so the OK handler, which calls
        // finish, is the only way out.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the alert show over the keyguard and wake the screen when it arrives.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
