package app.review.status.viewmodel

import androidx.lifecycle.MutableLiveData
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.IdCheckEvent
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.ZoomIdCheckInitializationParentVC
import com.gallaza.idenfysdk.core.extensions.livedataextensions.Event
import com.gallaza.idenfysdk.core.networking.IdentificationBackend

/** Ends the SDK: the activity's exit observer finishes it. */
class ExitRepository(private val exitEvents: MutableLiveData<Event<Boolean>>) {
    fun exit() {
        exitEvents.value = Event(true)
    }
}

/** The ID check's events and the screen it was opened from. */
class IdCheckRepository(private val events: MutableLiveData<Event<IdCheckEvent>>) {
    internal var initializationParent = ZoomIdCheckInitializationParentVC.DocumentsSelection

    fun post(event: IdCheckEvent) {
        events.value = Event(event)
    }
}

/** The identification of the session's token, as the backend holds it. */
class IdentificationRepository(private val sessionRepository: SessionRepository) {
    fun documentTypes(): List<String> = IdentificationBackend.documentTypes(sessionRepository.token())
}

/** The host's session: its token. */
class SessionRepository(private val settingsRepository: SettingsRepository) {
    fun token(): String = settingsRepository.settings().token
}

/** The host's settings. */
class SettingsRepository(private val settings: () -> GallazaSettings) {
    fun settings(): GallazaSettings = settings.invoke()
}

/** Where the identification's results go: the documents to capture once the ID check passed. */
class ResultsRepository(private val onDocumentSelected: (String) -> Unit) {
    fun documentSelected(type: String) = onDocumentSelected(type)
}
