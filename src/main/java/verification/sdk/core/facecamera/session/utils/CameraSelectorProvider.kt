package verification.sdk.core.facecamera.session.utils

import androidx.camera.core.CameraSelector

/**
 * The camera the face screens use: the front one.
 */
object CameraSelectorProvider {
    fun getCameraSelector(): CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
}
