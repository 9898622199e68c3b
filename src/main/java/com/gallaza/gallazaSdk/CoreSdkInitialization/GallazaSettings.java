/*
 * Holds the host app's choices for one identification: the token, whether the V2 design and the
 * action bar are on, custom fonts, and the logging level. Only the token is fixed at construction;
 * everything else starts at a default and can be changed through setters. The font getters return
 * the custom typeface when one is set, or the given enum's platform typeface otherwise.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.graphics.Typeface;

import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings;

/**
 * The host app's settings for one identification: its token, the design and the look.
 */
public class GallazaSettings {

    /**
     * Set once in the constructor; each identification needs its own settings object.
     */
    private final String token;
    private boolean designV2FlowEnabled;
    /**
     * The action bar is on, V2 design off, and fonts unset until the host changes them.
     */
    private boolean actionBarEnabled = true;
    private Typeface customRegularFont;
    private Typeface customBoldTypeFace;
    /**
     * BASIC logging applies unless the host picks another level.
     */
    private GallazaSDKLoggingSettings.GallazaSDKLoggingEnum sdkLogging =
            GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.BASIC;
    /**
     * Created together with the settings and never replaced, so every caller gets the same
     * instance.
     */
    private final GallazaIdentificationResultsSettings gallazaIdentificationResultsSettings =
            new GallazaIdentificationResultsSettings();

    public GallazaSettings(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isDesignV2FlowEnabled() {
        return designV2FlowEnabled;
    }

    public void setDesignV2FlowEnabled(boolean designV2FlowEnabled) {
        this.designV2FlowEnabled = designV2FlowEnabled;
    }

    public boolean getActionBarEnabled() {
        return actionBarEnabled;
    }

    public void setActionBarEnabled(boolean actionBarEnabled) {
        this.actionBarEnabled = actionBarEnabled;
    }

    public Typeface getCustomRegularFont() {
        return customRegularFont;
    }

    public void setCustomRegularFont(Typeface customRegularFont) {
        this.customRegularFont = customRegularFont;
    }

    public Typeface getCustomBoldTypeFace() {
        return customBoldTypeFace;
    }

    public void setCustomBoldTypeFace(Typeface customBoldTypeFace) {
        this.customBoldTypeFace = customBoldTypeFace;
    }

    /** The custom bold font, else the given default. */
    public Typeface getGallazaBold(FontEnum fallback) {
        // A custom bold font set by the host always wins; the enum's typeface is used only when
        // none is set.
        return customBoldTypeFace != null ? customBoldTypeFace : fallback.getTypeface();
    }

    /** The custom regular font, else the given default. */
    public Typeface getGallazaFont(FontEnum fallback) {
        return customRegularFont != null ? customRegularFont : fallback.getTypeface();
    }

    public GallazaSDKLoggingSettings.GallazaSDKLoggingEnum getSdkLogging() {
        return sdkLogging;
    }

    public void setSdkLogging(GallazaSDKLoggingSettings.GallazaSDKLoggingEnum sdkLogging) {
        this.sdkLogging = sdkLogging;
    }

    public GallazaIdentificationResultsSettings getGallazaIdentificationResultsSettings() {
        return gallazaIdentificationResultsSettings;
    }

    /** Which results screens the SDK shows at the end of an identification. */
    public static class GallazaIdentificationResultsSettings {
    }
}
