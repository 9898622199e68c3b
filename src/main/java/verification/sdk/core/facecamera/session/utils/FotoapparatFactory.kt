package verification.sdk.core.facecamera.session.utils

import android.app.Activity
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView

/**
 * Builds the face screens' Fotoapparat: its preview in the camera view, its frames to the
 * processor, its errors to the handler.
 */
object FotoapparatFactory {
    fun createBuilder(
        activity: Activity,
        cameraView: CameraView,
        frameProcessor: FrameProcessor,
        cameraErrorCallback: (CameraException) -> Unit
    ): Fotoapparat.Builder = Fotoapparat.with(activity)
        .into(cameraView)
        .cameraConfiguration(CameraConfiguration.builder().frameProcessor(frameProcessor).build())
        .cameraErrorCallback(cameraErrorCallback)
}
