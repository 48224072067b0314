/*
 * Shows an expanded playback screen for the current cast session and keeps it in step with the
 * remote media client. onCreate creates the controller object, inflates the layout, reads four
 * button types from the theme and binds every view to that controller. The media-client callbacks
 * refresh the title, status text and seek bar, and close the screen when the client goes away. The
 * session listener is added in onResume and removed in onPause. The public accessors expose the
 * button count, the button types, the button views, the controller, the status text and the seek
 * bar.
 */
package com.google.android.gms.cast.framework.media.b;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.g;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.a.b_2;
import com.google.android.gms.common.util.s;
import com.google.android.gms.e.afs;
import com.google.android.gms.e.afx;

/**
 * Abstract, so it can only be launched through a concrete subclass. That subclass can reach the
 * custom-type buttons through b(int) and configure them itself.
 */
public abstract class ExpandedControllerActivity extends g implements a_2 {
    /**
     * Holds four resource ids read in readButtonTypes, where index i describes buttons[i]. It
     * stays null until onCreate runs, so a(int) must not be called before then.
     */
    private int[] buttonTypes;
    /**
     * Holds the theme's borderless selectable background, applied to every bound button; it is 0
     * when the theme lacks the attribute.
     */
    private int buttonBackgroundRes;
    /**
     * Filled in bindViews from button_0 to button_3; the centre play/pause toggle is not stored
     * here.
     */
    private ImageView[] buttons = new ImageView[4];
    private b_2 uiController;
    private SessionManager sessionManager;
    /**
     * Final so the same instance that onResume registers is the one onPause unregisters.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionCallbacks();
    private final RemoteMediaClient.Listener uiListener = new UiCallbacks();
    private View adContainer;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * Created by createSeekBarView on top of seekBar and fed the media duration in
     * updateSeekBarState.
     */
    private afs seekBarView;

    private class SessionCallbacks implements SessionManagerListener<CastSession> {
        @Override
        public void a(CastSession session) {
        }

        @Override
        public void a(CastSession session, int code) {
        }

        @Override
        public void a(CastSession session, String value) {
        }

        @Override
        public void a(CastSession session, boolean flag) {
        }

        @Override
        public void b(CastSession session) {
        }

        @Override
        public void b(CastSession session, int code) {
            // This is the only session callback with a body: this event closes the expanded
            // controller.
            ExpandedControllerActivity.this.finish();
        }

        @Override
        public void b(CastSession session, String value) {
        }

        @Override
        public void c(CastSession session, int code) {
        }

        @Override
        public void d(CastSession session, int code) {
        }
    }

    private class UiCallbacks implements RemoteMediaClient.Listener {
        @Override
        public void a() {
            RemoteMediaClient client = ExpandedControllerActivity.this.getRemoteMediaClient();
            // The screen closes when there is no usable client or t() returns false; otherwise the
            // status text and seek bar/ad state are refreshed.
            if (client == null || !client.t()) {
                ExpandedControllerActivity.this.finish();
            } else {
                ExpandedControllerActivity.this.updateSubtitle();
                ExpandedControllerActivity.this.updateSeekBarState();
            }
        }

        @Override
        public void b() {
            // Called on a different client event from a(), so only the toolbar title is refreshed
            // here.
            ExpandedControllerActivity.this.updateTitle();
        }

        @Override
        public void c() {
        }

        @Override
        public void d() {
        }

        @Override
        public void e() {
            // Overwrites the device-name status with a loading message; the next a() callback
            // restores the device text through updateSubtitle.
            ExpandedControllerActivity.this.statusText.setText(ExpandedControllerActivity.this.getResources().getString(R.string.cast_expanded_controller_loading));
        }
    }

