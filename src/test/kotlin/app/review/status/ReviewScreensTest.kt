/*
 * Robolectric tests of the flow's last screens: manual review waiting, exit and ID check.
 * waitForReview drives a one-step FRONT flow through document capture to the waiting screen.
 * Review statuses are then set on IdentificationBackend, and tick() advances the countdown until
 * the activity opens the identification result screen. Other tests check the terminate
 * confirmation, that back finishes the activity from the exit screen, and how ID check loading
 * events and the initialization parent decide whether back leaves.
 */
package app.review.status

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import camerasession.photoresult.DocumentPhotoResultFragment
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.identificationresults.presentation.ui.IdentificationResultFragment
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.IdCheckEvent
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.ZoomIdCheckInitializationParentVC
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.ui.IdCheckScreenFragment
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.IdentificationBackend
import com.gallazaSdk.R
import app.elrotor.ElroTorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testsupport.TestFlow

@RunWith(RobolectricTestRunner::class)
class ReviewScreensTest {

    @Before
    fun setUp() {
        TestFlow.grantCamera()
        // Every test in this class runs the V2 design.
        TestFlow.settings(designV2 = true)
    }

    /** Captures the one document step and accepts it: the flow ends in manual review. */
    private fun waitForReview(): GallazaMainActivity {
        TestFlow.register(listOf(Step.FRONT), manualReview = true)
        val activity = TestFlow.start().get()
        // Feeds a 400 by 300 bitmap as if document scanning had finished, so no camera frame is
        // needed.
        activity.OnProvideDocScanningResults(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        TestFlow.idleUntil { TestFlow.screen(activity) is DocumentPhotoResultFragment }
        TestFlow.later(300)
        // FRONT is the only step, so moving on from its result leads to the manual review waiting
        // screen.
        TestFlow.screen(activity)!!.requireView().findViewById<View>(R.id.gallaza_button_photo_result_next_step).performClick()
        TestFlow.idle()
        assertTrue(TestFlow.screen(activity) is ManualReviewWaitingFragment)
        return activity
    }

    private fun tick() {
        // Advances the looper clock one second, then sleeps 50 ms of real time, which the looper
        // clock does not cover, before running what was posted in between.
        TestFlow.later(1000)
        Thread.sleep(50)
        TestFlow.idle()
    }

    private fun title(activity: GallazaMainActivity): String {
        // Idles first so that a screen that has just been switched has its view.
        TestFlow.idle()
        return TestFlow.screen(activity)!!.requireView()
            .findViewById<TextView>(R.id.gallaza_textview_identification_result_title).text.toString()
    }

    @Test
    fun waitingTicksAndAnApprovedStatusOpensTheApprovedScreen() {
        val activity = waitForReview()
        tick()
        val timer = TestFlow.screen(activity)!!.requireView()
            .findViewById<TextView>(R.id.gallaza_textview_manual_reviewing_status_waiting_timer_title)
        // After one tick the countdown reads 1:59, one second short of two minutes.
        assertEquals("1:59", timer.text.toString())

        IdentificationBackend.setReviewStatus(TestFlow.TOKEN, "APPROVED")
        // Polls one tick at a time until the status is picked up and the result screen opens.
        TestFlow.idleUntil { tick(); TestFlow.screen(activity) is IdentificationResultFragment }
        assertEquals("Your identity is verified.", title(activity))
    }

    @Test
    fun anyOtherStatusOrTheEndOfWaitingOpensTheResults() {
        val denied = waitForReview()
        IdentificationBackend.setReviewStatus(TestFlow.TOKEN, "DENIED")
        TestFlow.idleUntil { tick(); TestFlow.screen(denied) is IdentificationResultFragment }
        // A denied status gets the same processing title as a wait that runs out, unlike the
        // approved title.
        assertEquals("Thank you: your identification is being processed.", title(denied))

        val timedOut = waitForReview()
        // Each poll advances ten minutes, far past a countdown that reads 1:59 after one second,
        // so the wait ends with no status set.
        TestFlow.idleUntil { TestFlow.later(600_000); TestFlow.screen(timedOut) is IdentificationResultFragment }
        assertEquals("Thank you: your identification is being processed.", title(timedOut))
    }

    @Test
    fun terminateAsksFirstFromTheButtonAndFromBack() {
        val activity = waitForReview()

        // Back does not leave at once: it shows the confirmation, and the negative button keeps
        // the waiting screen.
        activity.onBackPressedDispatcher.onBackPressed()
        val fromBack = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Stop waiting?", fromBack.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        fromBack.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestFlow.idle()
        assertTrue(TestFlow.screen(activity) is ManualReviewWaitingFragment)

        TestFlow.screen(activity)!!.requireView().findViewById<View>(R.id.gallaza_button_manual_reviewing_status_waiting_terminate).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestFlow.idle()
        assertTrue(TestFlow.screen(activity) is IdentificationResultFragment)
    }

    @Test
    fun backOnAnExitScreenEndsTheSdk() {
        TestFlow.register(listOf(Step.FRONT))
        val activity = TestFlow.start().get()
        // Without manual review, moving past the only step opens the exit screen.
        activity.gallazaMainViewModel.nextStep()
        TestFlow.idle()
        assertTrue(TestFlow.screen(activity) is ExitFragment)

        activity.onBackPressedDispatcher.onBackPressed()
        TestFlow.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun idCheckShowsLoadingWithItsEventsAndBackLeavesOnlyWhenAllowed() {
        // an identification whose ID check finds no document: the screen stays
        IdentificationBackend.register(
            TestFlow.TOKEN, IdentificationBackend.Identification(TestFlow.partnerInfo(useZoomIdCheck = true), emptyMap())
        )
        val activity = TestFlow.start().get()
        // Waits for the start-up loading dialog to hide before checking which screen is shown.
        TestFlow.idleUntil { activity.loadingDialog()?.isShowing == false }
        assertTrue(TestFlow.screen(activity) is IdCheckScreenFragment)
        val repository = activity.gallazaMainViewModel.idCheckRepository()

        // Posting ShowLoading and HideLoading to the repository shows and then hides the
        // activity's loading dialog.
        repository.post(IdCheckEvent.ShowLoading)
        TestFlow.idle()
        assertTrue(activity.loadingDialog()!!.isShowing)
        repository.post(IdCheckEvent.HideLoading)
        TestFlow.idle()
        assertFalse(activity.loadingDialog()!!.isShowing)

        // With IdentificationResults as the parent, back keeps the activity; with
        // DocumentsSelection, back finishes it.
        repository.initializationParent = ZoomIdCheckInitializationParentVC.IdentificationResults
        activity.onBackPressedDispatcher.onBackPressed()
        TestFlow.idle()
        assertFalse(activity.isFinishing)

        repository.initializationParent = ZoomIdCheckInitializationParentVC.DocumentsSelection
        activity.onBackPressedDispatcher.onBackPressed()
        TestFlow.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun idCheckFindsTheDocumentAndTheCaptureGoesOn() {
        TestFlow.register(listOf(Step.FRONT), partnerInfo = TestFlow.partnerInfo(useZoomIdCheck = true))
        val activity = TestFlow.start().get()

        // useZoomIdCheck starts the flow with the ID check, which here finds an ID card, so the
        // flow goes on to ElroTorFragment with ID_CARD selected.
        TestFlow.idleUntil { TestFlow.screen(activity) is ElroTorFragment }
        assertEquals("ID_CARD", activity.selectedDocumentType)
    }
}
