package com.gallaza.gallazaSdk.logging.utils;

/**
 * The kinds of session log entries, each with the tag it is logged under.
 */
public enum GallazaLoggingTypeEnum {
    CAMERALOG("cameraLog"),
    CAMERASESSION("cameraSession");

    private final String tag;

    GallazaLoggingTypeEnum(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
