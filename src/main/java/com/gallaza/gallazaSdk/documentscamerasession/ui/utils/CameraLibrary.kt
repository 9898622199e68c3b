package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType

/**
 * The camera library a photo was taken with.
 */
sealed class CameraLibrary

class CameraXLibrary(val photoTakingType: CameraXPhotoTakingType) : CameraLibrary()

object FotoapparatLibrary : CameraLibrary()
