/*
 * Drives the document camera screen through the whole activity under Robolectric, for both the
 * designV2 fragment and the old-design fragment. Each test registers steps, partner info and
 * design through TestFlow, starts the activity, and waits past the camera's delayed start. A
 * helper then looks up the fragment in the container, and another records every value of the
 * document photo LiveData. The tests check texts and visibilities, the gallery-pick and
 * camera-frame paths into a photo result, whether the camera is open across pause and resume, and
 * the back button.
 */
package app.elrotor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import app.core.resource.Resource
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.TestFlow
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DocumentCameraScreensTest {

    @Before
    fun setUp() {
        // Runs before each test and before any activity starts, since every test below opens a
        // camera screen.
        TestFlow.grantCamera()
    }

    /**
     * The defaults give an ID card front step with no upload and no partner instruction, so each
     * test overrides only the setting it checks. The FACE step registered after FRONT means the
     * front step is not the last one.
     */
    private fun open(designV2: Boolean, canUpload: Boolean = false, document: String = "ID_CARD", showInstruction: Boolean = false): GallazaMainActivity {
        TestFlow.register(listOf(Step.FRONT, Step.FACE), document, TestFlow.partnerInfo(canUpload = canUpload, showInstruction = showInstruction))
        TestFlow.settings(designV2)
        val activity = TestFlow.start().get()
        // the camera starts 100 ms after the screen resumes
        ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS)
        // The looper has been run 150 ms, past the camera's delayed start, so callers can read the
        // camera and the views at once.
        return activity
    }

    /**
     * The cast fails the test at once if the container holds another kind of fragment or none at
     * all.
     */
    private fun screen(activity: GallazaMainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container) as BaseCameraSessionFragment

    /**
     * Call this before the action whose result is awaited. observeForever needs no lifecycle
     * owner, and the observer stays attached for the rest of the test.
     */
    private fun results(activity: GallazaMainActivity) = mutableListOf<Resource<PhotoResultUiModel>>().also { list ->
        activity.gallazaMainViewModel.documentPhotoLiveData.observeForever { list.add(it) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun designV2ShowsStepTitleAndInformation() {
        val activity = open(designV2 = true)
        val view = screen(activity).requireView()

        // With designV2 the screen is an ElroTorFragment, and the front step's title and
        // description are shown in the information texts.
        assertTrue(screen(activity) is ElroTorFragment)
        assertEquals("Front side of your document", text(view, R.id.gallaza_textview_camera_session_instructions_information_title))
        assertEquals(
            "Fit the document in the frame and take a photo.",
            text(view, R.id.gallaza_textview_camera_session_instructions_information_description)
        )
    }

    @Test
    fun uploadShownOnlyWhenPartnerAllowsIt() {
        // Each open registers its own partner info and starts a fresh activity, so both cases can
        // run in one test.
        val hidden = screen(open(designV2 = true, canUpload = false)).requireView()
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.gallaza_imageview_camera_preview_session_upload_photo).visibility)

        val shown = screen(open(designV2 = true, canUpload = true)).requireView()
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.gallaza_imageview_camera_preview_session_upload_photo).visibility)
    }

    @Test
    fun oldDesignShowsOverlayTitleAndColouredInstruction() {
        val activity = open(designV2 = false)
        val view = screen(activity).requireView()

        // The old design uses ElroTorSessionFragment, with a short overlay title and a back image.
        assertTrue(screen(activity) is ElroTorSessionFragment)
        assertEquals("Front side", text(view, R.id.document_overlay_title))
        val information = view.findViewById<TextView>(R.id.camera_session_information_text_view).text as Spanned
        assertEquals("Fit your ID card in the frame.", information.toString())
        // The span lookup covers only the first character of "ID card". single() requires exactly
        // one colour span there, and it must be white.
        val name = information.getSpans(information.indexOf("ID card"), information.indexOf("ID card") + 1, ForegroundColorSpan::class.java)
        assertEquals(Color.WHITE, name.single().foregroundColor)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.backImage).visibility)
    }

    @Test
    fun passportSwitchesOldDesignToInstructionMode() {
        // A passport switches the old design to instruction mode even without the partner's
        // showInstruction flag.
        val activity = open(designV2 = false, document = "PASSPORT")
        val view = screen(activity).requireView()

        assertEquals("Passport photo page", text(view, R.id.document_overlay_title))
        val instruction = view.findViewById<TextView>(R.id.camera_session_information_text_view_with_instructions)
        assertEquals(View.VISIBLE, instruction.visibility)
        assertEquals("Fit your passport in the frame.", instruction.text.toString())
        // In instruction mode the text takes the instruction colour resource, while the plain
        // information view and the back image are hidden.
        assertEquals(activity.getColor(R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor), instruction.currentTextColor)
        assertEquals(View.GONE, view.findViewById<View>(R.id.camera_session_information_text_view).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.backImage).visibility)
    }

    @Test
    fun oldDesignShowsThePartnersInstructionForAnIdCard() {
        // With showInstruction an ID card gets the same instruction view that a passport gets,
        // while the plain information view is hidden.
        val view = screen(open(designV2 = false, showInstruction = true)).requireView()

        val instruction = view.findViewById<TextView>(R.id.camera_session_information_text_view_with_instructions)
        assertEquals(View.VISIBLE, instruction.visibility)
        assertEquals("Fit your ID card in the frame.", instruction.text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.camera_session_information_text_view).visibility)
    }

    @Test
    fun galleryPickIsCroppedIntoThePhotoResult() {
        val activity = open(designV2 = true, canUpload = true)
        val results = results(activity)
        val picked = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val uri = Uri.parse("content://media/external/images/media/7")
        // The bitmap is encoded losslessly and registered as the stream the content resolver
        // returns for the uri.
        val jpeg = ByteArrayOutputStream().also { picked.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))

        screen(activity).requireView().findViewById<View>(R.id.gallaza_imageview_camera_preview_session_upload_photo).performClick()
        // Robolectric records the pick intent instead of opening a gallery. The test checks the
        // action, the images collection and the request code, then feeds the uri back as an OK
        // result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
        assertEquals(103, pick.requestCode)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Waits until the cropped photo reaches the document photo LiveData.
        TestFlow.idleUntil { results.isNotEmpty() }

        // the whole picked image is the preview: cropped to the document frame's width share and ratio
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        // A ByteArrayInputStream can be read only once, so a fresh stream was registered just
        // above. The test decodes the same image through the same API to get the expected size.
        val decoded = MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
        val result = (results.single() as Resource.Event).data
        // For a picked image decoded 1000 wide, the expected photo is round(900.0) = 900 wide and
        // round(900 × 0.63) = 567 high.
        assertEquals(Math.round(decoded.width * 0.9f), result.photoBitmap.width)
        assertEquals(Math.round(result.photoBitmap.width * 0.63f), result.photoBitmap.height)
        assertEquals("FRONT", result.photo.step)
    }

    @Test
    fun takePhotoTakesTheNextCameraFrame() {
        val activity = open(designV2 = false)
        val screen = screen(activity)
        val results = results(activity)
        // Reads Fotoapparat's camera field by reflection so the test can reach the
        // Robolectric-shadowed Camera and its preview size.
        val camera = Fotoapparat::class.java.getDeclaredField("camera").apply { isAccessible = true }
            .get(screen.fotoapparat) as Camera
        val size = camera.parameters.previewSize

        screen.requireView().findViewById<View>(R.id.takePictureButton).performClick()
        // The buffer has NV21 size, a full luminance plane plus half as much colour data. For
        // example, a 640x480 preview takes 640 × 480 × 3 / 2 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { 100 })
        TestFlow.idleUntil { results.isNotEmpty() }

        val result = (results.single() as Resource.Event).data
        assertEquals("FRONT", result.photo.step)
        // The exact width depends on the crop, so the test only checks that it is positive and no
        // wider than the preview frame.
        assertTrue(result.photoBitmap.width in 1..size.width)
    }

    @Test
    fun pausingRightAfterResumeKeepsTheCameraClosedUntilResumed() {
        // The same pause and resume sequence is checked for both designs. Each pass registers and
        // starts a new activity.
        for (designV2 in listOf(true, false)) {
            TestFlow.register(listOf(Step.FRONT, Step.FACE))
            TestFlow.settings(designV2)
            val controller = TestFlow.start()
            // This is a lambda so the camera field is read fresh after each step, looking up the
            // current fragment each time.
            val camera = { Fotoapparat::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(screen(controller.get()).fotoapparat) }
            // The pause comes before the camera's delayed start, so after 150 ms the camera must
            // still be null.
            controller.pause()
            ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS)
            assertNull(camera())

            controller.resume()
            ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS)
            // After resuming and waiting past the delay, the camera is open.
            assertNotNull(camera())
        }
    }

    @Test
    fun backLeavesTheSdk() {
        val activity = open(designV2 = true)

        screen(activity).requireView().findViewById<View>(R.id.gallaza_imageview_common_back_button).performClick()
        TestFlow.idle()

        // On the first screen, back finishes the activity instead of going to a previous step.
        assertTrue(activity.isFinishing)
    }
}
