/*
 * Shows a waiting screen while a manual review runs, updating a timer label and moving on once a
 * result arrives. ReviewWaitingViewModel publishes ManualReviewingState through reviewingState,
 * and observeState sends each state either to the label or to the activity's navigator. An
 * approved status opens the approved screen, while any other status, or Finished, opens results.
 * The back press and the terminate button both raise the same confirmation dialog, whose positive
 * button asks the view model to terminate. onViewCreated must fetch the shared
 * GallazaMainViewModel before observeState, since observeState is the first access that builds the
 * view model.
 */
package app.review.status

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import app.review.state.ReviewState
import app.review.status.viewmodel.ReviewWaitingViewModel
import app.ui.dialogs.negativeButton
import app.ui.dialogs.positiveButton
import app.ui.dialogs.showDialog
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.identificationresults.presentation.state.ManualReviewingState
import com.gallaza.idenfysdk.core.viewmodelextensions.BaseViewModelFactory
import com.gallazaSdk.R

class ManualReviewWaitingFragment : Fragment() {

    private lateinit var timer: TextView
    private lateinit var terminateButton: Button
    private lateinit var gallazaMainViewModel: GallazaMainViewModel

    /**
     * Creating the view model force-unwraps manualReviewData(), so a null value from the shared
     * view model throws NullPointerException on first access. The factory runs only when no
     * ReviewWaitingViewModel is already stored for this fragment.
     */
    private val viewModel: ReviewWaitingViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            ReviewWaitingViewModel(
                gallazaMainViewModel.manualReviewData()!!,
                gallazaMainViewModel.sdkComponent().schedulerProvider()
            )
        }).get(ReviewWaitingViewModel::class.java)
    }

    private val backPressCallback = object : OnBackPressedCallback(true) {
        @SuppressLint("LongLogTag")
        override fun handleOnBackPressed() = showTerminateDialog()
    }


    private fun observeState() {
        // The observer is bound to the view lifecycle, so updates stop at onDestroyView, and a
        // recreated view gets a fresh observer that receives the latest state.
        viewModel.reviewingState().observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                ManualReviewingState.Waiting -> {}
                is ManualReviewingState.TimerTick -> timer.text = state.time()
                is ManualReviewingState.StatusReceived -> handleState(state.status())
                is ManualReviewingState.Finished -> openNextScreen()
            }
        })
    }

    private fun openNextScreen() {
        requireActivity().supportFragmentManager.also {
            (requireActivity() as GallazaMainActivity).navigator().openResults(it)
        }
    }

    /**
     * isApproved chooses between the two destinations, and both go through the activity's
     * supportFragmentManager rather than this fragment's child manager.
     */
    private fun handleState(state: ReviewState) {
        requireActivity().supportFragmentManager.also {
            if (state.isApproved()) {
                (requireActivity() as GallazaMainActivity).navigator().openApproved(it)
            } else {
                (requireActivity() as GallazaMainActivity).navigator().openResults(it)
            }
        }
    }

    private fun stopSession() = viewModel.terminate()

    private fun showTerminateDialog() {
        // Only the positive button carries an action here; the negative one is given just its
        // label.
        requireActivity().showDialog(true, true) {
            positiveButton(
                getString(R.string.gallaza_alert_positive_button_manual_reviewing_status_waiting_terminate_information)
            ) { stopSession() }

            negativeButton(getString(R.string.gallaza_alert_negative_button_manual_reviewing_status_waiting_terminate_information))

            setTitle(getString(R.string.gallaza_alert_title_manual_reviewing_status_waiting_terminate_information))
            setMessage(getString(R.string.gallaza_alert_message_manual_reviewing_status_waiting_terminate_information))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.gallaza_fragment_manual_reviewing_status_waiting_v2, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is assigned first because observeState below triggers the lazy view model, whose
        // factory reads this property. The timer view is also found before any TimerTick can be
        // delivered.
        gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
        timer =
            view.findViewById(R.id.gallaza_textview_manual_reviewing_status_waiting_timer_title)
        terminateButton =
            view.findViewById(R.id.gallaza_button_manual_reviewing_status_waiting_terminate)

        terminateButton.setOnClickListener { showTerminateDialog() }
        observeState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
