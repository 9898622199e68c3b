package app.review.status.viewmodel

import androidx.lifecycle.ViewModel
import app.review.config.ResultsConfig
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.IdCheckEvent
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.ZoomIdCheckInitializationParentVC
import com.gallaza.idenfysdk.core.di.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * The ID check: while it asks the backend for the identification's documents its screen shows the
 * loading dialog; the first document is then captured.
 */
class IdCheckViewModel(
    private val idCheckRepository: IdCheckRepository,
    private val identificationRepository: IdentificationRepository,
    private val sessionRepository: SessionRepository,
    private val resultsConfig: ResultsConfig,
    private val settingsRepository: SettingsRepository,
    private val resultsRepository: ResultsRepository,
    private val schedulerProvider: SchedulerProvider
) : ViewModel() {
    private var check: Disposable? = null

    /** Back leaves only an ID check opened from the documents selection. */
    fun canNavigateBack(): Boolean =
        idCheckRepository.initializationParent == ZoomIdCheckInitializationParentVC.DocumentsSelection

    fun startIdCheck() {
        idCheckRepository.post(IdCheckEvent.ShowLoading)
        check = Single.fromCallable { identificationRepository.documentTypes() }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ types ->
                idCheckRepository.post(IdCheckEvent.HideLoading)
                types.firstOrNull()?.let(resultsRepository::documentSelected)
            }, { idCheckRepository.post(IdCheckEvent.HideLoading) })
    }

    override fun onCleared() {
        check?.dispose()
    }
}