    private afs createSeekBarView(RelativeLayout relativeLayout) {
        afs seekBarView = new afs(this);
        // Uses full width and wrap-content height; the rules below then narrow it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        // Places the view left of end_text and right of start_text, and aligns its top, right,
        // left and bottom with seek_bar, so it covers exactly the seek bar. this.seekBar must
        // already be assigned, which bindViews does first.
        layoutParams.addRule(0, R.id.end_text);
        layoutParams.addRule(1, R.id.start_text);
        layoutParams.addRule(6, R.id.seek_bar);
        layoutParams.addRule(7, R.id.seek_bar);
        layoutParams.addRule(5, R.id.seek_bar);
        layoutParams.addRule(8, R.id.seek_bar);
        seekBarView.setLayoutParams(layoutParams);
        // Copies the seek bar's padding so whatever this view draws lines up with the track rather
        // than the bar's outer edges.
        seekBarView.setPadding(this.seekBar.getPaddingLeft(), this.seekBar.getPaddingTop(), this.seekBar.getPaddingRight(), this.seekBar.getPaddingBottom());
        seekBarView.setContentDescription(getResources().getString(R.string.cast_seek_bar));
        // A transparent background keeps the real seek bar visible underneath.
        seekBarView.setBackgroundColor(0);
        relativeLayout.addView(seekBarView);
        return seekBarView;
    }

