/*
 * Holds a cropped photo together with its step text and bounds, and maps the step text to the
 * title and description string resources the result screens show.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.ui.model

import android.graphics.Bitmap
import com.gallaza.gallazaSdk.camerasession.ui.model.CapturedPhoto
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoBounds
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R

/**
 * A cropped photo as the photo result screens show it.
 */
data class PhotoResultUiModel(
    val photoBitmap: Bitmap,
    val stepText: String?,
    val photo: CapturedPhoto,
    val photoBounds: PhotoBounds,
    val multiDocumentScanningEnabled: Boolean
) {
    /** The result screen's title for the photo's step. */
    val title: Int
        get() = when (stepText) {
            // Matches on the step enum's name, so a stepText of "BACK" gives the back title, while
            // null or any other text falls to the front title.
            Step.FACE.name -> R.string.gallaza_photo_result_title_face
            Step.BACK.name -> R.string.gallaza_photo_result_title_back
            else -> R.string.gallaza_photo_result_title_front
        }

    /**
     * Only a face step gets the face description; null and every other step get the document one.
     */
    val description: Int
        get() = if (stepText == Step.FACE.name) R.string.gallaza_photo_result_description_face
        else R.string.gallaza_photo_result_description_document
}
