/*
 * Turns a captured photo upright and cuts out the part that lay under the frame drawn over the
 * camera preview. crop rotates the bitmap, asks frameBounds for the frame in preview pixels, then
 * undoes the preview's centre-crop scaling to map that frame onto photo pixels. frameBounds sizes
 * the frame from the preview width alone and centres it. When the mapped area misses the photo,
 * crop returns the whole upright photo.
 */
package app.core.cropping

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.gallaza.gallazaSdk.camerasession.ui.model.CapturedPhoto
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoBounds
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentUtils
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Cuts the face or document area out of a photo. The preview shows the upright photo scaled to
 * fill it and centred; the area is the frame drawn over the preview, mapped back onto the photo.
 */
class CroppingProcessor {

    fun crop(
        photo: CapturedPhoto,
        bitmapPhoto: BitmapPhoto,
        cameraSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        isDesignV2FlowEnabled: Boolean,
        screenRotation: Double,
        documentUtils: DocumentUtils
    ): Bitmap {
        // The camera's rotation less the screen's. For example, 90 and 90 give 0 and the bitmap is
        // kept as it is, while 90 and 0 turn it a quarter.
        val upright = rotate(bitmapPhoto.bitmap, bitmapPhoto.rotationDegrees - screenRotation.roundToInt())
        // A preview that was never laid out (a gallery pick) shows the whole photo.
        val preview = if (cameraSize.width > 0 && cameraSize.height > 0) cameraSize
        else CameraViewSize(upright.width, upright.height)
        val frame = frameBounds(preview, photoToCroppingType, isDesignV2FlowEnabled, documentUtils)

        // The larger ratio makes the photo fill the preview, so the other axis overflows and the
        // overflow is split evenly as an offset. For example, with a 1000×2000 photo and a 500×800
        // preview: scale = max(0.5, 0.4) = 0.5, offsetX = 0 and offsetY = (2000 − 1600)/2 = 200. A
        // face frame of (75,173,425,628) then maps to (150,546,850,1456).
        val scale = max(preview.width.toFloat() / upright.width, preview.height.toFloat() / upright.height)
        val offsetX = (upright.width - preview.width / scale) / 2
        val offsetY = (upright.height - preview.height / scale) / 2
        val area = Rect(
            (offsetX + frame.left / scale).roundToInt(),
            (offsetY + frame.top / scale).roundToInt(),
            (offsetX + frame.right / scale).roundToInt(),
            (offsetY + frame.bottom / scale).roundToInt()
        )
        // intersect clips the area to the photo and returns false when the two do not overlap. In
        // that case, or when the clipped area has no size, the upright photo is returned
        // uncropped, because createBitmap needs a positive width and height.
        if (!area.intersect(0, 0, upright.width, upright.height) || area.isEmpty) {
            return upright
        }
        return Bitmap.createBitmap(upright, area.left, area.top, area.width(), area.height())
    }

    /**
     * The frame over the preview: a face oval, or the step's document frame, centred.
     */
    fun frameBounds(
        cameraSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        isDesignV2FlowEnabled: Boolean,
        documentUtils: DocumentUtils
    ): PhotoBounds {
        val width: Float
        val height: Float
        if (photoToCroppingType == PhotoToCroppingType.FACE) {
            // A face frame scales from the width only: 0.7 of the preview width (0.8 in the V2
            // design), and 1.3 times as tall. For example, a preview 500 wide gives a 350 × 455
            // frame.
            width = cameraSize.width * if (isDesignV2FlowEnabled) FACE_WIDTH_PART_V2 else FACE_WIDTH_PART
            height = width * FACE_RATIO
        } else {
            width = cameraSize.width * documentUtils.frameWidthPart
            // A document frame takes the step's share of the width. A frameRatio of 0 or less
            // falls back to the ID card's height-to-width ratio.
            height = width * if (documentUtils.frameRatio > 0) documentUtils.frameRatio else ID_CARD_RATIO
        }
        val left = ((cameraSize.width - width) / 2).roundToInt()
        val top = ((cameraSize.height - height) / 2).roundToInt()
        // Right and bottom add the rounded size to the rounded corner, so the bounds keep exactly
        // the rounded width and height.
        return PhotoBounds(left, top, left + width.roundToInt(), top + height.roundToInt())
    }

    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360, negative ones included, skip the copy and return the same bitmap.
        // Other angles produce a new, filtered bitmap sized to fit the turned image.
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private companion object {
        const val FACE_WIDTH_PART = 0.7f
        const val FACE_WIDTH_PART_V2 = 0.8f
        const val FACE_RATIO = 1.3f
        const val ID_CARD_RATIO = 0.63f
    }
}