    private void setUpToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // The toolbar may not yield an action bar, so the up button and its down-arrow icon are
        // set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().c(true);
            getSupportActionBar().k(R.drawable.quantum_ic_keyboard_arrow_down_white_36);
        }
    }

    /**
     * Hides "empty" slots as INVISIBLE, so they keep their layout space and the row does not
     * shift. "Custom" slots are left untouched for the subclass. Any id not matched below is also
     * left as it is, for example the 0 that readButtonTypes stores for an unreadable entry.
     */
    private void bindButton(View castButtonView, int buttonId, int defaultButtonType, b_2 uiController) {
        ImageView button = (ImageView) castButtonView.findViewById(buttonId);
        if (defaultButtonType == R.id.cast_button_type_empty) {
            button.setVisibility(4);
        } else if (defaultButtonType != R.id.cast_button_type_custom) {
            if (defaultButtonType == R.id.cast_button_type_play_pause_toggle) {
                bindPlayPauseButton(button, uiController);
            } else if (defaultButtonType == R.id.cast_button_type_skip_previous) {
                bindSkipPreviousButton(button, uiController);
            } else if (defaultButtonType == R.id.cast_button_type_skip_next) {
                bindSkipNextButton(button, uiController);
            } else if (defaultButtonType == R.id.cast_button_type_rewind_30_seconds) {
                bindRewindButton(button, uiController);
            } else if (defaultButtonType == R.id.cast_button_type_forward_30_seconds) {
                bindForwardButton(button, uiController);
            } else if (defaultButtonType == R.id.cast_button_type_mute_toggle) {
                bindMuteButton(button, uiController);
            } else if (defaultButtonType == R.id.cast_button_type_closed_caption) {
                bindClosedCaptionButton(button, uiController);
            }
        }
    }

    private void bindViews(View castButtonView, b_2 listener) {
        ImageView albumArtViewView = (ImageView) castButtonView.findViewById(R.id.background_image_view);
        View placeholderViewView = castButtonView.findViewById(R.id.background_place_holder_image_view);
        // Passes the album-art view, -1 and the placeholder view to the controller in a single
        // call.
        listener.a(albumArtViewView, -1, placeholderViewView);
        this.statusText = (TextView) castButtonView.findViewById(R.id.status_text);
        listener.a((View) (ProgressBar) castButtonView.findViewById(R.id.loading_indicator));
        TextView startTextView = (TextView) castButtonView.findViewById(R.id.start_text);
        TextView endTextView = (TextView) castButtonView.findViewById(R.id.end_text);
        ImageView liveStreamIndicatorView = (ImageView) castButtonView.findViewById(R.id.live_stream_indicator);
        this.seekBar = (SeekBar) castButtonView.findViewById(R.id.seek_bar);
        // Must follow the seekBar assignment just above, since applySeekBarTint dereferences it.
        applySeekBarTint();
        SeekBar liveSeekBar = (SeekBar) castButtonView.findViewById(R.id.live_stream_seek_bar);
        listener.a(startTextView, true);
        listener.a(endTextView, liveStreamIndicatorView);
        listener.a(this.seekBar);
        // The live-stream bar is registered together with an object wrapping both it and the
        // regular seek bar.
        listener.a(liveSeekBar, new afx(liveSeekBar, this.seekBar));
        // The button views are stored before binding so that b(int) returns the same views the
        // controller was given.
        this.buttons[0] = (ImageView) castButtonView.findViewById(R.id.button_0);
        this.buttons[1] = (ImageView) castButtonView.findViewById(R.id.button_1);
        this.buttons[2] = (ImageView) castButtonView.findViewById(R.id.button_2);
        this.buttons[3] = (ImageView) castButtonView.findViewById(R.id.button_3);
        bindButton(castButtonView, R.id.button_0, this.buttonTypes[0], listener);
        bindButton(castButtonView, R.id.button_1, this.buttonTypes[1], listener);
        // The centre slot is always play/pause; it is not part of buttonTypes and so cannot be
        // configured.
        bindButton(castButtonView, R.id.button_play_pause_toggle, R.id.cast_button_type_play_pause_toggle, listener);
        bindButton(castButtonView, R.id.button_2, this.buttonTypes[2], listener);
        bindButton(castButtonView, R.id.button_3, this.buttonTypes[3], listener);
        // Looked up from the activity rather than from castButtonView, unlike the other views
        // here.
        this.adContainer = findViewById(R.id.ad_container);
        // Runs last because createSeekBarView needs this.seekBar and both text views to be in the
        // layout.
        this.seekBarView = createSeekBarView((RelativeLayout) castButtonView.findViewById(R.id.seek_bar_controls));
    }

    private void bindPlayPauseButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        Drawable pauseDrawable = getResources().getDrawable(R.drawable.cast_ic_expanded_controller_pause);
        Drawable playDrawable = getResources().getDrawable(R.drawable.cast_ic_expanded_controller_play);
        Drawable stopDrawable = getResources().getDrawable(R.drawable.cast_ic_expanded_controller_stop);
        // Shows the play icon at first; the three drawables are then passed to the controller,
        // which takes over switching them.
        view.setImageDrawable(playDrawable);
        listener.a(view, playDrawable, pauseDrawable, stopDrawable, null, false);
    }

    private void bindSkipPreviousButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        view.setImageDrawable(getResources().getDrawable(R.drawable.cast_ic_expanded_controller_skip_previous));
        view.setContentDescription(getResources().getString(R.string.cast_skip_prev));
        // Skip-previous goes through b(view, 0) and skip-next through a(view, 0), matching the b/a
        // split used by rewind and forward below.
        listener.b(view, 0);
    }

    private void bindSkipNextButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        view.setImageDrawable(getResources().getDrawable(R.drawable.cast_ic_expanded_controller_skip_next));
        view.setContentDescription(getResources().getString(R.string.cast_skip_next));
        listener.a(view, 0);
    }

    private void bindRewindButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        view.setImageDrawable(getResources().getDrawable(R.drawable.cast_ic_expanded_controller_rewind30));
        view.setContentDescription(getResources().getString(R.string.cast_rewind_30));
        // 30000 is 30 seconds in milliseconds, matching the rewind-30 label and icon.
        listener.b(view, 30000L);
    }

    private int getSelectableBackgroundResId() {
        // A single-attribute array, so index 0 is the borderless background; the TypedArray must
        // be recycled after reading.
        TypedArray attributes = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.selectableItemBackgroundBorderless});
        int buttonBackgroundResId = attributes.getResourceId(0, 0);
        attributes.recycle();
        return buttonBackgroundResId;
    }

    private void bindForwardButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        view.setImageDrawable(getResources().getDrawable(R.drawable.cast_ic_expanded_controller_forward30));
        view.setContentDescription(getResources().getString(R.string.cast_forward_30));
        listener.a(view, 30000L);
    }

    private void bindMuteButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        view.setImageDrawable(getResources().getDrawable(R.drawable.cast_ic_expanded_controller_mute));
        listener.a(view);
    }

    private int[] readButtonTypes() {
        int[] buttonTypes;
        // Resolves the attributes through the castExpandedControllerStyle theme attribute, falling
        // back to the CastExpandedController style.
        TypedArray styledAttributes = obtainStyledAttributes(null, R.styleable.CastExpandedController, R.attr.castExpandedControllerStyle, R.style.CastExpandedController);
        int buttonTypesResId = styledAttributes.getResourceId(R.styleable.CastExpandedController_castControlButtons, 0);
        if (buttonTypesResId != 0) {
            TypedArray buttonTypeTypedArray = getResources().obtainTypedArray(buttonTypesResId);
            // Exactly four entries are expected, one per slot: a 3-item array gives z == false,
            // which is passed to the check call.
            boolean z = buttonTypeTypedArray.length() == 4;
            com.google.android.gms.common.internal.d.b(z);
            buttonTypes = new int[buttonTypeTypedArray.length()];
            for (int i = 0; i < buttonTypeTypedArray.length(); i++) {
                // An entry that is not a resource id becomes 0, which bindButton treats as no
                // known type.
                buttonTypes[i] = buttonTypeTypedArray.getResourceId(i, 0);
            }
            buttonTypeTypedArray.recycle();
            styledAttributes.recycle();
        } else {
            // With no array configured, all four side slots become empty and end up invisible;
            // only play/pause stays visible.
            styledAttributes.recycle();
            buttonTypes = new int[]{R.id.cast_button_type_empty, R.id.cast_button_type_empty, R.id.cast_button_type_empty, R.id.cast_button_type_empty};
        }
        return buttonTypes;
    }

    @TargetApi(21)
    private void applySeekBarTint() {
        // Runs only when s.k() returns true, because the tint and split-track methods exist only
        // on API 21 and later. The MULTIPLY mode blends the color into the track background, and
        // turning off the split track draws the track continuously under the thumb.
        if (s.k()) {
            this.seekBar.setProgressBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
            this.seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cast_expanded_controller_seek_bar_progress_background_tint_color)));
            this.seekBar.setSplitTrack(false);
        }
    }

    private void bindClosedCaptionButton(ImageView view, b_2 listener) {
        view.setBackgroundResource(this.buttonBackgroundRes);
        view.setImageDrawable(getResources().getDrawable(R.drawable.cast_ic_expanded_controller_closed_caption));
        listener.c(view);
    }

    @TargetApi(19)
    private void applyImmersiveMode() {
        if (s.a()) {
            // Toggles the hide-navigation, fullscreen and immersive-sticky system UI flags.
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            // Each flag is XOR-toggled separately, and each toggle depends on its own s check.
            if (s.d()) {
                visibility ^= 2;
            }
            if (s.e()) {
                visibility ^= 4;
            }
            if (s.h()) {
                visibility ^= 4096;
            }
            getWindow().getDecorView().setSystemUiVisibility(visibility);
            // setImmersive is also gated separately on s.g().
            if (s.g()) {
                setImmersive(true);
            }
        }
    }

    /**
     * Returns null when there is no current session or o() is false. All callers null-check the
     * result, so nothing touches a client of an unusable session.
     */
    private RemoteMediaClient getRemoteMediaClient() {
        CastSession castSession = this.sessionManager.b();
        if (castSession == null || !castSession.o()) {
            return null;
        }
        return castSession.a();
    }

    private void updateTitle() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        // The title stays unchanged unless the client exists, t() is true, and both the media info
        // and its metadata are present.
        if (remoteMediaClient != null && remoteMediaClient.t()) {
            MediaInfo mediaInfo = remoteMediaClient.h();
            if (mediaInfo != null) {
                MediaMetadata metadata = mediaInfo.e();
                if (metadata != null) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.a(metadata.b("com.google.android.gms.cast.metadata.TITLE"));
                    }
                }
            }
        }
    }

    private void updateSubtitle() {
        CastSession castSession = this.sessionManager.b();
        if (castSession != null) {
            CastDevice castDevice = castSession.b();
            if (castDevice != null) {
                String castDeviceName = castDevice.e();
                if (!TextUtils.isEmpty(castDeviceName)) {
                    // Formats the device name into the "casting to" string; every other path falls
                    // through to an empty status text.
                    this.statusText.setText(getResources().getString(R.string.cast_casting_to_device, new Object[]{castDeviceName}));
                    return;
                }
            }
        }
        this.statusText.setText("");
    }

    private void updateSeekBarState() {
        MediaStatus mediaStatus;
        boolean z = true;
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null) {
            mediaStatus = null;
        } else {
            mediaStatus = remoteMediaClient.g();
        }
        // Skipping ads means the r() status is true: seeking is disabled and the ad container is
        // shown. A missing client or status counts as false, which enables seeking and sets the
        // container to GONE.
        boolean shouldSkipAds = mediaStatus != null && mediaStatus.r();
        if (!shouldSkipAds) {
            z = false;
        }
        if (z) {
            this.seekBar.setEnabled(false);
            this.adContainer.setVisibility(0);
        } else {
            this.seekBar.setEnabled(true);
            this.adContainer.setVisibility(8);
        }
        MediaInfo mediaInfo = remoteMediaClient == null ? null : remoteMediaClient.h();
        if (mediaInfo != null) {
            // The overlay first gets the seek bar's max and then j() with -1. The overlay is only
            // updated when media info exists; otherwise it keeps its last values.
            this.seekBarView.a(this.seekBar.getMax());
            this.seekBarView.a(mediaInfo.j(), -1);
        }
    }

    public final int a() {
        // Always four configurable slots, matching the lengths of buttons and buttonTypes.
        return 4;
    }

    public final int a(int i) {
        // No bounds check: i outside 0..3 throws ArrayIndexOutOfBoundsException.
        return this.buttonTypes[i];
    }

    public final ImageView b(int i) {
        return this.buttons[i];
    }

    public b_2 b() {
        return this.uiController;
    }

    public TextView c() {
        return this.statusText;
    }

    public SeekBar d() {
        return this.seekBar;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the cast context before the session manager is read.
        CastContext.a((Context) this).a(this, savedInstanceState);
        this.sessionManager = CastContext.a((Context) this).b();
        if (this.sessionManager.b() == null) {
            // finish() only schedules closing, so the rest of onCreate still runs and builds the
            // UI even without a session.
            finish();
        }
        // The controller must exist before bindViews, which registers every view with it. The
        // media listener is attached first so early client events reach UiCallbacks.
        this.uiController = new b_2(this);
        this.uiController.a(this.uiListener);
        setContentView(R.layout.cast_expanded_controller_activity);
        // Both values must be read before bindViews, because bindButton uses buttonBackgroundRes
        // and buttonTypes.
        this.buttonBackgroundRes = getSelectableBackgroundResId();
        this.buttonTypes = readButtonTypes();
        bindViews(findViewById(R.id.expanded_controller_layout), this.uiController);
        setUpToolbar((Toolbar) findViewById(R.id.toolbar));
        updateSubtitle();
        updateTitle();
    }

    protected void onDestroy() {
        // Guards against onCreate not having reached the controller assignment.
        if (this.uiController != null) {
            // The media listener is detached before h() is called on the controller, so no
            // UiCallbacks event touches views while the activity is torn down.
            this.uiController.a((RemoteMediaClient.Listener) null);
            this.uiController.h();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, marking all menu selections as handled; only home also
        // closes the screen.
        return true;
    }

    protected void onPause() {
        // Mirrors onResume, so session events are only handled while the activity is in the
        // foreground.
        CastContext.a((Context) this).b().b(this.sessionListener, CastSession.class);
        super.onPause();
    }

    protected void onResume() {
        CastContext.a((Context) this).b().a(this.sessionListener, CastSession.class);
        CastSession session = CastContext.a((Context) this).b().b();
        // The screen closes if there is no session or if both o() and p() are false. The listener
        // is registered first, so the session is read only after it is in place.
        if (session == null || (!session.o() && !session.p())) {
            finish();
        }
        super.onResume();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied each time the window regains focus, since system UI flags can
        // be cleared while focus is lost.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
}
