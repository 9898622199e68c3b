/*
 * Hosts an exit step that hands each system back press to ExitViewModel.exit while the fragment is
 * started, instead of the default back navigation. The view model is built lazily from the exit
 * repository of the activity-scoped GallazaMainViewModel, so onViewCreated must fetch that shared
 * view model before the first back press reaches the callback.
 */
package app.review.status

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import app.review.status.viewmodel.ExitViewModel
import com.gallaza.idenfysdk.core.viewmodelextensions.BaseViewModelFactory

open class ExitFragment : Fragment() {

    val viewModel by lazy {
        // The factory is only invoked when no ExitViewModel exists yet for this fragment; it then
        // reads gallazaMainViewModel, which is set in onViewCreated.
        ViewModelProviders.of(this, BaseViewModelFactory {
            ExitViewModel(
                gallazaMainViewModel.exitRepository()
            )
        }).get(ExitViewModel::class.java)
    }

    private lateinit var gallazaMainViewModel: GallazaMainViewModel

    private val backPressCallback = object : OnBackPressedCallback(true) {
        @SuppressLint("LongLogTag")
        override fun handleOnBackPressed() = viewModel.exit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering with this fragment as lifecycle owner keeps the callback active only while
        // the fragment is at least STARTED, which comes after onViewCreated, and removes the
        // callback when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
    }

    private fun clearCache() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
