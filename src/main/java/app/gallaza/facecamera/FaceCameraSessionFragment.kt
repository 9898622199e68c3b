/*
 * Runs the face-capture camera screen. It inflates the layout, stores its views in fields
 * inherited from CameraSessionBase, and builds a CameraPresenter. It then registers view-model
 * observers and a LivenessStateObserver once the activity exists. The lifecycle order matters:
 * onCreateView binds the views, onViewCreated marks the session active and builds the presenter,
 * and onActivityCreated configures the camera and adds the observers. After that, onStart and
 * onResume start the camera and presenter, onPause stops them, and onDestroyView releases them and
 * nulls the view references. The current-step observer moves hintText between two info TextViews,
 * and the text and colour helpers then write to whichever view hintText holds.
 */
package app.gallaza.facecamera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import app.core.ui.ViewClickBinder
import verification.sdk.core.facecamera.session.utils.ActivityFrameProcessor
import app.overlay.camera.presenter.CameraPresenter

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.camerasession.ui.model.ButtonState
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.ElroTorUtils
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R

import io.fotoapparat.result.BitmapPhoto

class FaceCameraSessionFragment : CameraSessionBase() {

    /**
     * Internal so LivenessStateObserver can re-enable it on a retry; otherwise its enabled state
     * follows the view model's button state, and onDestroyView sets it to null.
     */
    internal var takePictureButton: AppCompatImageButton? = null

