/*
 * Exercises the face and document photo result screens in the designV2 flow. A face photo comes
 * from a fake camera frame, and a document photo from the doc-scanning results callback. Each test
 * waits for the result fragment, then checks its image, texts, card size and buttons. The helpers
 * wait a fixed time after each start, photo and click so screen changes can finish before the next
 * lookup. Retake returns to the matching camera screen. Next step opens the next step's screen or,
 * after the last step, the identification result.
 */
package app.facephoto.result

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.elrotor.ElroTorFragment
import app.gallaza.facecamera.CameraSessionBase
import app.gallaza.facecamera.FaceCameraPreviewFragment
import camerasession.photoresult.DocumentPhotoResultFragment
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.identificationresults.presentation.ui.IdentificationResultFragment
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestFlow

@RunWith(RobolectricTestRunner::class)
class PhotoResultScreensTest {

    @Before
    fun setUp() {
        TestFlow.grantCamera()
        // All tests here use the designV2 screens. The steps are registered per test in start.
        TestFlow.settings(designV2 = true)
    }

    /**
     * Registers only the given steps, so start(Step.FACE) opens straight on the face camera.
     */
    private fun start(vararg steps: Step): GallazaMainActivity {
        TestFlow.register(steps.toList())
        return TestFlow.start().get().also { TestFlow.later(300) }
    }

    /**
     * settle is the wait after the result screen appears. Passing 0 lets the next action run
     * before that screen has finished showing the photo, which the retake case relies on.
     */
    private fun takeFacePhoto(activity: GallazaMainActivity, settle: Long = 400) {
        val screen = TestFlow.screen(activity) as CameraSessionBase
        // Reads Fotoapparat's camera field by reflection so a preview frame can be pushed into the
        // shadowed Camera.
        val camera = Fotoapparat::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(screen.fotoapparat) as Camera
        val size = camera.parameters.previewSize
        screen.requireView().findViewById<View>(R.id.gallaza_fab_camera_preview_session_take_photo).performClick()
        // The buffer has NV21 size, and (it % 200) varies the bytes so the frame is not a single
        // flat value.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { (it % 200).toByte() })
        TestFlow.idleUntil { TestFlow.screen(activity) is FacePhotoResultFragment }
        TestFlow.later(settle)
    }

