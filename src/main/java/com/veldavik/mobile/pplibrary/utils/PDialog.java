/*
 * Shows a modal alert with a title, a message that may hold markdown links, an optional image, up
 * to three buttons and a list of external links, each set through the constructors or setters. The
 * values are only stored at first; onCreate picks a stacked or plain layout and initComponents
 * copies every stored value onto the views, so setters called after the dialog has been created
 * change nothing on screen. One click listener serves all buttons: it marks the click, dismisses
 * the dialog and runs the callback tied to the button id. The dismiss listener runs the dismiss
 * callback only when no button was clicked, so closing through a button never also runs it.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;

import java.util.HashMap;
import java.util.Map;

public class PDialog extends AlertDialog {

    /**
     * Kept for loading the button drawable and typefaces and for launching link intents.
     */
    private final Context context;

    private String title;
    private String message;

    private Runnable okCallback;
    private Runnable cancelCallback;
    private Runnable dismissCallback;
    private Runnable neutralCallback;

    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;

    private boolean shouldStackButtons;
    /**
     * Fixed by the constructor: only the three-argument form hides the cancel button.
     */
    private final boolean hideCancel;

    /**
     * Maps the visible link label to its URL; adding a label again replaces its URL, and as a
     * HashMap it does not show links in the order they were added.
     */
    private final HashMap<String, String> externalLinks = new HashMap<>();

    /**
     * -1 means keep the layout's gravity; any other value is applied to the message view.
     */
    private int messageGravity = -1;

    /**
     * A zero in these three fields means unset: the title keeps its layout color, the buttons keep
     * their drawable and no image is shown.
     */
    private int titleTextColor = 0;
    private int buttonColor = 0;
    private int imageResourceId = 0;

    /**
     * Set by any button click and never cleared; the dismiss listener reads it to tell a button
     * close from any other dismissal.
     */
    private boolean buttonClicked;

    /**
     * Runs on every dismissal, including the dismiss() made by the button handler, which is why it
     * checks buttonClicked first.
     */
    private final DialogInterface.OnDismissListener onDismissListener = di -> {
        if (!buttonClicked) {
            if (dismissCallback != null) {
                dismissCallback.run();
            }
        }
    };

    private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Set before dismiss() because dismissing fires the dismiss listener, which reads this
            // flag.
            buttonClicked = true;
            // An exception from dismiss is only logged, so the button's callback still runs.
            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // A button whose callback is null only closes the dialog.
            if (view.getId() == R.id.btnOk && okCallback != null) {
                okCallback.run();
            } else if (view.getId() == R.id.btnCancel && cancelCallback != null) {
                cancelCallback.run();
            } else if (view.getId() == R.id.btnNeutral && neutralCallback != null) {
                neutralCallback.run();
            }
        }
    };

    /**
     * A non-null neutral callback also selects the stacked layout and makes the neutral button
     * visible and clickable.
     */
    public PDialog(Context context, String title, String message, Runnable okCallback, Runnable cancelCallback, Runnable neutralCallback) {
        super(context);

        this.context = context;

        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        this.neutralCallback = neutralCallback;

        this.hideCancel = false;

        // Back presses and outside taps don't close the dialog, leaving the buttons or code to
        // close it.
        setCancelable(false);
    }

    public PDialog(Context context, String title, String message, Runnable okCallback, Runnable cancelCallback) {
        super(context);

        this.context = context;

        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;

        this.hideCancel = false;

        setCancelable(false);
    }

    /**
     * Single-button form: the cancel button is hidden and there is no cancel callback.
     */
    public PDialog(Context context, String title, String message, Runnable okCallback) {
        super(context);

        this.context = context;

        this.title = title;
        this.message = message;
        this.okCallback = okCallback;

        this.hideCancel = true;

        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A neutral callback selects the stacked layout even when stacking was not requested.
        if (shouldStackButtons || neutralCallback != null) {
            setContentView(R.layout.dialog_stacked_buttons);
        } else {
            setContentView(R.layout.pdialog);
        }

        initComponents();
    }

    protected void initComponents()
    {
        // Only an exactly empty title hides the title bar; a null title keeps the bar and shows it
        // with no text.
        if ("".equals(title)) {
            findViewById(R.id.titleBar).setVisibility(View.GONE);
        } else {
            final TextView titleTV = findViewById(R.id.title);
            if (titleTextColor != 0) {
                titleTV.setTextColor(titleTextColor);
            }
            titleTV.setText(title);
        }

        TextView messageTV = findViewById(R.id.message);
        if (messageGravity != -1) {
            messageTV.setGravity(messageGravity);
        }
        ViewUtils.setTextWithMarkdownLinks(messageTV,message);

        // If the chosen layout has no image view, the image resource id is ignored.
        if (imageResourceId != 0) {
            ImageView iv = findViewById(R.id.imageView);
            if (iv != null) {
                iv.setImageResource(imageResourceId);
                iv.setVisibility(View.VISIBLE);
            }
        }

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);
        Button btnNeutral = findViewById(R.id.btnNeutral);

        if (buttonColor != 0) {
            // mutate() gives this drawable its own state, so the color change doesn't reach other
            // users of the button resource; the one instance is then set on every tinted button.
            GradientDrawable drawable = (GradientDrawable) ViewUtils.getDrawable(context, R.drawable.button).mutate();
            drawable.setColor(buttonColor);

            btnOk.setBackground(drawable);
            btnCancel.setBackground(drawable);
            // The neutral button is tinted only when it will be shown.
            if (neutralCallback != null) {
                btnNeutral.setBackground(drawable);
            }
        }

        if (positiveButtonText != null) {
            btnOk.setText(positiveButtonText);
        }

        btnCancel.setVisibility(hideCancel ? View.GONE : View.VISIBLE);
        if (negativeButtonText != null) {
            btnCancel.setText(negativeButtonText);
        }

        // Without a neutral callback the neutral button keeps its layout visibility and gets no
        // click listener, and neutralButtonText is never applied.
        if (neutralCallback != null) {
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setOnClickListener(onButtonClickListener);

            if (neutralButtonText != null) {
                btnNeutral.setText(neutralButtonText);
            }
        }

        btnOk.setOnClickListener(onButtonClickListener);
        btnCancel.setOnClickListener(onButtonClickListener);
        setOnDismissListener(onDismissListener);

        // Fonts are applied after the texts are set and before the link rows are added, so link
        // rows keep the typeface from their own layout.
        setupFontTypes(findViewById(R.id.parent));

        findViewById(R.id.externalLinks).setVisibility(externalLinks.size() > 0 ? View.VISIBLE : View.GONE);

        for (Map.Entry<String, String> externalLink : externalLinks.entrySet()) {
            // Each row is inflated without a parent and appended to the externalLinks container;
            // tapping its label opens the URL through an ACTION_VIEW intent started from the
            // dialog's context.
            LayoutInflater vi = (LayoutInflater) MobileApp.getCustomAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLink = vi.inflate(R.layout.link, null);
            ((TextView) viewLink.findViewById(R.id.externalLink)).setText(externalLink.getKey());
            viewLink.findViewById(R.id.externalLink).setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink.getValue()))));
            ((LinearLayout) findViewById(R.id.externalLinks)).addView(viewLink);
        }
    }

    /**
     * Walks the view tree depth first and sets a typeface on each leaf. PPTextView is tested first
     * so its fontType decides: "bold" gives the bold face, anything else or null the regular one.
     * Button and EditText come before the TextView branch because both are TextViews and would
     * otherwise get the regular face; buttons get the heavy face and edit fields the bold one.
     */
    private void setupFontTypes(final View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupFontTypes(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof PPTextView) {
            if (((PPTextView) view).getFontType() != null) {
                if ("bold".equals(((PPTextView) view).getFontType())) {
                    ((PPTextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
                } else {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
                }
            } else {
                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
            }
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(context));
        }
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setNeutralButtonText(String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;
    }

    /**
     * Runs only when the dialog closes without a button click.
     */
    public void setDismissListener(Runnable dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    protected void setOkCallback(Runnable okCallback) {
        this.okCallback = okCallback;
    }

    /**
     * Links must be added before the dialog is created to appear in it.
     */
    void addLink(String title, String url) {
        externalLinks.put(title, url);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    public void setShouldStackButtons(boolean shouldStackButtons) {
        this.shouldStackButtons = shouldStackButtons;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }
}
