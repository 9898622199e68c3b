/*
 * Shows the photo result screen's loading spinner from construction until the main view model's
 * document photo LiveData delivers any value, then hides it. The constructor finds the spinner and
 * starts observing under the given lifecycle owner. Call release when the view goes away, so the
 * observer is detached and the view reference is dropped.
 */
package sdk.internal.app.camera.session.photoresult.controller

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.camera.capture.GallazaMainViewModel
import app.core.resource.Resource
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallazaSdk.R

/**
 * Shows the photo result screen's loading view until the photo result arrives.
 */
class PhotoResultViewController(
    private val viewModel: GallazaMainViewModel,
    view: View,
    private val layoutInflater: LayoutInflater,
    lifecycleOwner: LifecycleOwner,
    private val context: Context
) {
    private var loadingView: View? = view.findViewById(R.id.gallaza_spinkitview_photo_result_loading_photo)
    /**
     * Any delivered resource hides the spinner, whether it is a success or not, and nothing in
     * this controller shows it again.
     */
    private val resultObserver = Observer<Resource<PhotoResultUiModel>> { loadingView?.visibility = View.GONE }

    init {
        loadingView?.visibility = View.VISIBLE
        viewModel.documentPhotoLiveData.observe(lifecycleOwner, resultObserver)
    }

    fun release() {
        viewModel.documentPhotoLiveData.removeObserver(resultObserver)
        loadingView = null
    }
}
