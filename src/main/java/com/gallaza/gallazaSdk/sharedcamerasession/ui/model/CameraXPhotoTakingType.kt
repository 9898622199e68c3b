package com.gallaza.gallazaSdk.sharedcamerasession.ui.model

/**
 * How CameraX takes the photo: a saved picture, or a frame of the analysis stream.
 */
enum class CameraXPhotoTakingType {
    WITH_PICTURE,
    WITH_FRAME
}
