/*
 * Robolectric tests of GallazaMainActivity: which toolbar and app bar each design uses, the back
 * button driven by the view model, and the camera permission screen and the return from settings.
 * They also cover turning a scanned bitmap into a photo result, rebuilding the current step's
 * screen and an unknown token. setUp registers the default flow, each test sets GallazaSettings
 * through TestFlow and starts the activity, and state is read from the view model's LiveData and
 * the fragment manager.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.ActionBar
import app.camera.capture.GallazaMainViewModel
import app.core.resource.Resource
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import app.elrotor.ElroTorFragment
import com.gallaza.gallazaSdk.camerapermission.ui.CameraPermissionFragment
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.TestFlow

@RunWith(RobolectricTestRunner::class)
class GallazaMainActivityTest {

    @Before
    fun setUp() {
        // Default registration for every test; the token test later swaps in settings whose token
        // was not registered.
        TestFlow.register()
    }

    private fun upArrowShown(activity: GallazaMainActivity) =
        activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    @Test
    fun designV2OpensItsLayoutWithoutUpArrow() {
        TestFlow.settings(designV2 = true)
        val activity = TestFlow.start().get()

        assertNotNull(activity.findViewById<View>(R.id.gallaza_toolbar_common))
        // V2 uses the common toolbar; the old design's app bar layout is not in the view tree at
        // all.
        assertNull(activity.findViewById<View>(R.id.gallaza_app_bar_layout_activity_main_root))
        assertEquals(activity.toolbar, activity.findViewById(R.id.gallaza_toolbar_common))
        assertEquals(false, upArrowShown(activity))
    }

    @Test
    fun oldDesignShowsUpArrowAndAppBarFollowsSettings() {
        TestFlow.settings(designV2 = false)
        val shown = TestFlow.start().get()
        assertEquals(shown.toolbar, shown.findViewById(R.id.gallaza_toolbar_activity_main_root))
        assertTrue(upArrowShown(shown))
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.gallaza_app_bar_layout_activity_main_root).visibility)

        // The lambda adjusts the settings; with actionBarEnabled false the app bar is still
        // present but GONE.
        TestFlow.settings(designV2 = false) { actionBarEnabled = false }
        val hidden = TestFlow.start().get()
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.gallaza_app_bar_layout_activity_main_root).visibility)
    }

    @Test
    fun backButtonFollowsViewModelAndLeaves() {
        TestFlow.settings(designV2 = true)
        val activity = TestFlow.start().get()
        val back = activity.findViewById<View>(R.id.gallaza_imageview_common_back_button)

        // Setting the LiveData value on the main thread reaches the observer at once, so
        // visibility is checked without idling.
        activity.gallazaMainViewModel.backButtonVisible.value = false
        assertEquals(View.GONE, back.visibility)
        activity.gallazaMainViewModel.backButtonVisible.value = true
        assertEquals(View.VISIBLE, back.visibility)

        back.performClick()
        TestFlow.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionScreenOpensSettingsAndFlowGoesOnOnceGranted() {
        TestFlow.settings(designV2 = true)
        // Camera denied, so the flow opens the permission fragment under its tag.
        TestFlow.grantCamera(false)
        val controller = TestFlow.start()
        val activity = controller.get()
        val permission = activity.supportFragmentManager.findFragmentByTag("CameraPermissionFragment")
        assertTrue(permission is CameraPermissionFragment)

        permission!!.requireView().findViewById<View>(R.id.gallaza_button_camera_permission_view_goto_settings).performClick()
        // The click must start the app details settings for this package, read back from the
        // shadow activity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), intent.data)

        // Stopping, granting and restarting mimics leaving for settings and coming back; on resume
        // the permission screen must be gone and ElroTorFragment shown.
        controller.pause().stop()
        TestFlow.grantCamera(true)
        controller.restart().resume().postResume()
        TestFlow.idle()

        assertNull(activity.supportFragmentManager.findFragmentByTag("CameraPermissionFragment"))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container) is ElroTorFragment)
    }

    @Test
    fun backOnThePermissionScreenLeavesTheSdk() {
        TestFlow.settings(designV2 = true)
        TestFlow.grantCamera(false)
        val activity = TestFlow.start().get()

        activity.onBackPressedDispatcher.onBackPressed()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun docScanningBitmapBecomesTheStepsPhotoResult() {
        TestFlow.settings(designV2 = true)
        // The camera stays denied, yet the bitmap still becomes a result.
        TestFlow.grantCamera(false)
        val activity = TestFlow.start().get()
        val results = mutableListOf<Resource<PhotoResultUiModel>>()
        activity.gallazaMainViewModel.documentPhotoLiveData.observeForever { results.add(it) }
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

        activity.OnProvideDocScanningResults(bitmap)
        TestFlow.idleUntil { results.isNotEmpty() }

        val result = (results.single() as Resource.Event).data
        assertEquals("FRONT", result.stepText)
        // cropped to the document frame: 90% of the width, at the frame's ratio
        assertEquals(360, result.photoBitmap.width)
        assertEquals(227, result.photoBitmap.height)
    }

    @Test
    fun fragmentSwitchReopensTheCurrentStepsScreen() {
        TestFlow.settings(designV2 = true)
        TestFlow.grantCamera(false)
        val activity = TestFlow.start().get()
        val fragments = activity.supportFragmentManager
        // Removes the permission fragment by hand so that fragmentShouldBeSwitched has to add it
        // back; the camera is still denied, so the permission screen is the current one again.
        fragments.beginTransaction().remove(fragments.findFragmentByTag("CameraPermissionFragment")!!).commitNow()

        activity.fragmentShouldBeSwitched()
        TestFlow.idle()

        assertNotNull(fragments.findFragmentByTag("CameraPermissionFragment"))
    }

    @Test
    fun lifecycleHooksRunAndAReturnRebuildsTheCurrentStep() {
        TestFlow.settings(designV2 = true)
        TestFlow.grantCamera()
        val controller = TestFlow.start()
        val activity = controller.get()
        val calls = mutableListOf<String>()
        // Installed after start, so only the stop and start of the restart below are recorded, in
        // that order.
        activity.gallazaMainViewModel.startStopListener = object : GallazaMainViewModel.StartStopListener {
            override fun onActivityStarted() { calls.add("started") }
            override fun onActivityStopped() { calls.add("stopped") }
        }
        // Moves to the next step, so the rebuilt screen must show the back side's title.
        activity.gallazaMainViewModel.documentType!!.moveToNextStep()

        controller.pause().stop()
        controller.restart().resume().postResume()
        TestFlow.idle()

        assertEquals(listOf("stopped", "started"), calls)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container) is ElroTorFragment)
        assertEquals(
            "Back side of your document",
            activity.findViewById<android.widget.TextView>(R.id.gallaza_textview_camera_session_instructions_information_title).text.toString()
        )
    }

    @Test
    fun aTokenTheBackendDoesNotKnowIsShownAndOkLeaves() {
        TestFlow.settings(designV2 = true)
        // Replaces setUp's settings with a token that was never registered.
        GallazaController.getInstance().settings = GallazaSettings("unknown-token")
        val activity = TestFlow.start().get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unknown token", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // OK on the error dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestFlow.idle()
        assertTrue(activity.isFinishing)
    }
}
