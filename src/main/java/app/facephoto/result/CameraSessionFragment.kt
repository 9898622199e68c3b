package app.facephoto.result

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R
import sdk.internal.app.utils.text.SpannableTextFormatter
import verification.sdk.core.logging.SessionLogger

/**
 * The base of the face photo result screen: the photo just taken, its texts, back and next.
 */
abstract class CameraSessionFragment : Fragment() {

    val mainViewModel: GallazaMainViewModel
        get() = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
    val sessionLogger: SessionLogger?
        get() = mainViewModel.logger

    lateinit var backButton: View
    lateinit var backButtonTitleTextView: TextView
    lateinit var photoTextView: ImageView
    lateinit var nextButton: TextView
    lateinit var retakeButton: View

    /** The photo the screen shows: the latest photo result. */
    var currentPhoto: Bitmap? = null

    /** A wide screen shows the photo in a card of its own size. */
    val isWideLayout: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= WIDE_LAYOUT_DP

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentPhoto = mainViewModel.latestPhotoResult()?.photoBitmap
    }

    /** Retake and next wait while a photo is being processed. */
    fun observeCameraState() {
        mainViewModel.uploadEnabled.observe(viewLifecycleOwner, Observer { idle ->
            retakeButton.isEnabled = idle
            nextButton.isEnabled = idle
        })
    }

    fun bindTitle(@StringRes title: Int) {
        view?.findViewById<TextView>(R.id.gallaza_textview_photo_result_information_title)?.setText(title)
    }

    fun bindDescription(@StringRes description: Int) {
        view?.findViewById<TextView>(R.id.gallaza_textview_photo_result_information_description)?.text =
            SpannableTextFormatter.format(getString(description), requireContext())
    }

    fun navigateBack() {
        (activity as GallazaMainActivity).navigateBack()
    }

    /** Next: the photo is kept and the flow goes on. */
    fun restoreCardPhoto(photo: Bitmap?, wideLayout: Boolean) {
        mainViewModel.nextStep()
    }

    private companion object {
        const val WIDE_LAYOUT_DP = 600
    }
}
