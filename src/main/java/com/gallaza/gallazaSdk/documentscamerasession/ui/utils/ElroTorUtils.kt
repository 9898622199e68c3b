package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

/**
 * Shared values of the camera screens.
 */
object ElroTorUtils {
    /** Where a photo handed in from outside the camera comes from. */
    val DEFAULT_SOURCE = PhotoSource.GALLERY
}
