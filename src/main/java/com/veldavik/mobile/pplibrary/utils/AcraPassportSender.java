/*
 * Builds a plain-text crash log from an ACRA report and passes it, with device details and app
 * identifiers, to a com.passport.pplogback b_2 object. send first calls createCrashLog, then reads
 * the installed version name, the stored parker id and the whitelabel id, and constructs the b_2
 * from them. The b_2 then receives the server mode and plogback URL, and after that uploadCallback
 * together with the combined text.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.passport.pplogback.b_2;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.util.Date;

import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.json.JSONObject;

public class AcraPassportSender implements ReportSender {

    /**
     * One instance is shared by every send call; it ignores the response body and only writes
     * responseCode to PLog.
     */
    private final com.passport.pplogback.c_2 uploadCallback = new com.passport.pplogback.c_2() {
        @Override
        public void onResponse(JSONObject response, int responseCode) {
            PLog.i("logs upload response code = " + responseCode);
        }
    };

    @Override
    public void send(org.acra.collector.CrashReportData report) {

        // Runs outside the try block, so an exception while reading report fields is not caught by
        // the handler below.
        String phoneLog = createCrashLog(report);

        try {
            // Stays empty if the package lookup fails, and that empty string is still passed to
            // b_2.
            String appVersionName = "";
            final PackageManager packageManager = MobileApp.getCustomAppContext().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(MobileApp.getCustomAppContext().getPackageName(), 0);
                appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String phoneDetails = "Phone Details:\n\n" + ViewUtils.getPhoneDetails();

            // The parker id falls back to "" when none is stored, because AppData.getString
            // replaces null or blank values.
            final b_2 uploadLogs = new b_2(
                    MobileApp.getCustomAppContext(),
                    AppData.getString(AppData.Keys.PARKER_ID),
                    "mobilepayandroid",
                    String.valueOf(Whitelabel.getId()),
                    appVersionName
            );
            uploadLogs.a(PRestService.getServerMode(), PRestService.getPlogbackUrl());
            // The text is the phone details, a blank line, and then the crash log.
            uploadLogs.a(uploadCallback, phoneDetails + "\n\n" + phoneLog);

        } catch (Exception e) {
            // Any exception thrown inside the try is printed and swallowed, so send returns
            // normally.
            e.printStackTrace();
        }
    }

    private String createCrashLog(org.acra.collector.CrashReportData report) {
        // The date is taken when the log is built, not read from the report.
        Date currentDate = new Date();

        String phoneModel = "Model: " + report.get(ReportField.PHONE_MODEL) + "\n";
        String androidVersion = "Android: " + report.get(ReportField.ANDROID_VERSION) + "\n";
        // Manufacturer comes from Build on the running device, not from the report fields.
        String manufacturer = "Manufacturer: " + Build.MANUFACTURER + "\n";
        String packageName = "Package: " + report.get(ReportField.PACKAGE_NAME) + "\n";
        String appVersionCode = "Version: " + report.get(ReportField.APP_VERSION_CODE) + "\n";
        String crashDate = "Date: " + currentDate + "\n";
        String crashStracktrace = report.get(ReportField.STACK_TRACE);

        return packageName + appVersionCode + androidVersion + manufacturer + phoneModel + crashDate + "\n" + crashStracktrace;
    }
}
