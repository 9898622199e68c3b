package camerasession.photoresult

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoBounds
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import sdk.internal.app.camera.session.photoresult.controller.PhotoResultViewController
import verification.sdk.core.logging.SessionLogger

/**
 * The base of the document photo result screen: the photo just taken, back and next.
 */
abstract class PhotoResultBaseFragment : Fragment() {

    val gallazaMainViewModel: GallazaMainViewModel
        get() = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
    val sessionLogger: SessionLogger?
        get() = gallazaMainViewModel.logger

    lateinit var backButtonView: View
    lateinit var backTitleView: TextView
    lateinit var nextStepTextView: TextView
    lateinit var retakeButtonView: View
    var presenter: PhotoResultViewController? = null

    var photoBitmap: Bitmap? = null
    var stepText: String? = null
    var photoBounds: PhotoBounds? = null

    /** The photo result the screen opened for. */
    fun initBaseViews() {
        val result = gallazaMainViewModel.latestPhotoResult()
        photoBitmap = result?.photoBitmap
        stepText = result?.stepText
        photoBounds = result?.photoBounds
    }

    fun onBackPressed() {
        (activity as GallazaMainActivity).navigateBack()
    }

    /** Next: the photo is kept and the flow goes on. */
    fun restorePhoto(photo: Bitmap?, bounds: PhotoBounds?) {
        gallazaMainViewModel.nextStep()
    }
}
