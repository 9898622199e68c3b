package verification.sdk.core.facecamera.session.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import java.io.ByteArrayOutputStream

/**
 * Receives the camera's preview frames; asked for an image, it turns the next frame into an upright
 * JPEG and hands it to the listener on the activity's main thread.
 */
class ActivityFrameProcessor(private val activity: Activity?) : FrameProcessor {

    interface OnFaceImageReadyListener {
        fun onFaceImageReady(bitmap: ByteArray, sizeInMb: Int, originFilePath: String?)
    }

    @Volatile
    private var request: OnFaceImageReadyListener? = null

    fun requestFaceImage(listener: OnFaceImageReadyListener) {
        request = listener
    }

    override fun process(frame: Frame) {
        val listener = request ?: return
        request = null
        var bitmap = nv21ToBitmap(frame.image, frame.width, frame.height)
        if (frame.rotation % 360 != 0) {
            val matrix = Matrix().apply { postRotate(frame.rotation.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        activity?.runOnUiThread { listener.onFaceImageReady(jpeg, jpeg.size / (1024 * 1024), null) }
    }

    companion object {
        /** Scales a bitmap down to fit the given size, keeping its aspect ratio. */
        fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            if (scale >= 1f) return bitmap
            return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }

        /** An NV21 preview image (the luminance plane, then interleaved V and U at half size) as RGB. */
        private fun nv21ToBitmap(data: ByteArray, width: Int, height: Int): Bitmap {
            val pixels = IntArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val y = (data[row * width + col].toInt() and 0xff) - 16
                    val uv = width * height + (row / 2) * width + (col and 1.inv())
                    val v = (data.getOrElse(uv) { 128.toByte() }.toInt() and 0xff) - 128
                    val u = (data.getOrElse(uv + 1) { 128.toByte() }.toInt() and 0xff) - 128
                    val luma = 1.164f * maxOf(y, 0)
                    pixels[row * width + col] = Color.rgb(
                        (luma + 1.596f * v).toInt().coerceIn(0, 255),
                        (luma - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255),
                        (luma + 2.018f * u).toInt().coerceIn(0, 255)
                    )
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