    /**
     * onCreateView calls this first, and later lifecycle methods dereference backTextViewDefault,
     * backImageDefault and hintText with !! or directly, so it must run before any of them.
     */
    private fun bindViews(rootView: View) {
        val backTextView: TextView = rootView.findViewById(R.id.back_text_view)
        backTextViewDefault = backTextView

        val backImageView: ImageView = rootView.findViewById(R.id.backImage)
        backImageDefault = backImageView

        takePictureButton = rootView.findViewById(R.id.takePictureButton)
        rootView.findViewById<TextView>(R.id.document_overlay_title)
        rootView.findViewById<ImageView>(R.id.face_shoulder_overlay)

        imageView = rootView.findViewById(R.id.imageView)
        instructionLivenessPreviewMask = rootView.findViewById(R.id.gallaza_view_instructions_liveness_mask_preview)
        cameraView = rootView.findViewById(R.id.gallaza_camera_view_face_camera_preview_session)
        livenessPreviewMask = rootView.findViewById(R.id.gallaza_view_liveness_mask_preview)
        hintText = rootView.findViewById(R.id.camera_session_information_text_view)

        // CameraX is switched on only on API 21 or above and when the view model reports support;
        // otherwise viewFinder is not looked up here and keeps its inherited value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraSessionViewModel.isCameraXSupported) {
            cameraSessionViewModel.setCameraXEnabled(true)

            viewFinder = rootView.findViewById(R.id.camerax_view_finder)
            viewFinder?.visibility = View.VISIBLE

            cameraLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "camerax_face_enabled",
                gallazaMainViewModel.gallazaSettings.token
            )
        }

        // This check is separate from the CameraX branch above; the !! assumes the layout contains
        // the legacy preview id.
        if (cameraSessionViewModel.isCameraViewHidden) {
            cameraView!!.visibility = View.GONE
        }
    }

    /**
     * Every non-null step update reapplies the frame ratio, instruction, info view choice, text
     * and colours; a null update is ignored and the previous UI stays as it was.
     */
    private fun observeCurrentStep() {
        gallazaMainViewModel.currentStep.observe(
            viewLifecycleOwner,
            object : Observer<CurrentStepUIViewModel?> {
                override fun onChanged(uiState: CurrentStepUIViewModel?) {
                    if (uiState != null) {
                        applyFrameRatio(uiState.elroTorFrameRatio)

                        instructionViewModel.setInstruction(uiState.instructionEnum)

                        // Instructions mode uses a different session-info TextView and hides the
                        // back controls.
                        if (gallazaMainViewModel.shouldShowInstructions()) {
                            isInstructionMode = true
                            hintText = (
                                fragmentView!!.findViewById<View?>(R.id.camera_session_information_text_view_with_instructions) as TextView?
                            )

                            backImageDefault.visibility = View.GONE
                            backTextViewDefault.visibility = View.GONE
                        } else {
                            hintText = (
                                fragmentView!!.findViewById<View?>(R.id.camera_session_information_text_view) as TextView?
                            )

                            backImageDefault.visibility = View.VISIBLE
                            backTextViewDefault.visibility = View.VISIBLE
                        }

                        // Runs after the session-info view is swapped, so the text and colour land
                        // on the view that is now active.
                        setInstructionText(uiState.sessionInformationTitle)
                        updateTextColors()

                        // The presenter gets the mode and the view now held in hintText, so
                        // presenter updates go to the same view that received the text above.
                        instructionView.setInstructionsShown(isInstructionMode)
                        instructionView.setInformationView(hintText)
                    }
                }
            })
    }

    /**
     * stringIds must hold at least two resource ids. A 0 in slot 1 means slot 0's string is shown
     * as is, e.g. [title, 0] shows the title. Any other slot-1 id is loaded and wrapped by
     * buildSessionInfoText, and slot 0 is then ignored.
     */
    private fun setInstructionText(stringIds: IntArray) {
        if (stringIds[1] == 0) {
            hintText?.text = resources.getString(stringIds[0])
        } else {
            hintText?.text = buildSessionInfoText(resources.getString(stringIds[1]))
        }
    }

    /**
     * Needs imageView, takePictureButton and backImageDefault already set by bindViews; the result
     * becomes instructionView, which observeCurrentStep, onResume and onDestroyView all use.
     */
    private fun initCameraPresenter(rootView: View) {
        instructionView = (
            CameraPresenter(
                childFragmentManager,
                gallazaMainViewModel,
                rootView,
                viewLifecycleOwner,
                requireContext(),
                imageView,
                takePictureButton,
                null,
                backImageDefault,
                instructionViewModel
            )
        )
    }

    /**
     * The ratio comes straight from the step's elroTorFrameRatio and is handed unchanged to the
     * inherited margin logic.
     */
    private fun applyFrameRatio(ratio: Float) {
        adjustPreviewMargins(ratio)
    }

    /**
     * A null state is ignored, so the button keeps its last enabled value.
     */
    private fun observeCaptureButtonState() {
        gallazaMainViewModel.buttonState.observe(
            viewLifecycleOwner,
            object : Observer<ButtonState?> {
                override fun onChanged(buttonState: ButtonState?) {
                    if (buttonState == null) return

                    Log.d("buttonsStatesession", buttonState.toString())
                    takePictureButton?.isEnabled = buttonState.isEnabled
                }
            })
    }

    /**
     * If bindViews found no button, no click handler is attached.
     */
    private fun bindCaptureClick() {
        takePictureButton?.let {
            ViewClickBinder.bind(it) {
                triggerCapture()
            }
        }
    }

    /**
     * A click only calls releaseCamera, and only while the fragment is attached; a click while
     * detached does nothing.
     */
    private fun triggerCapture() {
        if (activity != null) {
            releaseCamera()
        }
    }

    /**
     * Joins three coloured pieces: the part_0 string, the document type padded with one space on
     * each side, and the part_2 string. For "Passport" the result is part_0 + " Passport " +
     * part_2. In instruction mode all three pieces use the instruction colour; otherwise the outer
     * pieces are black and the type is white.
     */
    private fun buildSessionInfoText(documentType: String): SpannableStringBuilder {
        val result = SpannableStringBuilder()

        // The early return keeps the activity!! calls below from running while detached; the
        // caller then shows empty text.
        if (activity == null) {
            result.append("")
            return result
        }

        if (isInstructionMode) {
            result.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )

            result.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                        )
                    ),
                    " $documentType "
                )
            )

            result.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        } else {
            result.append(
                createSpannedText(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack)),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )

            result.append(
                createSpannedText(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite)),
                    " $documentType "
                )
            )

            result.append(
                createSpannedText(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack)),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        }

        return result
    }

    /**
     * The span covers the whole string, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps text added
     * at either edge from taking this colour, so each appended piece keeps its own colour.
     */
    private fun createSpannedText(
        foregroundColorSpan: ForegroundColorSpan,
        textToApplyColorTo: String
    ): SpannableString {
        val spannedText = SpannableString(textToApplyColorTo)

        spannedText.setSpan(foregroundColorSpan, 0, spannedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannedText
    }

    // Only the bold typeface is applied; the regular one is not used here.
    private fun applyTypeface(regularFont: Typeface?, boldTypeFont: Typeface?) {
        // Without a bold face, nothing is restyled and both views keep the layout's typeface.
        if (boldTypeFont == null) return

        // The !! relies on onCreateView having run bindViews before onActivityCreated calls this.
        backTextViewDefault!!.setTypeface(boldTypeFont)

        if (hintText != null) {
            hintText!!.setTypeface(boldTypeFont)
        }
    }

    /**
     * Colours follow the same mode split as buildSessionInfoText. In instruction mode the back
     * label is left untouched, because observeCurrentStep has hidden it.
     */
    private fun updateTextColors() {
        if (activity == null) return

        if (isInstructionMode) {
            hintText?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                )
            )
        } else {
            backTextViewDefault!!.setTextColor(resources.getColor(R.color.gallazaFaceSessionBackTextViewColor))
            hintText?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaFaceCameraSessionInformationTextViewColor
                )
            )
        }
    }

    /**
     * Only the with-instructions layout is inflated, and both info TextView ids used by bindViews
     * and observeCurrentStep are looked up inside it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = (
            inflater.inflate(
                R.layout.gallaza_face_camera_preview_session_fragment_with_instructions,
                container,
                false
            )
        )

        bindViews(fragmentView!!)

        return fragmentView
    }

    /**
     * The presenter is built here, after bindViews and before onActivityCreated, whose step
     * observer and onResume rely on instructionView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gallazaMainViewModel.setCameraSessionActive(true)

        initCameraPresenter(view)
    }

    /**
     * The camera is initialised and configured with a frame processor for the current activity
     * before any observer is registered, so early updates find the camera set up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initCamera()

        frameProcessor = ActivityFrameProcessor(activity)

        buildCameraConfiguration(frameProcessor)

        bindCaptureClick()

        // Fonts apply only when the controller has settings, and this runs before the step
        // observer, so it styles the hintText that bindViews bound.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings

            applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
        }

        // Observing with viewLifecycleOwner ties liveness handling to the view, so it stops when
        // the view is destroyed.
        livenessesViewModel.livenessState().observe(
            viewLifecycleOwner,
            LivenessStateObserver(this)
        )

        backImageDefault.setOnClickListener { view: View -> handleBackPress() }
        backTextViewDefault.setOnClickListener { view: View? -> handleBackPress() }

        // The button-state and step observers are added after the base observers, and setupViews
        // runs last.
        setupObservers()

        observeCaptureButtonState()
        observeCurrentStep()

        setupViews()

        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }

    /**
     * The button is disabled first, then the base implementation runs.
     */
    override fun disableCaptureAndStop() {
        takePictureButton?.isEnabled = false
        super.disableCaptureAndStop()
    }

    /**
     * documentType is read with ?., so a missing one logs as "onDestroy - null".
     */
    override fun onDestroy() {
        super.onDestroy()

        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionFragment")

        cameraLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onDestroy - " + gallazaMainViewModel.documentType?.currentStep,
            gallazaMainViewModel.gallazaSettings.token
        )
    }

    /**
     * The camera stops, its pending starts are dropped and preview, capture and liveness flags are
     * cleared, so a paused fragment reports nothing active.
     */
    override fun onPause() {
        super.onPause()

        fotoapparat?.stop()
        mainHandler.removeCallbacksAndMessages(null)

        gallazaMainViewModel.setCameraActive(false)
        gallazaMainViewModel.setCapturing(false)
        gallazaMainViewModel.setCapturing(false)

        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()

        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    /**
     * The state is reset before startCamera, so each start after onStop begins cleared; onResume
     * then resumes the camera.
     */
    override fun onStart() {
        super.onStart()

        resetCameraState()

        startCamera()

        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    /**
     * The presenter starts before the camera resumes, and the log always names the FACE step
     * rather than reading it from the view model.
     */
    override fun onResume() {
        super.onResume()

        instructionView.start()

        resumeCamera()

        cameraLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onResume - " + Step.FACE.name,
            gallazaMainViewModel.gallazaSettings.token
        )

        LoggingHelper.LogLifecycleInfo("onResumeFaceCameraSessionFragment")
    }

    /**
     * Teardown runs in this order: stop the camera, release the presenter, drop the view and
     * camera references, then release the camera. The action bar and both handlers are cleared
     * last, so queued work such as the state reset posted on delayHandler does not run against a
     * destroyed view.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(FaceCameraSessionFragment::class.java.simpleName)

        super.onDestroyView()

        stopCamera()

        instructionView.release()

        cameraView = null
        fotoapparat = null

        releaseCamera()

        takePictureButton = null

        (activity as GallazaMainActivity).setSupportActionBar(null)

        fragmentView = null

        mainHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Any gallery image is decoded and fed into the normal capture pipeline with rotation 0.
     * A decoding failure is logged, and nothing is processed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null intent, a null URI or a detached fragment means nothing is decoded or processed.
        val selectedImage = data?.getData()

        if (activity != null && selectedImage != null) {
            try {
                val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(
                    activity!!.getContentResolver(),
                    selectedImage
                )

                processCapturedPhoto(BitmapPhoto(bitmap, 0), ElroTorUtils.DEFAULT_SOURCE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
