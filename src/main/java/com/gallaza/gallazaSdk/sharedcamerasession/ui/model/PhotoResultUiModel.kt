package com.gallaza.gallazaSdk.sharedcamerasession.ui.model

import android.graphics.Bitmap
import com.gallaza.gallazaSdk.camerasession.ui.model.CapturedPhoto
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoBounds

/**
 * A cropped photo as the photo result screens show it.
 */
data class PhotoResultUiModel(
    val photoBitmap: Bitmap,
    val stepText: String?,
    val photo: CapturedPhoto,
    val photoBounds: PhotoBounds,
    val multiDocumentScanningEnabled: Boolean
)
