package com.gallaza.gallazaSdk.core.ui.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.elrotor.ElroTorFragment
import app.elrotor.ElroTorSessionFragment
import app.gallaza.facecamera.FaceCameraPreviewFragment
import app.gallaza.facecamera.FaceCameraSessionFragment
import com.gallaza.gallazaSdk.camerapermission.ui.CameraPermissionFragment
import com.gallaza.idenfysdk.core.models.documentTypeData.Step

/**
 * Shows the flow's screens in the activity's fragment container.
 */
class GallazaNavigator(private val containerId: Int) {

    /** A step's camera screen for the chosen design; the permission screen while the camera is not allowed. */
    fun openCameraSession(fragmentManager: FragmentManager, step: Step, designV2: Boolean, cameraAllowed: Boolean) {
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (!cameraAllowed) {
            show(fragmentManager, CameraPermissionFragment(), CAMERA_PERMISSION_TAG)
            return
        }
        val screen: Fragment = cameraScreen(step, designV2) ?: return
        show(fragmentManager, screen, step.name)
    }

    private fun cameraScreen(step: Step, designV2: Boolean): Fragment? = when {
        step == Step.FACE && designV2 -> FaceCameraPreviewFragment()
        step == Step.FACE -> FaceCameraSessionFragment()
        designV2 -> ElroTorFragment()
        else -> ElroTorSessionFragment()
    }

    fun closeCameraPermission(fragmentManager: FragmentManager) {
        fragmentManager.findFragmentByTag(CAMERA_PERMISSION_TAG)?.let {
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
    }
}
