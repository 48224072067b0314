package com.veldavik.mobile.pplibrary.utils;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * An eligibility deal: one the parker holds (it has an identifier) or one available to join. Built
 * from a plain text it is a section header or a placeholder row of the deals list.
 */
public class PEligibility {

    private final boolean header;
    private final String title;
    private final String identifier;
    private final String defaultValue;
    private final String verificationId;
    private final String verificationDescription;
    private final String logoUrl;
    private final String signupInstruction;
    private final String partnerName;
    private Bitmap logo;

    public PEligibility(JSONObject json) {
        header = false;
        identifier = JSONUtils.optString(json, "identifier", "");
        // "1" marks the active deal, "0" an enrolled one.
        defaultValue = JSONUtils.optString(json, "default", "");
        verificationId = JSONUtils.optString(json, "verification_id", "");
        verificationDescription = JSONUtils.optString(json, "verification_description", "");
        logoUrl = JSONUtils.optString(json, "vt_logo", "");
        signupInstruction = JSONUtils.optString(json, "signup_instruction", "");
        partnerName = JSONUtils.optString(json, "partner_name", "");
        title = partnerName;
    }

    public PEligibility(String title) {
        header = true;
        this.title = title;
        identifier = "";
        defaultValue = "";
        verificationId = "";
        verificationDescription = "";
        logoUrl = "";
        signupInstruction = "";
        partnerName = "";
    }

    /**
     * Downloads the logo off the main thread and redraws the list once it is there. A failed
     * download leaves the logo null.
     */
    public void loadImage(final BaseAdapter adapter) {
        if (logoUrl.isEmpty()) {
            return;
        }
        new ImageLoadTask(bitmap -> {
            logo = bitmap;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }).execute(logoUrl);
    }

    /**
     * True for a header or placeholder row built from text.
     */
    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getVerification_id() {
        return verificationId;
    }

    public String getVerificationDescription() {
        return verificationDescription;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSignupInstruction() {
        return signupInstruction;
    }

    public String getPartnerName() {
        return partnerName;
    }

    /**
     * Null until loadImage has fetched it.
     */
    public Bitmap getLogo() {
        return logo;
    }
}
