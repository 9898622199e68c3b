package verification.sdk.core.utils.image.orientation

import androidx.exifinterface.media.ExifInterface

/**
 * Turns an EXIF orientation into the clockwise rotation, in degrees, that makes the image upright.
 */
object ExifRotationHelper {
    fun getRotationDegrees(orientation: Int): Int = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
        ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
        ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
        else -> 0
    }
}
