package app.review.status.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.review.state.ReviewState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.ManualReviewingState
import com.gallaza.idenfysdk.core.di.SchedulerProvider
import com.gallaza.idenfysdk.core.networking.IdentificationBackend
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The identification a manual review waits for, and how long the SDK waits, in seconds.
 */
class ManualReviewData(val token: String, val waitingSeconds: Long)

/**
 * Waits for the manual review: each second the remaining time ticks and the backend is asked for
 * the reviewer's decision; the waiting ends with the decision, when the time is up, or when the
 * user terminates it.
 */
class ReviewWaitingViewModel(
    private val manualReviewData: ManualReviewData,
    schedulerProvider: SchedulerProvider
) : ViewModel() {
    private val state = MutableLiveData<ManualReviewingState>(ManualReviewingState.Waiting)
    private val timer: Disposable = Observable.interval(1, TimeUnit.SECONDS, schedulerProvider.ui())
        .take(manualReviewData.waitingSeconds)
        .observeOn(schedulerProvider.io())
        .map { tick -> Pair(manualReviewData.waitingSeconds - tick - 1, IdentificationBackend.reviewStatus(manualReviewData.token)) }
        .observeOn(schedulerProvider.ui())
        .subscribe({ (remaining, status) -> onTick(remaining, status) }, {}, { finish() })

    fun reviewingState(): LiveData<ManualReviewingState> = state

    private fun onTick(remaining: Long, status: String?) {
        if (status != null) {
            timer.dispose()
            state.value = ManualReviewingState.StatusReceived(ReviewState(status))
        } else {
            state.value = ManualReviewingState.TimerTick("%d:%02d".format(remaining / 60, remaining % 60))
        }
    }

    private fun finish() {
        state.value = ManualReviewingState.Finished
    }

    /** The user stops waiting. */
    fun terminate() {
        timer.dispose()
        finish()
    }

    override fun onCleared() {
        timer.dispose()
    }
}
