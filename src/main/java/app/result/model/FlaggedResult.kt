package app.result.model

import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel

/**
 * A photo result with its flag.
 */
data class FlaggedResult(val flag: Boolean, val result: PhotoResultUiModel)
