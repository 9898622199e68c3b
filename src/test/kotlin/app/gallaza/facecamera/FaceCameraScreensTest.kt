/*
 * Robolectric tests drive the face capture step end to end through GallazaMainActivity. Each test
 * registers a flow with only the FACE step, starts the activity and reaches the camera screen in
 * the fragment container. A photo is taken by clicking the screen's own capture button, then
 * feeding a synthetic preview frame to the shadow of the android.hardware.Camera that Fotoapparat
 * holds, which is read by reflection. The looper clock is advanced by hand with later() so that
 * delayed dialogs, liveness checks and camera restarts run. Results come from the view model's
 * facePhotoEvents and dialogs from ShadowDialog.
 */
package app.gallaza.facecamera

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Camera
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.resource.Resource
import app.facephoto.result.FacePhotoResultFragment
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallaza.idenfyliveness.LivenessService
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testsupport.TestFlow
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FaceCameraScreensTest {

    /**
     * Set by open() and by the pause test on each start, so it refers to the activity started
     * last; tests use it to pause, stop and destroy that activity.
     */
    private lateinit var controller: ActivityController<GallazaMainActivity>

    @Before
    fun setUp() {
        // Runs before each test so the flow starts with camera access rather than on the
        // permission screen.
        TestFlow.grantCamera()
    }

    /**
     * The liveness service is initialized and the flow registered and configured before start(),
     * so the new activity sees all of it; the 300 ms idle lets the face screen and its camera come
     * up. Each call starts a new activity and replaces controller without destroying the previous
     * one.
     */
    private fun open(
        designV2: Boolean, liveness: Boolean = false, zoomLiveliness: Boolean = false, showInstruction: Boolean = false
    ): GallazaMainActivity {
        if (liveness) LivenessService.initialize(RuntimeEnvironment.getApplication())
        TestFlow.register(listOf(Step.FACE), partnerInfo = TestFlow.partnerInfo(zoomLiveliness = zoomLiveliness, showInstruction = showInstruction))
        TestFlow.settings(designV2)
        controller = TestFlow.start()
        later(300)
        return controller.get()
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due in that
     * span.
     */
    private fun later(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * Casts whatever is in the fragment container, so it throws once the flow has left the camera
     * screen; TestFlow.screen is used for the later screens instead.
     */
    private fun screen(activity: GallazaMainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container) as CameraSessionBase

    /**
     * Reads Fotoapparat's private camera field by reflection to reach the open
     * android.hardware.Camera, whose shadow can deliver frames and report release; null means no
     * camera is open, as the pause test expects.
     */
    private fun camera(screen: CameraSessionBase) = Fotoapparat::class.java.getDeclaredField("camera")
        .apply { isAccessible = true }.get(screen.fotoapparat) as Camera?

    /** Takes a photo: the button, then a preview frame whose brightness runs from 0 to [top] across it. */
    private fun takePhoto(activity: GallazaMainActivity, top: Int) {
        val screen = screen(activity)
        val camera = camera(screen)!!
        val size = camera.parameters.previewSize
        // The V2 screen is a FaceCameraPreviewFragment with its own capture button id; the old
        // design uses takePictureButton.
        val button = if (screen is FaceCameraPreviewFragment) R.id.gallaza_fab_camera_preview_session_take_photo else R.id.takePictureButton
        // The click comes first, so the screen is already waiting for a frame when the preview
        // callback below fires.
        screen.requireView().findViewById<View>(button).performClick()
        // Sized as a YUV 4:2:0 frame: one luma byte per pixel, then half as many again for chroma,
        // all set to the neutral 128.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // Only the luma plane varies: column x gets 16 + x * top / width, so a 640-wide frame with
        // top 200 runs from 16 to 215, and top 0 makes every pixel 16; toByte keeps the low eight
        // bits, so values above 127 are negative Kotlin bytes with the same unsigned value.
        for (i in 0 until size.width * size.height) frame[i] = (16 + (i % size.width) * top / size.width).toByte()
        // Hands the frame to the preview callback registered on the shadow camera; idle() then
        // runs what that posts.
        shadowOf(camera).invokePreviewCallback(frame)
        TestFlow.idle()
    }

    /**
     * Collects every value facePhotoEvents emits after this call, so it is called before the
     * photo; the observer is never removed in this code.
     */
    private fun faceResults(activity: GallazaMainActivity) = mutableListOf<Resource<PhotoResultUiModel?>>().also { list ->
        activity.gallazaMainViewModel.facePhotoEvents.observeForever { list.add(it) }
    }

    private fun latestDialogMessage(): String {
        // Throws if no dialog was shown or the latest one is not an AppCompat AlertDialog, so
        // callers wait for the dialog first.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun eachDesignShowsTheFaceStepsTexts() {
        val v2 = screen(open(designV2 = true)).requireView()
        assertEquals("Your face", v2.findViewById<TextView>(R.id.gallaza_textview_camera_session_instructions_information_title).text.toString())
        assertEquals(
            "Fit your face in the oval and take a photo.",
            v2.findViewById<TextView>(R.id.gallaza_textview_camera_session_instructions_information_description).text.toString()
        )
        val white = v2.context.getColor(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor)
        assertEquals(PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP), v2.findViewById<ImageView>(R.id.gallaza_fab_camera_preview_session_take_photo).colorFilter)

        val old = screen(open(designV2 = false)).requireView()
        assertEquals("Look straight at the camera.", old.findViewById<TextView>(R.id.camera_session_information_text_view).text.toString())

        // With showInstruction the old design puts the same text in a different text view.
        val withInstructions = screen(open(designV2 = false, showInstruction = true)).requireView()
        assertEquals(
            "Look straight at the camera.",
            withInstructions.findViewById<TextView>(R.id.camera_session_information_text_view_with_instructions).text.toString()
        )
    }

    @Test
    fun withoutLivenessModuleTheFaceIsCroppedIntoTheFaceResult() {
        // LivenessService is not initialized and the partner does not ask for liveness, so the
        // photo goes straight to cropping.
        val activity = open(designV2 = false)
        val results = faceResults(activity)
        // Read before the photo, while the screen still holds the open camera.
        val frameWidth = camera(screen(activity))!!.parameters.previewSize.width

        takePhoto(activity, 200)
        TestFlow.idleUntil { results.isNotEmpty() }

        val result = (results.single() as Resource.Event).data!!
        assertEquals("FACE", result.photo.step)
        // the face oval's area of the frame: narrower than the frame, at the oval's ratio
        assertTrue(result.photoBitmap.width < frameWidth)
        assertTrue(TestFlow.screen(activity) is FacePhotoResultFragment)
        // Height must be 1.3 times the width within 2 pixels: a 300-pixel-wide crop passes with
        // any height from 388 to 392.
        assertEquals(result.photoBitmap.width * 1.3, result.photoBitmap.height.toDouble(), 2.0)
    }

    @Test
    fun partnerRequiringLivenessWithoutModuleReportsAnError() {
        // zoomLiveliness asks for liveness, yet liveness is false, so LivenessService is never
        // initialized.
        val activity = open(designV2 = true, zoomLiveliness = true)
        val results = faceResults(activity)

        takePhoto(activity, 200)
        // 1300 ms lets the error dialog appear; the empty results list shows that no photo was
        // reported.
        later(1300)

        assertTrue(latestDialogMessage().startsWith("Liveness SDK module not integrated"))
        assertTrue(results.isEmpty())
    }

    @Test
    fun livePhotoStopsTheCameraAndMovesOn() {
        val activity = open(designV2 = true, liveness = true)
        val results = faceResults(activity)
        // Kept from before the photo, because its shadow is still needed afterwards to see that it
        // was released.
        val camera = camera(screen(activity))!!

        takePhoto(activity, 200)
        // Half a second lets the liveness check start; idleUntil then keeps running tasks until
        // the event arrives.
        later(500)
        TestFlow.idleUntil { results.isNotEmpty() }

        assertTrue(shadowOf(camera).isReleased)
        assertEquals("FACE", (results.single() as Resource.Event).data!!.photo.step)
        assertTrue(TestFlow.screen(activity) is FacePhotoResultFragment)
    }

    @Test
    fun refusedPhotoIsReportedOnceThenALivePhotoMovesOn() {
        val refusal = "Face liveness check failed. Please try again."
        // Both designs run in one test, so shownBefore and the final destroy keep one pass's
        // dialogs and activity out of the next pass.
        for (designV2 in listOf(true, false)) {
            val activity = open(designV2, liveness = true)
            val results = faceResults(activity)
            val shownBefore = ShadowDialog.getShownDialogs().size

            // top 0 gives a flat frame of luma 16, for which the refusal message is expected.
            takePhoto(activity, 0)
            later(1300)
            assertEquals(refusal, latestDialogMessage())
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            later(1300)

            val screen = screen(activity)
            val button = if (designV2) R.id.gallaza_fab_camera_preview_session_take_photo else R.id.takePictureButton
            assertTrue(screen.requireView().findViewById<View>(button).isEnabled)
            takePhoto(activity, 200)
            later(500)
            TestFlow.idleUntil { results.isNotEmpty() }
            later(1300)

            // One event and one refusal together show that the refused photo produced no event and
            // that the refusal was not shown again for the live photo.
            assertEquals(1, results.size)
            assertTrue(TestFlow.screen(activity) is FacePhotoResultFragment)
            val refusals = ShadowDialog.getShownDialogs().drop(shownBefore)
                .count { (it as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == refusal }
            assertEquals(1, refusals)
            // the retry is over: a retaken photo is checked once too
            TestFlow.screen(activity)!!.requireView().findViewById<View>(R.id.gallaza_imageview_photo_result_retake_photo).performClick()
            later(500)
            takePhoto(activity, 200)
            later(500)
            // The retaken live photo must add exactly one more event, making two.
            TestFlow.idleUntil { results.size > 1 }
            later(1300)
            assertEquals(2, results.size)
            // Destroys this pass's activity before the next pass starts another.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun darkPhotoAsksForARetryAndResumesTheCamera() {
        // Old design, so the brightness hint appears in camera_session_information_text_view.
        val activity = open(designV2 = false, liveness = true)
        val screen = screen(activity)
        val first = camera(screen)

        // top 50 keeps every luma byte between 16 and 65, dark enough for the brightness hint; 700
        // ms covers the hint and the camera reopening.
        takePhoto(activity, 50)
        later(700)

        assertEquals(
            "Move to a brighter place and take the photo again.",
            screen.requireView().findViewById<TextView>(R.id.camera_session_information_text_view).text.toString()
        )
        val resumed = camera(screen)
        assertNotNull(resumed)
        // assertNotSame shows that a new Camera object was opened rather than the old one kept.
        assertNotSame(first, resumed)
        assertTrue(screen.requireView().findViewById<View>(R.id.takePictureButton).isEnabled)
    }

    @Test
    fun leavingTheFaceScreenDoesNotCrash() {
        // Passes when nothing throws: each activity is paused, stopped and destroyed right after
        // opening.
        open(designV2 = true)
        controller.pause().stop().destroy()
        open(designV2 = false)
        controller.pause().stop().destroy()

        // left while the taken photo waits for its liveness check
        takePhoto(open(designV2 = true, liveness = true), 200)
        controller.pause().stop().destroy()
        // Lets the work pending at destroy time, such as the liveness check, run against the
        // destroyed activity.
        later(500)
    }

    @Test
    fun pausingRightAfterResumeKeepsTheCameraClosedUntilResumed() {
        // Skips open(), so the default partner info applies; pausing right after start must leave
        // no camera open after 300 ms, and resume() must open one.
        for (designV2 in listOf(true, false)) {
            TestFlow.register(listOf(Step.FACE))
            TestFlow.settings(designV2)
            controller = TestFlow.start()
            controller.pause()
            later(300)
            assertNull(camera(screen(controller.get())))

            controller.resume()
            later(300)
            assertNotNull(camera(screen(controller.get())))
        }
    }
}
