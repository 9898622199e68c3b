package verification.sdk.core.facecamera.session.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

/**
 * CameraX's analyser for the face screens: asked for a face image, it hands on the next analysed
 * frame as a JPEG with its rotation.
 */
class FaceImageAnalyser(private val context: Context?) : ImageAnalysis.Analyzer {

    interface OnFaceImageListener {
        fun onFaceImage(bitmap: ByteArray, rotation: Int)
    }

    @Volatile
    private var request: OnFaceImageListener? = null

    fun takeFaceImage(listener: OnFaceImageListener) {
        request = listener
    }

    override fun analyze(image: ImageProxy) {
        val listener = request
        if (listener != null) {
            request = null
            val bitmap: Bitmap = image.toBitmap()
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            listener.onFaceImage(jpeg, image.imageInfo.rotationDegrees)
        }
        image.close()
    }
}
