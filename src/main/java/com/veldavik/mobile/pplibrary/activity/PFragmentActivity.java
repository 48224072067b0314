/*
 * Base activity for the library's screens: it reads the launch extras in onCreate, builds a left
 * sliding menu of fixed width, and sends menu clicks, the menu key and back presses through shared
 * navigation. Back first runs an optional override, then closes the help overlay, then jumps to
 * the zone entry screen when this is the task root, otherwise finishes. The spinner, visibility
 * and text helpers post their work to the UI thread, so other threads can call them. Subclasses
 * turn swiping on with setMenuEnabled and pass their root view to setupUI.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.slidemenu.MenuHelper;
import com.veldavik.mobile.pplibrary.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PPProgressDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

public abstract class PFragmentActivity extends SlidingFragmentActivity implements SlideMenuInterface.OnSlideMenuItemClickListener  {

    /**
     * True from onCreate until onDestroy, and read through getActivityIsActive.
     */
    private boolean isActive = false;
    Bundle activityParams;
    boolean menuEnabled = false;
    /**
     * Kept here so that setupSlidingMenu, which refreshSideMenu also runs, applies the last touch
     * mode chosen.
     */
    private int touchModeAbove = SlidingMenu.TOUCHMODE_NONE;
    private SlidingMenu menu;
    public MenuHelper menuHelper;
    private PPProgressDialog spinner;
    /**
     * When not null, this replaces navigateBack as the back key's action.
     */
    private Runnable onBackPressedOverride;

    private boolean helpOverlayShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(getTag(), "PFragmentActivity onCreate Called");

        // Extras are null when the activity starts without any, so an empty Bundle stands in and
        // later getBoolean calls need no null check.
        activityParams = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        if(activityParams.getBoolean("tutorialFlow", false)){
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }

        isActive = true;
        // A caller waiting for a result sees it cancelled unless a subclass sets another result
        // before finishing.
        setResult(RESULT_CANCELED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setupSlidingMenu();
    }

    @Override
    public void onDestroy() {
        PLog.i( "pactivity activity destroyed");

        super.onDestroy();
        isActive = false;

        setDialogsToNull();
    }

    final void setupSlidingMenu(){
        setBehindContentView(R.layout.menu);
        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        // Swiping is off until a subclass calls setMenuEnabled(true), and a rebuilt menu keeps the
        // touch mode it set.
        menu.setTouchModeAbove(touchModeAbove);
        //Set the width as fixed
        final int menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        // This keeps the open menu exactly menu_width wide on any screen: with a 1080-pixel screen
        // and a 300-pixel menu the offset is 780.
        menu.setBehindOffset(width - menuWidth);

        initMenuHelper();
    }

    protected void setMenuEnabled(boolean enabled){
        // Enabling allows swiping from anywhere on the screen, and disabling turns swiping off.
        setMenuEnabled(enabled, enabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    void setMenuEnabled(boolean enabled, int touchMode){
        menuEnabled = enabled;
        touchModeAbove = touchMode;
        // Before setupSlidingMenu runs, menu is null; the stored mode is applied once the menu is
        // built.
        if(menu!=null){
            menu.setTouchModeAbove(touchMode);
        }
    }

    public void refreshSideMenu(){
        // Posted to the UI thread because it inflates the menu layout again and creates a new
        // MenuHelper.
        runOnUiThread(this::setupSlidingMenu);
    }

    private void initMenuHelper(){
        if(menu != null) {
            menuHelper = new MenuHelper(menu, this, this, this);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new MenuHelper is made on every resume, in addition to the one from setupSlidingMenu.
        initMenuHelper();
    }

    @Override
    public void finish(){
        super.finish();
        // The tutorial transition is set after super.finish() so it replaces the default exit
        // animation.
        if(activityParams.getBoolean("tutorialFlow", false)){
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    @Override
    public void onBackPressed(){
        if(onBackPressedOverride != null){
            onBackPressedOverride.run();
        }else{
            navigateBack();
        }
    }

    public void setOnBackPressedOverride(Runnable runnable){
        onBackPressedOverride = runnable;
    }

    public void navigateBack(){
        if(helpOverlayShowing){
            // An open help overlay is closed and the screen stays.
            onHelpOverlayClicked(null);
        }else if(isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) && (AppData.getBoolean("USER_IS_LOGGED_IN") || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))){
            Router.goFromRoot(ViewUtils.getZoneEntryIntent());
        }else{
            finish();
        }
    }

    public void onBackButtonClick(View view){
        navigateBack();
    }

    public void navigateForward() {
    }

    protected void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // Returning false lets the view still handle the touch itself.
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        try {

            // Each recursive call has its own try, so a typeface failure on one view does not stop
            // its siblings. EditText is tested before Button and Button before TextView, because
            // both extend TextView and would otherwise get the plain typeface.
            if (view instanceof ViewGroup) {

                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    View innerView = ((ViewGroup) view).getChildAt(i);

                    setupUI(innerView);
                }
            } else if (view instanceof EditText ||
                    (view instanceof PPTextView &&
                            "bold".equals(((PPTextView) view).getFontType()))) {

                ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
            } else if (view instanceof Button){

                ((TextView) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
            } else if (view instanceof TextView) {

                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this));
            }
        } catch (RuntimeException rte) {
            // Typeface failures are ignored.
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // When the menu is disabled, the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            handled = true;
        }

        return handled || super.onKeyUp(keyCode, event);
    }

    public void onShowMenu(View view){
        toggle();
    }

    @Override
    public void toggle(){
        // The keyboard is hidden first so it does not stay over the sliding menu.
        hideKeyboard();
        super.toggle();
    }

    void hideKeyboard(){
        // With no focused view nothing is hidden, since the window token comes from the focused
        // view.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            IBinder windowToken = view.getWindowToken();
            inputManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem slideMenuItem) {

        Log.i("SlideMenu", "clicked item: "
                + "parentId = " + slideMenuItem.parentId + ", "
                + "itemId = " + slideMenuItem.id + " --> " + slideMenuItem.activityToOpen.toString());

        // The extras tell the target screen the click type, that it came from the side menu, and
        // the item and purchase ids.
        Router.goFromRoot(slideMenuItem.activityToOpen, new HashMap<String, Object>() {{
            put("clicktype", slideMenuItem.clickType);
            put("fromSideMenu", true);
            put("parkerentryid", slideMenuItem.id);
            put("ticketspurchase_id", slideMenuItem.ticketsPurchaseId);
        }});
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    private void setDialogsToNull(){
    }

    public boolean getActivityIsActive(){
        return isActive;
    }

    public void showSpinner(String message){
        // The dismiss is queued before the new dialog is created, so at most one spinner from this
        // method is left showing.
        hideSpinner();

        // A launch extra "disableSpinner" set to true suppresses every spinner on this screen.
        if(!activityParams.getBoolean("disableSpinner", false)){
            runOnUiThread(() -> {
                spinner = new PPProgressDialog(this);
                spinner.setMessage(message);
                spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the user cannot close it; it stays until hideSpinner runs.
                spinner.setCancelable(false);
                spinner.show();
            });
        }
    }

    public void hideSpinner(){
        runOnUiThread(() -> {
            if(spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        });
    }

    void setViewVisibility(View v, boolean visible){
        runOnUiThread(() -> v.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewText(View v, String valueToSet){
        // Views that are not TextViews are ignored.
        if(v instanceof TextView){
            runOnUiThread(() -> ((TextView)v).setText(valueToSet));
        }
    }

    public void onHelpButtonClick(View view) {
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        // bringToFront draws the overlay above its siblings.
        runOnUiThread(() -> {
            findViewById(R.id.helpOverlay).bringToFront();
        });
        // Set right away, while the view changes are only queued, so a back press that comes first
        // still closes the overlay.
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View view) {
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    /**
     * The runtime subclass's simple name is used as the log tag and compared with the zone entry
     * class name in navigateBack.
     */
    private String getTag(){
        return getClass().getSimpleName();
    }
}
