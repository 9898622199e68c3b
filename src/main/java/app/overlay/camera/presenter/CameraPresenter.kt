package app.overlay.camera.presenter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import app.camera.capture.GallazaMainViewModel
import com.gallazaSdk.R
import io.fotoapparat.view.FocusView
import verification.sdk.core.instruction.ui.viewmodel.InstructionViewModel

/**
 * Presents a camera screen's overlay: the frame image, the focus view and the information text,
 * kept upright and shown or covered by the instructions; while started, the screen's camera is
 * active for the flow.
 */
class CameraPresenter(
    private val fragmentManager: FragmentManager,
    private val viewModel: GallazaMainViewModel,
    private val view: View?,
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private var overlayImage: ImageView?,
    private var takePictureButton: View?,
    private var focusView: FocusView?,
    private var backButton: ImageView?,
    private val instructionManager: InstructionViewModel
) {
    private var informationView: TextView? = null
    private var instructionsShown = false

    /** While the instructions are shown they cover the frame; the information text stays. */
    fun setInstructionsShown(shown: Boolean) {
        instructionsShown = shown
        overlayImage?.visibility = if (shown) View.INVISIBLE else View.VISIBLE
    }

    /**
     * While the instructions are shown the information goes to their own text view: it is shown,
     * and the plain information band is not shown empty beside it.
     */
    fun setInformationView(informationView: TextView?) {
        this.informationView = informationView
        if (!instructionsShown || informationView == null) return
        informationView.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.camera_session_information_text_view)
            ?.takeIf { it !== informationView && it.text.isNullOrEmpty() }?.visibility = View.GONE
    }

    /** Keeps the overlay upright when the screen turns by the given degrees. */
    fun setOrientation(degrees: Int) {
        overlayImage?.rotation = -degrees.toFloat()
        informationView?.rotation = -degrees.toFloat()
    }

    fun start() {
        focusView?.visibility = View.VISIBLE
        viewModel.setCameraActive(true)
    }

    /** Back to the step's start: its instruction and the frame shown again. */
    fun reset() {
        instructionManager.setInstruction(viewModel.currentStep.value?.instructionEnum)
        setInstructionsShown(instructionsShown)
    }

    fun release() {
        viewModel.setCameraActive(false)
        overlayImage = null
        takePictureButton = null
        focusView = null
        backButton = null
        informationView = null
    }
}
