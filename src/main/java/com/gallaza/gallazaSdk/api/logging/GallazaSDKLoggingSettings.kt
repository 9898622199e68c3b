package com.gallaza.gallazaSdk.api.logging

/**
 * How much the SDK logs, as the host app sets it.
 */
object GallazaSDKLoggingSettings {

    enum class GallazaSDKLoggingEnum {
        NONE,
        BASIC,
        FULL
    }

    object GallazaSDKLoggingConstants {
        const val gallazaLivenessFeatureLogging = "GallazaLiveness"
    }
}
