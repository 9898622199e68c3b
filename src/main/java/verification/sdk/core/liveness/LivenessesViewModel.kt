package verification.sdk.core.liveness

import android.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfyliveness.LivenessService
import com.gallaza.idenfyliveness.Result
import com.gallazaSdk.R
import io.fotoapparat.result.BitmapPhoto
import sdk.core.impl.liveness.state.LivenessError
import sdk.core.impl.liveness.state.LivenessIdle
import sdk.core.impl.liveness.state.LivenessRetry
import sdk.core.impl.liveness.state.LivenessSuccess
import sdk.core.impl.liveness.state.LivenessUiState

/**
 * Runs the liveness module on a face photo: first whether the photo shows a live face at all, then
 * the liveness session whose outcome the face camera screen shows.
 */
class LivenessesViewModel : ViewModel() {
    private val livenessResult = MutableLiveData<Result<Pair<Boolean, LivenessService.Answer>>?>()
    private val livenessState = MutableLiveData<LivenessUiState>(LivenessIdle(false, null, false))

    fun getLivenessResult(): LiveData<Result<Pair<Boolean, LivenessService.Answer>>?> = livenessResult

    fun livenessState(): MutableLiveData<LivenessUiState> = livenessState

    /** The photo's first check: a photo with no live face fails at once. */
    fun checkLiveness(photo: BitmapPhoto) {
        val answer = LivenessService.check(photo.bitmap)
        livenessResult.value = Result.Success(Pair(answer != LivenessService.Answer.NOT_LIVE, answer))
    }

    /**
     * The user takes another photo after a refusal: the refused result is closed (a Result.Error,
     * which the face screens' liveness observers pass over) and the face camera runs again.
     */
    fun retry(message: String) {
        livenessResult.value = Result.Error(message)
        livenessState.value = LivenessRetry(message)
    }

    /** The liveness session on the checked photo; a live face goes on to cropping. */
    fun startLiveness(activity: GallazaMainActivity) {
        val mainViewModel = activity.gallazaMainViewModel
        val photo = mainViewModel.livenessPhoto.value
        livenessResult.value = null
        livenessState.value = when (photo?.let { LivenessService.check(it.bitmap) }) {
            LivenessService.Answer.LIVE -> {
                mainViewModel.addPhotoForCropping(photo, mainViewModel.cameraPreviewSize, PhotoToCroppingType.FACE, true)
                LivenessSuccess
            }
            LivenessService.Answer.RETRY -> LivenessRetry(activity.getString(R.string.gallaza_liveness_retry_more_light))
            else -> LivenessError
        }
    }
}
