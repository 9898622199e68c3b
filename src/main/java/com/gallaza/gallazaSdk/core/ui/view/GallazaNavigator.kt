/*
 * Puts the flow's screens into one container by replacing whatever it holds. Camera screens and
 * the final screens first clear the back stack, and only the photo result is added to it, so back
 * from a photo result returns to the camera screen beneath it. Each screen gets a tag: the step
 * name for camera screens, a constant for the permission and result screens, and the class's
 * simple name for the final screens.
 */
package com.gallaza.gallazaSdk.core.ui.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.elrotor.ElroTorFragment
import app.facephoto.result.FacePhotoResultFragment
import app.review.status.ManualReviewWaitingFragment
import camerasession.photoresult.DocumentPhotoResultFragment
import app.elrotor.ElroTorSessionFragment
import app.gallaza.facecamera.FaceCameraPreviewFragment
import app.gallaza.facecamera.FaceCameraSessionFragment
import com.gallaza.gallazaSdk.camerapermission.ui.CameraPermissionFragment
import com.gallaza.gallazaSdk.identificationresults.presentation.ui.IdentificationResultFragment
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.ui.IdCheckScreenFragment
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R

/**
 * Shows the flow's screens in the activity's fragment container.
 */
class GallazaNavigator(private val containerId: Int) {

    /** A step's camera screen for the chosen design; the permission screen while the camera is not allowed. */
    fun openCameraSession(fragmentManager: FragmentManager, step: Step, designV2: Boolean, cameraAllowed: Boolean) {
        // Pops every back stack entry at once, before the replace, so a photo result left on the
        // stack cannot later be popped back over the new camera screen.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (!cameraAllowed) {
            // The constant tag lets closeCameraPermission find and remove this screen once the
            // permission is granted.
            show(fragmentManager, CameraPermissionFragment(), CAMERA_PERMISSION_TAG)
            return
        }
        val screen: Fragment = cameraScreen(step, designV2) ?: return
        // The step's name is the tag, so a face step's screen is tagged "FACE".
        show(fragmentManager, screen, step.name)
    }

    /**
     * Face steps get the face screens and every other step the ElroTor screens, with designV2
     * choosing the variant; for example FACE with designV2 false gives FaceCameraSessionFragment.
     */
    private fun cameraScreen(step: Step, designV2: Boolean): Fragment? = when {
        step == Step.FACE && designV2 -> FaceCameraPreviewFragment()
        step == Step.FACE -> FaceCameraSessionFragment()
        designV2 -> ElroTorFragment()
        else -> ElroTorSessionFragment()
    }

    /** The photo result of a step, over its camera screen: retake goes back to the camera. */
    fun openPhotoResult(fragmentManager: FragmentManager, face: Boolean) {
        // This is the only screen put on the back stack, so the activity's navigateBack pops it
        // and brings back the camera screen.
        show(fragmentManager, if (face) FacePhotoResultFragment() else DocumentPhotoResultFragment(), PHOTO_RESULT_TAG, true)
    }

    fun openManualReview(fragmentManager: FragmentManager) = showAlone(fragmentManager, ManualReviewWaitingFragment())

    fun openResults(fragmentManager: FragmentManager) =
        showAlone(fragmentManager, IdentificationResultFragment.newInstance(R.string.gallaza_identification_result_title))

    fun openApproved(fragmentManager: FragmentManager) =
        showAlone(fragmentManager, IdentificationResultFragment.newInstance(R.string.gallaza_identification_approved_title))

    fun openIdCheck(fragmentManager: FragmentManager) = showAlone(fragmentManager, IdCheckScreenFragment())

    /**
     * The pop is queued before the replace's commit, so the final screen ends up with nothing
     * behind it and back leaves the SDK.
     */
    private fun showAlone(fragmentManager: FragmentManager, fragment: Fragment) {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        show(fragmentManager, fragment, fragment.javaClass.simpleName)
    }

    fun closeCameraPermission(fragmentManager: FragmentManager) {
        fragmentManager.findFragmentByTag(CAMERA_PERMISSION_TAG)?.let {
            // commitNow removes the screen at once; nothing happens when no permission screen is
            // shown.
            fragmentManager.beginTransaction().remove(it).commitNow()
        }
    }

    private fun show(fragmentManager: FragmentManager, fragment: Fragment, tag: String, backStack: Boolean = false) {
        val transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag)
        if (backStack) transaction.addToBackStack(tag)
        transaction.commit()
    }

    companion object {
        const val CAMERA_PERMISSION_TAG = "CameraPermissionFragment"
        const val PHOTO_RESULT_TAG = "PhotoResult"
    }
}
