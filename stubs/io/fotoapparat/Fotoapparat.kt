/*
 * Stand-in for the Fotoapparat camera library (not served by the registries): it stands for the
 * camera device. While started it opens android.hardware.Camera, applies the configuration and
 * hands each preview frame to the frame processor.
 */
package io.fotoapparat

import android.content.Context
import android.hardware.Camera
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView

class Fotoapparat private constructor(
    private val cameraView: CameraView,
    private val configuration: CameraConfiguration,
    private val cameraErrorCallback: (CameraException) -> Unit
) {
    private var camera: Camera? = null

    /**
     * Opens and configures the camera synchronously on the calling thread, whereas Fotoapparat
     * runs camera work on its own background thread.
     */
    fun start() {
        if (camera != null) return
        try {
            val opened = Camera.open()
            configuration.applyTo(opened)
            val size = opened.parameters.previewSize
            opened.setPreviewCallback { data, _ ->
                configuration.frameProcessor?.process(
                    Frame(size?.width ?: 0, size?.height ?: 0, data, cameraView.rotation.toInt())
                )
            }
            opened.startPreview()
            camera = opened
        } catch (e: RuntimeException) {
            cameraErrorCallback(CameraException("Failed to open camera", e))
        }
    }

    fun stop() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    class Builder internal constructor(private val context: Context) {
        private var view: CameraView? = null
        private var configuration = CameraConfiguration.builder().build()
        private var errorCallback: (CameraException) -> Unit = {}

        fun into(view: CameraView) = apply { this.view = view }

        fun cameraConfiguration(configuration: CameraConfiguration) = apply { this.configuration = configuration }

        fun cameraErrorCallback(callback: (CameraException) -> Unit) = apply { errorCallback = callback }

        /**
         * Without into() this stub builds with a new CameraView, whereas Fotoapparat's builder
         * throws when no view is given.
         */
        fun build(): Fotoapparat =
            Fotoapparat(view ?: CameraView(context), configuration, errorCallback)
    }

    companion object {
        fun with(context: Context) = Builder(context)
    }
}
