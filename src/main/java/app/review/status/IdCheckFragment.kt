/*
 * Intercepts back presses and shows or hides the host activity's loading dialog for an ID check
 * step. Its IdCheckViewModel is assembled lazily from repositories, a scheduler provider and a
 * fresh ResultsConfig, and all of these except the config come from the shared
 * GallazaMainViewModel. Nothing in the class assigns that shared view model, so whoever creates or
 * extends the fragment must set gallazaMainViewModel before observeEvents runs or a back press
 * arrives.
 */
package app.review.status

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import app.review.config.ResultsConfig
import app.review.status.viewmodel.IdCheckViewModel
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.IdCheckEvent
import com.gallaza.idenfysdk.core.extensions.livedataextensions.EventObserver
import com.gallaza.idenfysdk.core.viewmodelextensions.BaseViewModelFactory

open class IdCheckFragment : Fragment() {

    /**
     * Built on first access, and the factory reads gallazaMainViewModel, so that property must be
     * assigned before viewModel is first touched or lateinit throws.
     */
    val viewModel: IdCheckViewModel by lazy {
        ViewModelProviders.of(
            this,
            BaseViewModelFactory {
                IdCheckViewModel(
                    gallazaMainViewModel.idCheckRepository(),
                    gallazaMainViewModel.identificationRepository(),
                    gallazaMainViewModel.sessionRepository(),
                    ResultsConfig(),
                    gallazaMainViewModel.settingsRepository(),
                    gallazaMainViewModel.resultsRepository(),
                    gallazaMainViewModel.sdkComponent().schedulerProvider()
                )
            })[IdCheckViewModel::class.java]
    }

    lateinit var gallazaMainViewModel: GallazaMainViewModel

    private val backPressCallback = object : OnBackPressedCallback(true) {
        @SuppressLint("LongLogTag")
        override fun handleOnBackPressed() {
            // The callback stays enabled, so when canNavigateBack is false the press is still
            // consumed and nothing happens. When it is true, the host, which must be a
            // GallazaMainActivity for the cast to hold, navigates back.
            if (viewModel.canNavigateBack()) {
                (activity as GallazaMainActivity).navigateBack()
            }
        }
    }

    fun observeEvents() {
        // Must be called while a view exists, since viewLifecycleOwner throws otherwise, and the
        // observer is removed when that view is destroyed. Any other IdCheckEvent value is
        // ignored.
        gallazaMainViewModel.idCheckEvents().observe(viewLifecycleOwner, EventObserver { event ->
            when (event) {
                IdCheckEvent.HideLoading -> (activity as GallazaMainActivity).loadingDialog()?.dismiss()
                IdCheckEvent.ShowLoading -> (activity as GallazaMainActivity).showLoadingDialog()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    private fun clearCache() {}

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
