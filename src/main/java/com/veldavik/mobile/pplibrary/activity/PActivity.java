/*
 * Base activity for the app's screens that wires a left sliding menu, a modal progress spinner,
 * keyboard and typeface handling, back navigation, analytics start/stop reporting and a help
 * overlay. setContentView wraps layout inflation with zone styling: getCurrentZone picks a zone
 * from the session or the intent extras, the pre-render step recolors the shared button drawable,
 * and the post-render step tints the title bar, timer view and category label. Intent extras are
 * read once in onCreate into activityParams, which later methods consult for flags such as
 * tutorialFlow, disableSpinner, paymentFlow and parkerentryid. A local broadcast receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.i;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.slidemenu.MenuHelper;
import com.veldavik.mobile.pplibrary.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PPProgressDialog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;

import java.util.HashMap;
import java.util.Map;

public abstract class PActivity extends SlidingActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {

    /**
     * Static, so it is shared by every PActivity in the process; it is cleared the first time a
     * zone with an override color is pre-rendered.
     */
    private static boolean REHANDLE_NONSTANDARD_ZONE_PRERENDER = true;

    private SlidingMenu menu;
    /**
     * Never null after onCreate: it falls back to an empty Bundle, so the getBoolean lookups
     * elsewhere return their defaults instead of failing.
     */
    Bundle activityParams;
    /**
     * While true, navigateBack closes the help overlay instead of leaving the screen.
     */
    boolean helpOverlayShowing = false;
    public MenuHelper menuHelper;
    /**
     * Menu item remembered when navigation was refused, so forceAttemptedNavigationWithSideMenu
     * can replay it later.
     */
    private MenuHelper.SlideMenuItem attemptedMenuItem = null;
    private boolean skipSideMenuNavigationPermissionCheck = false;
    /**
     * True from onCreate until onDestroy.
     */
    private boolean isActive;
    /**
     * When set, onBackPressed runs this instead of navigateBack.
     */
    private Runnable onBackPressedOverride;
    /**
     * Drives the touch mode of the sliding menu and whether the hardware menu key toggles it.
     */
    protected boolean menuEnabled = false;
    private PPProgressDialog spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(getTag(), "PActivity onCreate Called");

        // The tutorialFlow extra selects the forward tutorial animation here and the back
        // animation in finish.
        activityParams = (this.getIntent().getExtras() != null) ? this.getIntent().getExtras() : new Bundle();

        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);

        }

        isActive = true;
        // Callers get RESULT_CANCELED unless a subclass sets another result before finishing.
        setResult(RESULT_CANCELED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setupSlidingMenu();

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(validationCompletedReceiver,new IntentFilter("hotspot_validation_completed"));
    }

    /**
     * Overridden so the nonstandard zone styling (button color, title bar, timer view and the
     * NonstandardZoneCategoryLabel in the upper right hand corner of the titleBar) is applied
     * around inflating the layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        handleNonstandardZonePreRender();
        super.setContentView(layoutResID);
        handleNonstandardZonePostRender();
    }

    /**
     * Any spinner already showing is dismissed first, so at most one is referenced by the spinner
     * field; the disableSpinner extra suppresses showing a new one.
     */
    public void showSpinner(String message) {
        hideSpinner();
        if (!activityParams.getBoolean("disableSpinner", false)) {
            // Creation is posted to the UI thread, so this may be called from a background thread;
            // the hide posted just before it runs first.
            runOnUiThread(() -> {
                spinner = new PPProgressDialog(PActivity.this);
                spinner.setMessage(message);
                spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                spinner.setCancelable(false);
                spinner.show();
            });
        }
    }

    /**
     * Safe to call when no spinner is showing: the null check makes it a no-op.
     */
    public void hideSpinner() {
        runOnUiThread(() -> {
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        });
    }

    /**
     * Runs from onCreate and again through refreshSideMenu; it inflates the menu layout behind the
     * content and rebuilds menuHelper each time.
     */
    final void setupSlidingMenu() {
        setBehindContentView(R.layout.menu);
        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        // Uses menuEnabled as it is at call time; setMenuEnabled changes it later.
        menu.setTouchModeAbove(menuEnabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);

        int menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int digitsWidth = metrics.widthPixels;
        // The behind offset is the part of the content left visible when the menu is open; for
        // example, a 1080 px wide screen and an 800 px menu give an offset of 280 px.
        int tmpAbstractActivitWidth = digitsWidth - menuWidth;
        menu.setBehindOffset(tmpAbstractActivitWidth);

        initMenuHelper();
    }

    protected void setMenuEnabled(boolean isEnabled) {
        setMenuEnabled(isEnabled, (isEnabled) ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    /**
     * Stores the flag even when the menu is not yet built, so setupSlidingMenu applies it once it
     * runs.
     */
    private void setMenuEnabled(boolean isEnabled, int touchMode) {
        menuEnabled = isEnabled;
        if (menu != null) {
            menu.setTouchModeAbove(touchMode);
        }
    }

    public void refreshSideMenu() {
        runOnUiThread(this::setupSlidingMenu);
    }

    /**
     * The helper gets this activity in three roles, and is recreated on every resume and menu
     * refresh.
     */
    protected void initMenuHelper() {
        if (menu != null) {
            menuHelper = new MenuHelper(menu, this, this, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initMenuHelper();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported only when the application has a tracker, and the two checks
        // keep the reports paired.
        if (getDefaultTracker().isPresent()) {
            GoogleAnalytics.getInstance((Context) this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getDefaultTracker().isPresent()) {
            GoogleAnalytics.getInstance((Context) this).reportActivityStop(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition override is applied after super.finish, matching the forward animation
        // used in onCreate.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedOverride != null) {
            onBackPressedOverride.run();
        } else {
            navigateBack();
        }
    }

    public void setOnBackPressedOverride(Runnable onBackPressedOverride) {
        this.onBackPressedOverride = onBackPressedOverride;
    }

    /**
     * Three cases: close the help overlay if it is showing; from the root of the task on any
     * screen other than the zone entry screen, go to zone entry when the user is logged in or the
     * operator enables informational flow; otherwise finish.
     */
    public void navigateBack() {
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        } else if (isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) && (AppData.getBoolean("USER_IS_LOGGED_IN") || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))) {
            Router.goFromRoot(ViewUtils.getZoneEntryIntent());
        } else {
            finish();
        }
    }

    /**
     * onclick handler that invokes navigateBack() for xml layouts that declare a back button
     */
    public void onBackButtonClick(View v) {
        navigateBack();
    }

    public void navigateForward() {
    }

    /**
     * Recursively walks the tree: every view except an EditText hides the keyboard when touched,
     * and the touch listener returns false so the view still handles the event.
     */
    protected void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }
        try {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    setupUI(((ViewGroup) view).getChildAt(i));
                }
            } else if (view instanceof EditText || ((view instanceof PPTextView) && "bold".equals(((PPTextView) view).getFontType()))) {
                ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(PActivity.this));
            } else if (view instanceof Button) {
                ((Button) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(PActivity.this));
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(PActivity.this));
            }
        } catch (RuntimeException ignored) {
        }
    }


    /**
     * With visiblity false every child becomes INVISIBLE; with true every child becomes VISIBLE
     * except the help overlay, which stays INVISIBLE.
     */
    private void setChildrenVisibility(final ViewGroup view, boolean visiblity) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.setVisibility((!visiblity || child.getId() == R.id.helpOverlay) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * utility function to hide all child views, including the help overlay
     */
    protected void hideComponents() {
        runOnUiThread(() -> {
            // Requires the layout to contain a ViewGroup with id parent.
            ViewGroup parent = (ViewGroup) findViewById(R.id.parent);
            setChildrenVisibility(parent, false);
        });
    }

    /**
     * utility function to show all child views except the help overlay
     */
    protected void showComponents() {
        runOnUiThread(() -> {
            ViewGroup parent = (ViewGroup) findViewById(R.id.parent);
            setChildrenVisibility(parent, true);
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the sliding menu only when the menu is enabled; otherwise the key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void onShowMenu(View view) {
        toggle();
    }

    @Override
    public void toggle() {
        // The keyboard is dismissed so it does not stay over the menu while it slides.
        hideKeyboard();
        super.toggle();
    }

    void setFocusShowKeyboard(View view) {
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, for example by
        // hideKeyboard.
        view.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    void hideKeyboard() {
        View focused = getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focused != null) {
            focused.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem menuItem) {
        // The skip flag lets one replayed click through and is cleared here, so later clicks are
        // checked again.
        if (isNavigateWithSideMenuAllowed() || skipSideMenuNavigationPermissionCheck) {
            // The parking flow is reset before opening the target from the root.
            Session.resetParkingFlow();
            skipSideMenuNavigationPermissionCheck = false;
            attemptedMenuItem = null;
            PLog.i("Menu", "menuItem = " + menuItem);
            Router.goFromRoot(menuItem.activityToOpen, new HashMap<String, Object>() {
                {
                    put("clicktype", menuItem.clickType);
                    put("fromSideMenu", true);
                    put("parkerentryid", menuItem.id);
                    put("ticketspurchase_id", menuItem.ticketsPurchaseId);
                }
            });
        } else {
            // The refused item is kept so it can be replayed without the permission check.
            attemptedMenuItem = menuItem;
        }
    }

    /**
     * Always allows navigation here; package-private and not final, so a subclass in this package
     * can refuse it.
     */
    boolean isNavigateWithSideMenuAllowed() {
        return true;
    }

    /**
     * Does nothing when no navigation was refused since the last accepted one.
     */
    void forceAttemptedNavigationWithSideMenu() {
        if (attemptedMenuItem != null) {
            skipSideMenuNavigationPermissionCheck = true;
            onSlideMenuItemClick(attemptedMenuItem);
        }
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(validationCompletedReceiver);
        isActive = false;
        setDialogsToNull();
    }

    public boolean getActivityIsActive() {
        PLog.i(getTag(), "getactivity is active called..: " + isActive);
        return isActive;
    }

    /**
     * Empty hook called from onDestroy for subclasses to release their dialog references.
     */
    protected void setDialogsToNull() {

    }

    /**
     * The application must be a MobileApp, or the cast fails.
     */
    private Optional<i> getDefaultTracker() {
        MobileApp application = (MobileApp) getApplication();
        return application.getDefaultTracker();
    }

    /**
     * Does nothing when the application has no tracker.
     */
    void sendAnalyticsEvent(Map<String, String> params) {
        Optional<i> tracker = ((MobileApp) getApplication()).getDefaultTracker();
        if (tracker.isPresent()) {
            tracker.get().a(params);
        }
    }

    /**
     * Hiding uses GONE, so the view also gives up its layout space, unlike setChildrenVisibility,
     * which uses INVISIBLE.
     */
    protected void setViewVisibility(final View view, final boolean visibility) {
        runOnUiThread(() -> view.setVisibility((visibility) ? View.VISIBLE : View.GONE));
    }

    void setViewEnabled(final View view, final boolean enabled) {
        runOnUiThread(() -> view.setEnabled(enabled));
    }

    /**
     * Views that are not TextViews are ignored without an error.
     */
    protected void setViewText(final View view, final String text) {
        if (view instanceof TextView) {
            runOnUiThread(() -> ((TextView) view).setText(text));
        }
    }

    /**
     * onClick handler that shows the help overlay and brings it to the front
     *
     * @param v
     * the clicked {@code View} component
     */
    public void onHelpButtonClick(View v) {
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        // The flag is set at once even though the visibility change runs on the UI thread, so
        // navigateBack sees the overlay as showing right away.
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View v) {
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    protected void showHelpOverlay() {
        // Shows the overlay only the first time for each activity class, keyed by its simple name.
        if (!Utils.wasHelpOverlayShown(getClass().getSimpleName())) {
            onHelpButtonClick(null);
            Utils.setHelpOverlayShown(getClass().getSimpleName());
        }
    }

    /**
     * Used as the log tag and compared with the zone entry class name in navigateBack.
     */
    String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Determines the zone this activity belongs to. A {@link SessionActivity} uses the zone of the
     * session given by its parker entry id, falling back to the session zone; other activities use
     * the session zone only in the payment flow.
     */
    private PZone getCurrentZone() {
        PZone activeZone = null;
        if (this instanceof SessionActivity) {
            if (activityParams.containsKey("parkerentryid")) {
                // A session found by the parker entry id wins; without one, or without that extra,
                // the session zone is used.
                PSession session = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
                if (session != null) {
                    return session.getZoneInfo();
                }
            }
            activeZone = Session.getZone();
            // If the Activity is a paymentFlow Activity, it will return the active zone
        } else if (activityParams.getBoolean("paymentFlow", false)) {
            activeZone = Session.getZone();
        }
        return activeZone;
    }

    /**
     * The {@code handleNonstandardZonePreRender} method is invoked from the overridden
     * {@code setContentView(int)} method. It applies the override color defined in the {@code PZone}
     * object this {@code PActivity} is attached to, if any, to the button drawable
     */
    private void handleNonstandardZonePreRender() {
        PZone currentZone = getCurrentZone();
        // An override color of 0 counts as no override, so that zone keeps the default button
        // color.
        if ((currentZone != null) && (currentZone.getNonstandardAttributes() != null) && (currentZone.getNonstandardAttributes().getOverrideColor() != 0)) {
            // The drawable is recolored before inflation so buttons inflated from the layout pick
            // up the zone color.
            GradientDrawable buttonDrawable = (GradientDrawable) ViewUtils.getDrawable(PActivity.this, R.drawable.button);
            buttonDrawable.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            // Only once per process: a session activity is restarted so the recolored drawable is used
            if (REHANDLE_NONSTANDARD_ZONE_PRERENDER) {
                REHANDLE_NONSTANDARD_ZONE_PRERENDER = false;
                if (this instanceof SessionActivity) {
                    // The same intent is started again and this instance finished; a relaunch
                    // caused by this runs with the flag already cleared, so it does not repeat.
                    Router.go(getIntent());
                    finish();
                }
            }
        } else {
            // Without an override color, the button drawable is set back to the default button
            // color.
            GradientDrawable buttonDrawable = (GradientDrawable) ViewUtils.getDrawable(PActivity.this, R.drawable.button);
            buttonDrawable.setColor(ViewUtils.getColor(PActivity.this, R.color.button_color));
        }

    }

    /**
     * The {@code handleNonstandardZonePostRender} method is invoked from the overridden
     * {@code setContentView(int)} method. It applies the nonstandard zone attributes to the
     * {@code NonstandardZoneCategoryLabel}, {@code TimerView} and {@code TitleBar} if found
     */
    private void handleNonstandardZonePostRender() {
        PZone currentZone = getCurrentZone();
        // Runs after inflation so findViewById can find the views; any view missing from the
        // layout is skipped.
        if ((currentZone != null) && (currentZone.getNonstandardAttributes() != null)) {
            int overrideColor = currentZone.getNonstandardAttributes().getOverrideColor();
            View titleBar = this.findViewById(R.id.titleBar);
            if ((titleBar != null) && (overrideColor != 0)) {
                titleBar.setBackgroundColor(overrideColor);
            }
            if ((this instanceof SessionActivity) && (overrideColor != 0)) {
                View timerView = this.findViewById(R.id.timerView);
                if (timerView != null) {
                    timerView.setBackgroundColor(overrideColor);
                }
            }
            // The category name and visibility are set even when the override color is 0; only the
            // text color depends on it.
            PPTextView zoneTypeLabel = (PPTextView) findViewById(R.id.nonstandardZoneLabelType);
            if ((zoneTypeLabel != null)) {
                zoneTypeLabel.setText(currentZone.getNonstandardAttributes().getCategoryName());
                if (overrideColor != 0) {
                    zoneTypeLabel.setTextColor(overrideColor);
                }
                zoneTypeLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On each local broadcast of hotspot_validation_completed, shows an alert with the title and
     * message of the HotSpot instance's completed validation.
     */
    private final BroadcastReceiver validationCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ViewUtils.alert(PActivity.this, HotSpot.getInstance().getCompletedValidation().getTitle(),
                    HotSpot.getInstance().getCompletedValidation().getMessage(), false, null);
        }
    };
}
