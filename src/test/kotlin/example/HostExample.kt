package example

import android.Manifest
import android.app.Application
import android.os.Looper
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.IdentificationBackend
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfoDTO
import com.gallazaSdk.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host app's part, with Robolectric as the host: it gives its settings and starts the SDK, then
 * prints what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun startSdk() {
        // The backend's side: an identification that captures an ID card's two sides and a face.
        val partnerInfo = PartnerInfoDTO(
            canUpload = true, country = "LT", countriesBlacklist = null, zoomLiveliness = false,
            useZoomIdCheck = false, smartEnginesMobile = false, percentOfDocScanning = 0,
            residencePermitAndIdCard = null, recordIdentification = false, isShowDocumentSelection = false,
            personalisation = null, reviewSuccessful = true, reviewFailed = true, showInstruction = true
        )
        IdentificationBackend.register(
            "host-token",
            IdentificationBackend.Identification(partnerInfo, mapOf("ID_CARD" to listOf(Step.FRONT, Step.BACK, Step.FACE)))
        )
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.CAMERA)

        // The host's part: its settings, then the SDK's activity.
        GallazaController.getInstance().settings = GallazaSettings("host-token").apply {
            isDesignV2FlowEnabled = System.getProperty("designV2", "true").toBoolean()
        }
        val activity = Robolectric.buildActivity(GallazaMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container)
        println("activity: ${activity.javaClass.simpleName}")
        println("title: ${activity.findViewById<TextView>(R.id.toolbar_title).text}")
        println("screen: ${screen?.javaClass?.simpleName}")
        for (id in listOf(R.id.gallaza_textview_camera_session_instructions_information_title, R.id.document_overlay_title)) {
            screen?.view?.findViewById<TextView>(id)?.let { println("screen title: ${it.text}") }
        }
    }
}
