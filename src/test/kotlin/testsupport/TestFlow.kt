/*
 * Sets up Robolectric tests of the SDK's main screen by registering an identification under one
 * fixed token in the in-memory backend, installing SDK settings for that token, setting the camera
 * permission, then starting GallazaMainActivity and running the main looper. Call register and
 * settings before start, so the token in the controller's settings has a backend entry, since
 * IdentificationBackend throws for an unknown token. The looper helpers run posted main-thread
 * work, and idleUntil also waits for background work that resumes on the main thread.
 */
package testsupport

import android.Manifest
import android.app.Application
import android.os.Looper
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.IdentificationBackend
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfoDTO
import com.gallazaSdk.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** What a host app and the backend hold for one identification, and the started SDK screen. */
object TestFlow {
    const val TOKEN = "test-token"

    /**
     * Only these four flags vary. Every other field is fixed: no country or blacklist, zero
     * document scanning, and both review results shown.
     */
    fun partnerInfo(
        canUpload: Boolean = false,
        zoomLiveliness: Boolean = false,
        showInstruction: Boolean = false,
        useZoomIdCheck: Boolean = false
    ) = PartnerInfoDTO(
        canUpload = canUpload, country = null, countriesBlacklist = null, zoomLiveliness = zoomLiveliness,
        useZoomIdCheck = useZoomIdCheck, smartEnginesMobile = false, percentOfDocScanning = 0, residencePermitAndIdCard = null,
        recordIdentification = false, isShowDocumentSelection = false, personalisation = null,
        reviewSuccessful = true, reviewFailed = true, showInstruction = showInstruction
    )

    fun register(
        steps: List<Step> = listOf(Step.FRONT, Step.BACK, Step.FACE),
        document: String = "ID_CARD",
        partnerInfo: PartnerInfoDTO = partnerInfo(),
        manualReview: Boolean = false
    ) {
        // Maps a single document type to its steps. The backend keys by token, so a later call
        // replaces the identification for TOKEN.
        IdentificationBackend.register(TOKEN, IdentificationBackend.Identification(partnerInfo, mapOf(document to steps), manualReview))
    }

    fun settings(designV2: Boolean, configure: GallazaSettings.() -> Unit = {}) {
        // Replaces the controller's settings with new ones for TOKEN, and configure runs after
        // designV2 is set, so it can override it.
        GallazaController.getInstance().settings = GallazaSettings(TOKEN).apply {
            isDesignV2FlowEnabled = designV2
            configure()
        }
    }

    fun grantCamera(granted: Boolean = true) {
        val app = RuntimeEnvironment.getApplication() as Application
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    }

    /**
     * setup takes the activity through create, start and resume, and idle then runs whatever that
     * posted to the main looper.
     */
    fun start(): ActivityController<GallazaMainActivity> =
        Robolectric.buildActivity(GallazaMainActivity::class.java).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the main looper's clock by millis and runs every task due in that span, such as
     * delayed timers.
     */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Gives the fragment now in the container, or null when none is attached.
     */
    fun screen(activity: GallazaMainActivity) = activity.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container)

    /** Waits for work the view model runs off the main thread, which then resumes on it. */
    fun idleUntil(condition: () -> Boolean) {
        // After 15 seconds it returns without failing, so the caller must check the condition
        // again itself.
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Sleeping lets background threads progress, and idle then runs the results they
            // posted to the main thread.
            Thread.sleep(10)
            idle()
        }
    }
}
