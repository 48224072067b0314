package com.veldavik.mobile.pplibrary.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.FlowSelectionActivity;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.ProfileActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SessionFlowQuestionsActivity;
import com.veldavik.mobile.pplibrary.activity.SpaceActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.transit.MethodActivity;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;
import com.veldavik.mobile.pplibrary.transit.utils.TransitUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ViewUtils {

    private static final String TAG = "ViewUtils";
    /**
     * Created when the class loads, so MobileApp.getCustomAppContext() must already be available
     * the first time ViewUtils is touched.
     */
    private static final Handler uiThreadHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());
    private static Toast currentToast;
    private static volatile boolean toastIsBeingShown = false;
    private static final int LONG_DELAY = 3500; // 3.5 seconds
    private static final int SHORT_DELAY = 2000; // 2 seconds

    public static Typeface getDefaultTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFont());
    }

    public static Typeface getDefaultBoldTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontBold());
    }

    public static Typeface getDefaultHeavyTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontHeavy());
    }

    public static Typeface getDefaultLightTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontLight());
    }

    public static Typeface getDefaultLightCondensedTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontLightCondensed());
    }

    public static Typeface getHelpTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getHelpFont());
    }

    public static Typeface getTitleTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getTitleFont());
    }

    public static void showAPIErrorDialog() {
        ViewUtils.showAPIErrorDialog(MobileApp.getActivityContext(), null);
    }

    public static void showAPIErrorDialog(Runnable onClick) {
        ViewUtils.showAPIErrorDialog(MobileApp.getActivityContext(), onClick);
    }

    public static void showAPIErrorDialog(final Context context) {
        ViewUtils.showAPIErrorDialog(context, null);
    }

    public static void showAPIErrorDialog(final Context context, final Runnable onClick) {
        // Posted to the main looper, so these dialog helpers can be called from any thread. The
        // dialog is always built and shown on the UI thread.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                String title = context.getString(R.string.error);
                String body = context.getString(R.string.api_error, context.getString(R.string.app_name));

                // When server strings are present they replace the bundled resource text for both
                // title and body.
                if( AppData.has("SERVER_STRINGS")) {
                    title = Strings.get(R.string.error);
                    body = Strings.get(R.string.api_error, Strings.get(R.string.app_name));
                }

                PDialog pDialog = new PDialog(context, title, body, onClick );

                // An Activity context only gets the dialog while isActivityRunning() reports it
                // active. Showing a dialog on an activity whose window is gone fails. Any other
                // kind of context always gets the dialog.
                if(context instanceof Activity ) {
                    if( isActivityRunning((Activity)context) ) {
                        pDialog.show();
                    }
                } else {
                    pDialog.show();
                }
            }
        });

    }

    public static void alert(final Context context, final String msg, final String title) {
        ViewUtils.alert(context, msg, title, false, null);
    }

    public static void alert(final Context context, final String msg, final String title, boolean cancelable, final Runnable runnable) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PDialog pDialog = new PDialog(context, msg, title, runnable);

                if(context instanceof Activity ) {
                    if( isActivityRunning((Activity)context) ) {
                        pDialog.show();
                    }
                } else {
                    pDialog.show();
                }
            }
        });

    }

    public static void alertOkCancel(final Context context, final String msg, final String title, boolean cancelable, final Runnable runnableOk, final Runnable runnableCancel) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PDialog pDialog = new PDialog(context, msg, title, runnableOk, runnableCancel);

                if(context instanceof Activity ) {
                    if( isActivityRunning((Activity)context) ) {
                        pDialog.show();
                    }
                } else {
                    pDialog.show();
                }
            }
        });
    }

    public static void rateTheAppDialog(final Context context, final String msg, final String title, final Runnable runnableOk, final Runnable runnableCancel, final Runnable runnableDoNotAsk) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PDialog pDialog = new PDialog(context, msg, title, runnableOk, runnableCancel, runnableDoNotAsk);
                if( context instanceof Activity ) {
                    if( isActivityRunning((Activity)context) ) {
                        pDialog.show();
                    }
                } else {
                    pDialog.show();
                }
            }
        });
    }

    public static void toast(final Activity activity, final int stringId, final int toastDuration) {
        // Runs the toast on an activity to make sure it's on the UI thread
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // This check allows the toast display for the the full length of time even if toasts were called multiple times
                if(!toastIsBeingShown) {
                    currentToast = Toast.makeText(activity, stringId, toastDuration);
                    currentToast.show();
                    toastIsBeingShown = true;

                    // Set a timer to destroy the current toast based on it's length
                    int toastDelay = SHORT_DELAY;
                    if( toastDuration == Toast.LENGTH_LONG ) {
                        toastDelay = LONG_DELAY;
                    }
                    // While a toast is showing, later toast calls are dropped, not queued. Each
                    // shown toast starts its own Timer, and the flag only clears when that timer
                    // fires after 2 s or 3.5 s. The timer then ends its thread.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            destroyCurrentToast();
                            timer.cancel();
                        }
                    }, toastDelay);
                }
            }
        } );
    }

    public static void toast(final Activity activity, final String message, final int toastDuration) {
        // Runs the toast on an activity to make sure it's on the UI thread
        activity.runOnUiThread( new Runnable() {
           @Override
           public void run() {
            // This check allows the toast display for the the full length of time even if toasts were called multiple times
               if(!toastIsBeingShown) {
                   currentToast = Toast.makeText(activity, message, toastDuration);
                   currentToast.show();
                   toastIsBeingShown = true;

                   // Set a timer to destroy the current toast based on it's length
                   int toastDelay = SHORT_DELAY;
                   if( toastDuration == Toast.LENGTH_LONG ) {
                       toastDelay = LONG_DELAY;
                   }
                   Timer timer = new Timer();
                   timer.schedule(new TimerTask() {
                       @Override
                       public void run() {
                           destroyCurrentToast();
                           timer.cancel();
                       }
                   }, toastDelay);
               }
           }
       } );
    }

    private static void destroyCurrentToast() {
        currentToast.cancel();
        toastIsBeingShown = false;
    }

    @Deprecated
    public static ProgressDialog createProgressDialog(final Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable. The caller is responsible for showing and dismissing it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static PPProgressDialog createPPProgressDialog(final Context context, String message) {
        PPProgressDialog dialog = new PPProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable. The caller is responsible for showing and dismissing it.
        dialog.setCancelable(false);
        return dialog;
    }

    @SuppressLint("SimpleDateFormat")
    static String getFriendlyTimeFromMysqlDateTime(String mysqlDateTime) {
        // The input is read in GMT, the same as MySQL. The output uses the dateformat string resource.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dt.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.get(R.string.dateformat));

        try {
            Date parsedDate = dt.parse(mysqlDateTime);
            mysqlDateTime = "" + dateFormat.format(parsedDate);
        } catch (ParseException e) {
            // Unparseable input is returned unchanged
        }

        return mysqlDateTime;
    }

    @SuppressLint("SimpleDateFormat")
    static String getFriendlyTime(Date date) {
        // Always month/day/year, regardless of locale or the dateformat resource.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        return dateFormat.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date getDateFromMysqlDateTime(String mysqlDateTime) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts as the current time, so an unparseable string yields "now" rather than null.
        Date retVal = new Date();

        try {
            dt.setTimeZone(TimeZone.getTimeZone("GMT")); // Date parsing is GMT the same as MySQL
            retVal = dt.parse(mysqlDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    @SuppressLint("SimpleDateFormat")
    static Date getLocalDateFromMysqlDateTime(String mysqlDateTime) {
        Calendar calendar = Calendar.getInstance();
        // Unlike getDateFromMysqlDateTime, this returns null when parsing fails or the input is
        // null.
        Date retVal = null;
        SimpleDateFormat dt;

        try {
            dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dt.setTimeZone(TimeZone.getTimeZone("GMT")); // Date parsing is GMT the same as MySQL
            calendar.setTime(dt.parse(mysqlDateTime));
            retVal = calendar.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    // response of the server in GMT timezone
    @SuppressLint("SimpleDateFormat")
    public static Calendar getLocalCalendarFromMysqlDateTime(String mysqlDateTime) {
        SimpleDateFormat format = null;
        // If parsing fails, the calendar still holds the current time and is returned as is.
        Calendar calendar = Calendar.getInstance();

        try {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT")); // Date parsing is GMT the same as MySQL
            calendar.setTime(format.parse(mysqlDateTime));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return calendar;
    }

    private static String convertMarkdownLinksToAnchorTags(final String text) {
        // Regex for extracting markdown links [text](url)
        final String APP_STORE_TECH_LINK_REGEX = "\\[([^\\]]+)\\]\\(([^\\)\\\"\\s]+)\\)";

        Pattern markdownPattern = Pattern.compile(APP_STORE_TECH_LINK_REGEX);
        Matcher matcher = markdownPattern.matcher(text);

        StringBuffer buffer = new StringBuffer();
        boolean substituted = false;

        while (matcher.find()) {
            // The pattern has exactly two groups, so this is always true. Group 1 is the link
            // text, which is non-empty and has no ']'. Group 2 is the URL, which has no ')', '"'
            // or whitespace.
            if(matcher.groupCount() == 2) {
                String linkText = matcher.group(1);
                String linkURL = matcher.group(2);
                if (!linkURL.startsWith("http://") && !linkURL.startsWith("https://"))
                    linkURL = "http://" + linkURL;

                matcher.appendReplacement(buffer, Matcher.quoteReplacement("<a href=\"" + linkURL + "\">" + linkText + "</a>"));
                substituted = true;
            }
        }

        // The tail is appended only after at least one substitution. With no match the input
        // object itself is returned, which is what the equality test in setTextWithMarkdownLinks
        // depends on.
        if (substituted) {
            matcher.appendTail(buffer);
            return buffer.toString();
        }

        return text;
    }

    public static void setTextWithMarkdownLinks(final TextView textView, final String text) {
        /*
            Helper function that takes in a TextView and any string. Checks for markdown links in the
            string. If they are found it will replace with <a href=""></a> tags which will
            make the text clickable. If there are no markdown links it will assign the TextView's
            text property to the 'text' string. Either way, call this instead of setting the property
            yourself, and any text that might have a url will be made clickable. Keep your strings
            markdown formatted.
        */
        String htmlText = convertMarkdownLinksToAnchorTags(text);

        // Text and htmlText differ only when a markdown link was replaced. Only then is the text
        // parsed as HTML and made clickable.
        if (!htmlText.equals(text)) {
            textView.setText(Html.fromHtml(htmlText));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinksClickable(true);
        } else {
            /** No links found **/
            textView.setText(text);
        }
    }

    public static String getDollarsFromCents(String centsString) {
        return getDollarsFromCents(Utils.stringToInt(centsString));
    }

    public static String getDollarsFromCents(int cents) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(LocaleUtils.getLocale());
        formatter.setCurrency(Currency.getInstance( MobileApp.getOperatorSettings().getCurrencyCode() ));

        String currencySymbol = formatter.getCurrency().getSymbol();
        PLog.i("Currency symbol: " + currencySymbol);

        // Cents are divided by 100 as a float. For example, 1250 formats as 12.50 in the locale's
        // currency style. The formatter's own currency symbol is then replaced with the operator's
        // symbol.
        return formatter.format(((float)cents)/100f).replace(currencySymbol, MobileApp.getOperatorSettings().getCurrencySymbol());
    }

    /**
        toWords(69) -> "1 hour 9 minutes"
        toWords(3201) -> "2 days 5 hours 21 minutes"
        toWords(60) -> "1 hour"
    **/
    public static String toWords(int minutes) {
        // 1440 minutes per day, then 60 per hour. For example, 3201 gives 2 days (2880), leaving
        // 321, which gives 5 hours (300) and 21 minutes.
        int days = minutes / 1440;
        minutes = minutes % 1440;

        int hours = minutes / 60;
        minutes = minutes % 60;

        return toWords(days, hours, minutes);
    }

    // Pass in a version of the app and a minimum version. If the app passes its minimum version,
    // return true. Handles versions of up to three parts, such as 2.5.10 and 3.2.
    public static boolean passedMinVersionCheck(String appVersion, String minVersion) {
        // Each version is read into three slots, and slots with no token stay 0, so "3.2" compares
        // as 3.2.0. Parts are compared left to right, and the first unequal part decides. Equal
        // versions pass.
        boolean passed = true;
        int[] parsedAppVersion = new int[3];
        int[] parsedMinVersion = new int[3];
        String delimiter = "\\.";
        String[] tokens;

        // Null input, a non-numeric part, or more than three parts throws inside this block. The
        // catch then makes the check fail.
        try {
            tokens = appVersion.split(delimiter);
            for(int i = 0; i < tokens.length; ++i){
                parsedAppVersion[i] = Integer.parseInt(tokens[i]);
            }

            delimiter = ",";
            tokens = minVersion.split(delimiter);
            for(int i = 0; i < tokens.length; ++i){
                parsedMinVersion[i] = Integer.parseInt(tokens[i]);
            }
            if (parsedAppVersion[0] > parsedMinVersion[0]) {
                // The first digit of the appVersion is greater than the minVersion, passed
            } else if (parsedAppVersion[0] == parsedMinVersion[0]) {
                // The first digits of the versions are the same. Check the NEXT digit
                if (parsedAppVersion[1] > parsedMinVersion[1]) {
                    // passed
                } else if (parsedAppVersion[1] == parsedMinVersion[1]) {
                    // check next digit for minor version
                    if (parsedAppVersion[2] >= parsedMinVersion[2]) {
                        // passed
                    } else {
                        // failed
                        passed = false;
                    }
                } else {
                    // failed
                    passed = false;
                }
            } else {
                // The first digit of the appVersion is lower than the minVersion, it's not passing
                passed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            passed = false;
        }

        return passed;
    }

    private static String toWords(int days, int hours, int minutes) {
        // Parts that are zero or negative are left out, so toWords(0) returns an empty string. A
        // count above 1 gets a plural "s" appended to the resource word.
        String response = "";
        if (days > 0) {
            response += days + " " + Strings.get(R.string.day);
            if (days > 1) response += "s";
        }
        if (hours > 0) {
            if (response.length() > 0) response += " ";
            response += hours + " " + Strings.get(R.string.duration_hour);
            if (hours > 1) response += "s";
        }
        if (minutes > 0) {
            if (response.length() > 0) response += " ";
            response += minutes + " " + Strings.get(R.string.duration_minute);
            if (minutes > 1) response += "s";
        }
        return response;
    }

    public static String getPhoneDetails() {
        String phoneDetailString = "";

        // The JSON object is built by hand. The last entry, app_uuid, has no trailing comma.
        phoneDetailString += "{\n";

        phoneDetailString += "\"architecture\" : \"" + System.getProperty ("os.arch") + "\",\n";

        phoneDetailString += "\"batteryLevel\" : \"" + getBatteryLevel(MobileApp.getCustomAppContext()) + "\",\n";

        phoneDetailString += "\"locale\" : \"" + LocaleUtils.getLocale().toString() + "\",\n";

        phoneDetailString += "\"manufacturer\" : \"" + android.os.Build.MANUFACTURER + "\",\n";

        phoneDetailString += "\"model\" : \"" + android.os.Build.MODEL + "\",\n";

        phoneDetailString += "\"kernel\" : \"" + System.getProperty("os.name") + "\",\n";

        phoneDetailString += "\"kernelversion\" : \"" + System.getProperty("os.version") + "\",\n";

        phoneDetailString += "\"osname\" : \"android\",\n";

        phoneDetailString += "\"version\" : \"" + Build.VERSION.RELEASE + "\",\n";

        phoneDetailString += "\"appversion\" : \"" + Utils.getAppVersion() + "\",\n";

        phoneDetailString += "\"app_uuid\" : \"" + Utils.getInstallationId() + "\"\n";

        phoneDetailString += "}";

        return phoneDetailString;
    }

    private static float getBatteryLevel(Context context) {
        // Registering a null receiver only returns the current sticky battery intent and registers
        // nothing. The result can be null, which the checks below handle.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Guard against a missing battery intent
        int level = (batteryIntent != null)?batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1):-1;
        int scale = (batteryIntent != null)?batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1):-1;

        // Fall back to 50% when the battery level is unknown
        if(level == -1 || scale == -1) {
            // With no battery intent or missing extras, 50 is reported in place of a real level.
            return 50.0f;
        }

        // Level is scaled to a percentage. For example, level 45 with scale 50 gives 90.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    private static boolean isActivityRunning(Activity activity) {
        boolean activityIsActive = false;

        // Only PActivity and PFragmentActivity report their state. Any other Activity counts as
        // not running, so the dialog helpers never show a dialog for it.
        if( activity instanceof PActivity ) {
            activityIsActive = ((PActivity)activity).getActivityIsActive();
        } else if( activity instanceof PFragmentActivity ) {
            activityIsActive = ((PFragmentActivity)activity).getActivityIsActive();
        }

        return activityIsActive;
    }

    /**
     * Helper functions to determine which flow to start on app launch. Changes here
     * should be done carefully and thoroughly tested.
     */
    public static Intent proceedToParkingFlow(Context context) {
        // Determine if a parking session is present
        final ArrayList<PSession> sessions = Session.getParkedSessions();

        Intent intent;
        /** Use case 1: zone cash only signup, and the parker has no zone cash account yet, so they are sent to the profile signup. **/
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && Session.getWhitelabelZoneCashAccount() == null) {
            intent = new Intent( context , ProfileActivity.class );
            intent.putExtra("whitelabelsignupzonecash", true);
        }
        /** Use case 2: zone cash only signup, and the parker has no card on file, so we push them
         to card update when they launch the app**/
        else if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Session.parkerHasSetCard()) {
            intent = new Intent( context , CardUpdateActivity.class );
            intent.putExtra("newOfferCardFlow", true);
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fromZoneCashDetailActivity", true);

            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
                intent.putExtra("zoneCashData", Session.getWhitelabelZoneCashAccount().toString());
        }
        else if( (sessions != null
                && sessions.size() > 0) ) {
            intent = new Intent( context , SessionActivity.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The last session in the list supplies the entry id. FLAG_ACTIVITY_CLEAR_TOP reuses
            // an existing SessionActivity in the back stack instead of stacking another.
            int entryId = sessions.get( sessions.size() - 1 ).getEntryId();

            Bundle bundle = new Bundle();
            bundle.putInt("parkerentryid", entryId);
            intent.putExtras(bundle);
        } else {
            intent = Router.newIntent( getZoneEntryClass() );
        }
        return intent;
    }

    public static Intent proceedToTransitFlow(Context context) {
        // Default value, shown when there are no transit sessions
        Intent intent = new Intent( context , MethodActivity.class );

        //Determine if there is at least one transit session present
        ArrayList<PTransitSession> transitSessions = Session.getTransitSessions();
        if( transitSessions != null
                && transitSessions.size() > 0 ) {
            intent = new Intent(context, TransitSessionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Default value, show all tickets
            String ticketsPurchaseId = "";

            // With purchase id security enabled, only a session that passes the security check supplies
            // the ticketspurchase_id. Otherwise the latest session's purchase id is used.
            if( MobileApp.getOperatorSettings().isTransitSecurityAppUuidEnabled() ) {

                // With purchase id security on, sessions are scanned newest first. The first one
                // that passes the check supplies the id. If none passes, ticketsPurchaseId stays
                // at its default and no bundle is added below.
                for(int i=transitSessions.size()-1; i>=0; i--) {
                    if( TransitUtils.checkSessionSecurity(transitSessions.get(i))) {
                        ticketsPurchaseId = transitSessions.get(i).getTicketsPurchaseId();
                        break;
                    }
                }

            } else {
                // Without security, the newest session is used unconditionally.
                ticketsPurchaseId = transitSessions.get( transitSessions.size() - 1 ).getTicketsPurchaseId();
            }

            // The extra is added only when an id was found. Otherwise the screen opens without a
            // ticketspurchase_id.
            if( !"".equals(ticketsPurchaseId) ) {
                Bundle bundle = new Bundle();
                bundle.putString("ticketspurchase_id", ticketsPurchaseId);
                intent.putExtras(bundle);
            }

        }
        return intent;
    }

    public static void launchQuestionnaireFlowIfNecessary(final PSession session) {
        // The questionnaire flow is only launched when no session is present
        boolean sessionPresent = false;
        if( session != null ) {
            sessionPresent = true;
        }

        if( Session.getZone().hasSessionFlowQuestions()
                && !sessionPresent) {
            Intent intent = Router.newIntent(SessionFlowQuestionsActivity.class);

            // This block only runs when session is null, so the entry id put here is always 0.
            Bundle bundle = new Bundle();
            // Entry id of the open session, or 0 when there is none
            bundle.putInt("parkerentryid", session != null ? session.getEntryId() : 0);
            intent.putExtras(bundle);

            // 127 is the request code the result will come back with.
            Router.goForResult(intent, 127);
        }
    }

    public static Intent getZoneEntryIntent() {
        return Router.newIntent(getZoneEntryClass());
    }

    public static Class<?> getZoneEntryClass() {
        // Precedence: a whitelabel home activity first, then the informational map, then a
        // single-zone operator. A non-zero zone number goes straight to SpaceActivity. Only after
        // all of those does it fall back to zone selection.
        if(Whitelabel.hasHomeActivity()) {
            return Whitelabel.getHomeActivityClass();
        }
        else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            return ParkingMapActivity.class;
        } else if (MobileApp.getOperatorSettings().getSingleZoneNumber() != 0) {
            return SpaceActivity.class;
        } else {
            return ZoneActivity.class;
        }
    }

    /*
        Simple email validation regex. RFC 822 is far too complex.
     */
    public static boolean validateEmail(String email) {
        String regex = ".+@.+\\..+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.find();
    }

    public static Intent getLandingScreenIntent(Context context) {
        Optional<Intent> alternateLandingActivityIntent = Utils.getAlternateLandingActivityIntent();
        Intent onOpenIntent;
        if( alternateLandingActivityIntent.isPresent() ) {
            // The alternate landing activity is used once, so clear it
            Utils.setAlternateLandingActivityWithParams(null, null);
            onOpenIntent = alternateLandingActivityIntent.get();
        }
        else if( MobileApp.getOperatorSettings().isParkingEnabled() && MobileApp.getOperatorSettings().isTransitEnabled() ) {
            onOpenIntent = new Intent( context , FlowSelectionActivity.class );
        } else if( MobileApp.getOperatorSettings().isParkingEnabled() ) {
            onOpenIntent = ViewUtils.proceedToParkingFlow(context);
        } else if( MobileApp.getOperatorSettings().isTransitEnabled() ) {
            onOpenIntent = ViewUtils.proceedToTransitFlow(context);
        } else {
            // Should not get here: at least one of parking or transit is expected to be enabled
            PLog.e(TAG, "Not Parking nor Transit enabled!!!");
            // With neither flow enabled, the zone entry screen is still returned, so callers never
            // get a null intent.
            onOpenIntent = ViewUtils.getZoneEntryIntent();
        }
        return onOpenIntent;
    }

    static void showCurrentActivitySpinner(String message) {
        if( MobileApp.getActivityContext() instanceof PActivity ) {
            ((PActivity)MobileApp.getActivityContext()).showSpinner(message);
        } else if( MobileApp.getActivityContext() instanceof PFragmentActivity ) {
            ((PFragmentActivity)MobileApp.getActivityContext()).showSpinner(message);
        }
    }

    public static void hideCurrentActivitySpinner() {
        if( MobileApp.getActivityContext() instanceof PActivity ) {
            ((PActivity)MobileApp.getActivityContext()).hideSpinner();
        } else if( MobileApp.getActivityContext() instanceof PFragmentActivity ) {
            ((PFragmentActivity)MobileApp.getActivityContext()).hideSpinner();
        }
    }

    /**
     * Resources.getDrawable(int resId) is deprecated as of Android SDK v21. These methods use the
     * themed overload where available and fall back to the old call on older versions.
     */
    public static Drawable getDrawable (Context context, int resId) {
        return getDrawable(context, resId, null);
    }

    public static Drawable getDrawable(Context context, int resId, Resources.Theme theme) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            return context.getResources().getDrawable(resId, theme);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }

    /**
     * Resources.getColor(int id) is deprecated as of Android SDK v23. These methods use the
     * themed overload where available and fall back to the old call on older versions.
     */
    public static int getColor(Context context, int resourceId) {
        return getColor(context, resourceId, null);
    }

    public static int getColor(Context context, int resourceId, Resources.Theme theme) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return context.getResources().getColor(resourceId, theme);
        } else {
            return context.getResources().getColor(resourceId);
        }
    }

    /**
     * Wraps the android.graphics.Color.parseColor() method inside a Try Catch block so it won't break if the incoming string is invalid.
     * Invalid strings will cause the method to return 0 (transparent).
     **/
    static int parseColor(String string) {
        // Any parse exception returns 0, the same value as a parsed fully transparent color, so
        // callers cannot tell the two apart.
        int color = 0;
        try {
            color = Color.parseColor(string);
        }
        catch (Exception e) {
            return color;
        }

        return color;
    }

    /*
     * Get the height of the status bar for showing a tutorial
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // getIdentifier returns 0 when the dimension is not found, and the height is then reported
        // as 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /*
     * Get the frame of an element on screen with extra padding if desired.
     */
    public static RectF getViewFrame(Context context, View view, int padding) {
        // Measured with UNSPECIFIED, so the view reports the size it wants, not necessarily its
        // laid-out size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] originCoords = new int[2];
        view.getLocationOnScreen(originCoords);

        int left = originCoords[0] - padding;
        // Screen coordinates are shifted up by the status bar height, then grown by padding on
        // every side. For example, y 300, bar 72 and padding 10 give top 218.
        int top = originCoords[1] - getStatusBarHeight(context) - padding;
        int right = originCoords[0] + view.getMeasuredWidthAndState() + padding;
        int bottom = originCoords[1] + view.getMeasuredHeightAndState() - getStatusBarHeight(context) + padding;

        return new RectF(left, top, right, bottom);
    }

}
