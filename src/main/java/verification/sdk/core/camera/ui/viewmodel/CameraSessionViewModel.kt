package verification.sdk.core.camera.ui.viewmodel

import android.os.Build
import android.util.Size
import androidx.lifecycle.ViewModel
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import java.util.concurrent.ExecutorService

/**
 * A camera screen's camera set-up: whether CameraX may and does run it (else Fotoapparat), and
 * CameraX's executor and way of taking the photo.
 */
class CameraSessionViewModel : ViewModel() {
    val isCameraXSupported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    private var cameraXEnabled = false
    private var cameraExecutor: ExecutorService? = null

    fun isCameraXEnabled(): Boolean = cameraXEnabled

    fun setCameraXEnabled(enabled: Boolean) {
        cameraXEnabled = enabled
    }

    /** The Fotoapparat view is hidden while CameraX shows the preview. */
    val isCameraViewHidden: Boolean
        get() = cameraXEnabled

    fun getCameraExecutor(): ExecutorService? = cameraExecutor

    fun setCameraExecutor(executor: ExecutorService) {
        cameraExecutor = executor
    }

    fun getPhotoTakingType(): CameraXPhotoTakingType = CameraXPhotoTakingType.WITH_PICTURE

    /** The face image's size: the screen's width share that the face oval takes, at its ratio. */
    fun calculateFaceImageSize(screenWidth: Int, screenHeight: Int): Size {
        val width = minOf(screenWidth, screenHeight) * 7 / 10
        return Size(width, width * 13 / 10)
    }
}
