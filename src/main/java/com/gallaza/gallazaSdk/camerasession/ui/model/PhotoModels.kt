package com.gallaza.gallazaSdk.camerasession.ui.model

import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource

/**
 * A photo taken for one step, and where it came from.
 */
data class CapturedPhoto(val step: String, val source: PhotoSource)

/**
 * Where the cropped photo stands on the preview, in pixels.
 */
data class PhotoBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * The area a photo is cropped to.
 */
enum class PhotoToCroppingType {
    FACE,
    DOCUMENT
}

/**
 * The take-photo button's state: enabled while the camera runs and no photo is being taken.
 */
data class ButtonState(val isEnabled: Boolean)
