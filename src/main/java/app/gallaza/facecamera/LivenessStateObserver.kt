/*
 * Applies liveness outcomes to a FaceCameraSessionFragment through its members. On success it
 * marks processing, stops fotoapparat at once, stops the camera after 400 ms, clears processing
 * after 1000 ms and sets the state to idle. On an error it marks processing and passes a liveness
 * error to the view model. On a retry it shows the message, re-enables the capture button, resumes
 * the camera and sets the state to idle. Any other state only gets the optional log.
 */
package app.gallaza.facecamera

import sdk.core.impl.liveness.state.LivenessError
import sdk.core.impl.liveness.state.LivenessIdle
import sdk.core.impl.liveness.state.LivenessRetry
import sdk.core.impl.liveness.state.LivenessSuccess
import sdk.core.impl.liveness.state.LivenessUiState

import android.os.Handler
import android.util.Log

import androidx.lifecycle.Observer

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper

internal class LivenessStateObserver(private val fragment: FaceCameraSessionFragment) : Observer<LivenessUiState?> {
    override fun onChanged(state: LivenessUiState?) {
        if (state == null) return

        // Each state is logged only when the logging setting is FULL, compared by reference.
        if (fragment.gallazaMainViewModel.gallazaSettings.sdkLogging === GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {
            Log.d(
                GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                "liveness UI state: $state"
            )
        }

        if (state is LivenessSuccess) {
            fragment.setProcessing(true)

            if (fragment.fotoapparat != null) {
                fragment.fotoapparat!!.stop()
            }

            // A new Handler on the calling thread's looper is used instead of
            // fragment.delayHandler, so onDestroyView does not cancel this stop.
            Handler().postDelayed(
                LivenessStateObserver.DelayedCameraStopTask(this),
                400L
            )

            fragment.delayHandler
                .postDelayed(
                    LivenessStateObserver.DelayedStateResetTask(this),
                    1000L
                )

            // Setting idle straight away means the next success, error or retry arrives as a fresh
            // value; idle itself matches no branch.
            fragment.livenessesViewModel.livenessState().setValue(LivenessIdle(false, null, false))
        } else if (state is LivenessError) {
            // Processing stays true and the state is not reset to idle in this branch.
            fragment.setProcessing(true)

            if (fragment.activity != null) {
                fragment.gallazaMainViewModel.handleError(
                    GallazaError(
                        GallazaErrorResponse(
                            ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                            ErrorsHelper.getErrorMessageFromIdentifier(fragment.activity!!, ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER)
                        ),
                        true,
                        1200
                    )
                )
            }
        } else if (state is LivenessRetry) {
            fragment.showRetryMessage(state.message())
            if (fragment.takePictureButton != null) {
                fragment.takePictureButton!!.setEnabled(true)
            }
            fragment.setProcessing(false)
            fragment.resumeCamera()
            fragment.livenessesViewModel.livenessState().setValue(LivenessIdle(false, null, false))
        }
    }

    /**
     * Holds the observer and reaches the fragment through it only when the task runs.
     */
    private class DelayedCameraStopTask(private val observer: LivenessStateObserver) : Runnable {
        override fun run() {
            observer.fragment.stopCamera()
        }
    }

    private class DelayedStateResetTask(private val observer: LivenessStateObserver) : Runnable {
        override fun run() {
            observer.fragment.setProcessing(false)
        }
    }
}
