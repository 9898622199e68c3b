package com.gallaza.gallazaSdk.CoreSdkInitialization;

/**
 * Holds the settings the host app gives before it starts the SDK's activity.
 */
public final class GallazaController {

    private static final GallazaController INSTANCE = new GallazaController();

    private GallazaSettings settings;

    private GallazaController() {
    }

    public static GallazaController getInstance() {
        return INSTANCE;
    }

    public GallazaSettings getSettings() {
        return settings;
    }

    public void setSettings(GallazaSettings settings) {
        this.settings = settings;
    }
}
