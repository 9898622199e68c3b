/*
 * Shows the screen that tells the user camera access is missing, with a button that opens this
 * app's page in the system settings so the permission can be granted by hand. The back-press
 * callback is registered in onCreate against the fragment's own lifecycle and passes presses to
 * the host activity. The view is inflated in onCreateView, and the settings button is found and
 * bound in onViewCreated.
 */
package com.gallaza.gallazaSdk.camerapermission.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import com.gallaza.gallazaSdk.uicomponents.GallaZaButton
import com.gallazaSdk.R
import app.core.ui.ViewClickBinder

class CameraPermissionFragment : Fragment() {

    private lateinit var btnSettings: GallaZaButton

    /**
     * Created enabled, so it takes part in back dispatch as soon as it is registered, and it
     * passes each press on to the host activity.
     */
    private val backPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                activity?.onBackPressed()
            }
        }

    @Keep
    companion object

    /**
     * Tries to open activity in phone settings, where user can manually allow permission
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package" scheme with this app's package name makes the details-settings screen open
        // on this app's own entry.
        val uri = Uri.fromParts("package", requireContext().applicationContext?.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registering with the fragment as LifecycleOwner means the callback only receives presses
        // while the fragment is started, and it is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.gallaza_fragment_camera_permission_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title: TextView = view.findViewById(R.id.gallaza_textview_common_information_title)
        val description: TextView =
            view.findViewById(R.id.gallaza_textview_common_information_description)
        val guidance: TextView =
            view.findViewById(R.id.gallaza_textview_camera_permission_view_guidance)
        btnSettings =
            view.findViewById(R.id.gallaza_button_camera_permission_view_goto_settings)

        // When the user comes back from settings, GallazaMainActivity.onResume looks for a
        // fragment tagged "CameraPermissionFragment" and re-checks the permission.
        ViewClickBinder.bind(btnSettings) {

            openAppSettings()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
