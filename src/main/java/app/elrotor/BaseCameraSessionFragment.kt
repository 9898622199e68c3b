package app.elrotor

import androidx.fragment.app.Fragment

/**
 * The base of the document camera screens.
 */
abstract class BaseCameraSessionFragment : Fragment() {

    /** Implemented by the activity: a camera screen asks it to go back. */
    interface CameraSessionListener {
        fun onBackNavigationRequested(backPressedResult: Boolean)
    }
}
