/*
 * Stand-in for Fotoapparat's camera configuration: the selectors choose among what the camera's
 * parameters support, and the frame processor receives the preview frames.
 */
package io.fotoapparat.configuration

import android.hardware.Camera
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.Selector

class CameraConfiguration private constructor(
    val frameProcessor: FrameProcessor?,
    private val previewFpsRange: Selector<IntArray>?,
    private val sensorSensitivity: Selector<Int>?,
    private val antiBandingMode: Selector<String>?,
    private val focusMode: Selector<String>?
) {
    /**
     * Unset selectors leave the camera's parameters unchanged here, whereas Fotoapparat's
     * configuration defaults focus mode, preview frame rate and antibanding to its own selectors.
     */
    internal fun applyTo(camera: Camera) {
        val parameters = camera.parameters
        previewFpsRange?.invoke(parameters.supportedPreviewFpsRange.orEmpty())
            ?.let { parameters.setPreviewFpsRange(it[0], it[1]) }
        sensorSensitivity?.invoke(isoValues(parameters))?.let { parameters.set("iso", it) }
        antiBandingMode?.invoke(parameters.supportedAntibanding.orEmpty())?.let { parameters.antibanding = it }
        focusMode?.invoke(parameters.supportedFocusModes.orEmpty())?.let { parameters.focusMode = it }
        camera.parameters = parameters
    }

    private fun isoValues(parameters: Camera.Parameters): List<Int> =
        parameters.get("iso-values")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()

    class Builder internal constructor() {
        private var frameProcessor: FrameProcessor? = null
        private var previewFpsRange: Selector<IntArray>? = null
        private var sensorSensitivity: Selector<Int>? = null
        private var antiBandingMode: Selector<String>? = null
        private var focusMode: Selector<String>? = null

        fun previewFpsRange(selector: Selector<IntArray>) = apply { previewFpsRange = selector }
        fun sensorSensitivity(selector: Selector<Int>) = apply { sensorSensitivity = selector }
        fun frameProcessor(processor: FrameProcessor) = apply { frameProcessor = processor }
        fun antiBandingMode(selector: Selector<String>) = apply { antiBandingMode = selector }
        fun focusMode(selector: Selector<String>) = apply { focusMode = selector }

        fun build() = CameraConfiguration(frameProcessor, previewFpsRange, sensorSensitivity, antiBandingMode, focusMode)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
