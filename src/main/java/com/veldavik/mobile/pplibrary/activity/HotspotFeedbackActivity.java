/*
 * Hosts a feedback fragment from the hotspot SDK. onCreate requests a user token, and its callback
 * logs in and then calls setupFragment. setupFragment passes a callback to a_2.a().a, and on
 * success it puts c_2.a(null) into feedbackFragment. Failures at each step are only logged, which
 * leaves the container empty. On destroy, it calls h and j only when Session reports no parked
 * sessions.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;

import hotspotparking.com.hotspotsdk.h;
import hotspotparking.com.hotspotsdk.i;
import hotspotparking.com.hotspotsdk.j;
import hotspotparking.com.hotspotsdk.ui.a.c_2;

public class HotspotFeedbackActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_feedback);
        HotSpot.getInstance().getUserToken((String token) -> {
            try {
                HotSpot.getInstance().login(null);
                setupFragment();
            } catch (i e) {
                PLog.i("Hotspot Exception: " + e.getMessage());
            }
        });
    }

    private void setupFragment() {
        try {
            hotspotparking.com.hotspotsdk.ui.a.a_2.a().a(null, new hotspotparking.com.hotspotsdk.ui.a.a_2.a_3() {
                @Override
                public void success() {
                    // The FEEDBACK_FRAGMENT tag lets the fragment be found later through
                    // findFragmentByTag.
                    getSupportFragmentManager().beginTransaction().replace(R.id.feedbackFragment, c_2.a((String) null), "FEEDBACK_FRAGMENT").commit();
                }

                @Override
                public void failed(Exception e) {
                    PLog.i("Hotspot Exception: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only when the parked-session list is empty; with even one session still parked,
        // both calls are skipped.
        if (Session.getParkedSessions().size() < 1) {
            h.a(HotspotFeedbackActivity.this).a();
            try {
                // A failure here is printed and swallowed, so onDestroy still completes.
                j.f();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