    private fun takeDocumentPhoto(activity: GallazaMainActivity) {
        // Skips the camera and hands a 400x300 green bitmap straight to the doc-scanning results
        // callback.
        activity.OnProvideDocScanningResults(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        TestFlow.idleUntil { TestFlow.screen(activity) is DocumentPhotoResultFragment }
        TestFlow.later(300)
    }

    private fun click(activity: GallazaMainActivity, id: Int) {
        TestFlow.screen(activity)!!.requireView().findViewById<View>(id).performClick()
        TestFlow.later(300)
    }

    /**
     * Returns the CharSequence itself, not a String, so callers can cast it to Spanned and read
     * its spans.
     */
    private fun text(activity: GallazaMainActivity, id: Int) =
        TestFlow.screen(activity)!!.requireView().findViewById<TextView>(id).text

    /** The step's description is drawn below its title, not over it. */
    private fun assertDescriptionBelowTitle(view: View) = assertTrue(
        view.findViewById<View>(R.id.gallaza_textview_photo_result_information_description).top >=
            view.findViewById<View>(R.id.gallaza_textview_photo_result_information_title).bottom
    )

    @Test
    fun faceResultShowsTheCroppedPhotoThenRetakesOrMovesOn() {
        val activity = start(Step.FACE)
        takeFacePhoto(activity)

        val view = TestFlow.screen(activity)!!.requireView()
        val photo = view.findViewById<ImageView>(R.id.gallaza_imageview_face_photo_result_image)
        // assertSame requires the view to show the very bitmap held in the latest photo result.
        assertSame(activity.gallazaMainViewModel.latestPhotoResult()!!.photoBitmap, (photo.drawable as BitmapDrawable).bitmap)
        assertEquals("Check your face photo", text(activity, R.id.gallaza_textview_photo_result_information_title).toString())
        val card = view.findViewById<View>(R.id.gallaza_cardview_photo_result)
        assertEquals(View.VISIBLE, card.visibility)
        // The card must be visible, with a positive width no larger than the image view's.
        assertTrue(card.layoutParams.width in 1..photo.width)
        assertDescriptionBelowTitle(view)

        click(activity, R.id.gallaza_imageview_photo_result_retake_photo)
        assertTrue(TestFlow.screen(activity) is FaceCameraPreviewFragment)

        // retaken before the result screen has shown the photo
        TestFlow.later(300)
        // The first retake happens with no settle time; the flow must still reach a usable camera
        // screen for the next photo.
        takeFacePhoto(activity, settle = 0)
        click(activity, R.id.gallaza_imageview_photo_result_retake_photo)
        TestFlow.later(300)
        takeFacePhoto(activity)
        click(activity, R.id.gallaza_button_photo_result_next_step)
        // FACE is the only step registered here, so next step leads to the identification result.
        assertTrue(TestFlow.screen(activity) is IdentificationResultFragment)
    }

    @Test
    fun documentResultShowsPhotoAndStepTextsInACardOfItsBounds() {
        val activity = start(Step.FRONT, Step.FACE)
        takeDocumentPhoto(activity)

        val view = TestFlow.screen(activity)!!.requireView()
        val result = activity.gallazaMainViewModel.latestPhotoResult()!!
        assertEquals("Check the front side", text(activity, R.id.gallaza_textview_photo_result_information_title).toString())
        val description = text(activity, R.id.gallaza_textview_photo_result_information_description) as Spanned
        assertEquals("Make sure the whole document is sharp and readable.", description.toString())
        // Exactly one bold span is expected, the kind SpannableTextFormatter sets on a part
        // written between asterisks.
        val bold = description.getSpans(0, description.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("sharp and readable", description.subSequence(description.getSpanStart(bold), description.getSpanEnd(bold)).toString())
        val card = view.findViewById<View>(R.id.gallaza_cardview_photo_result)
        // The card takes exactly the photo bounds. For example, bounds with left 20 and right 380
        // give a card 360 wide.
        assertEquals(result.photoBounds.right - result.photoBounds.left, card.layoutParams.width)
        assertEquals(result.photoBounds.bottom - result.photoBounds.top, card.layoutParams.height)
        val photo = view.findViewById<ImageView>(R.id.gallaza_imageview_document_photo_result_image)
        assertSame(result.photoBitmap, (photo.drawable as BitmapDrawable).bitmap)
        assertDescriptionBelowTitle(view)

        activity.gallazaMainViewModel.onPhotoCaptureFailed()
        TestFlow.idle()
        // After a failed capture the card is INVISIBLE rather than GONE, so it keeps its place in
        // the layout.
        assertEquals(View.INVISIBLE, card.visibility)
    }

    @Test
    fun documentRetakeGoesBackToTheCameraAndNextOpensTheNextStep() {
        val activity = start(Step.FRONT, Step.FACE)
        takeDocumentPhoto(activity)

        click(activity, R.id.gallaza_imageview_photo_result_retake_photo)
        assertTrue(TestFlow.screen(activity) is ElroTorFragment)
        // Retake reopens the designV2 document camera and marks the retake in the main view model.
        assertTrue(activity.gallazaMainViewModel.isRetakeRequested)

        takeDocumentPhoto(activity)
        click(activity, R.id.gallaza_button_photo_result_next_step)
        assertTrue(TestFlow.screen(activity) is FaceCameraPreviewFragment)
        // A current step of FACE means the document's step index moved one step past FRONT after
        // next step was pressed.
        assertEquals(Step.FACE, activity.gallazaMainViewModel.documentType!!.currentStep)
    }
}
