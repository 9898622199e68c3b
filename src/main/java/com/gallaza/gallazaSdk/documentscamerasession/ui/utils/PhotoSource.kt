package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

/**
 * Where a photo came from: the camera or the gallery.
 */
enum class PhotoSource {
    CAMERA,
    GALLERY
}
