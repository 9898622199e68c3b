/*
 * Runs the face-capture screen. It inflates a layout, binds its views, and shows either a CameraX
 * PreviewView or the fotoapparat CameraView, depending on the view model's CameraX flag. Once the
 * activity exists, it builds the camera and frame processor and wires the click listeners. It also
 * subscribes to the main view model's current step, button state and upload flag, and to the
 * liveness state, so those LiveData values drive the texts, button colours and camera. Camera
 * state is cleared on pause and rebuilt in onStart and onResume, and pending handler work is
 * dropped when the view is destroyed.
 */
package app.gallaza.facecamera

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.ButtonState
import com.gallaza.gallazaSdk.core.ui.view.BaseMainActivity
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import app.core.ui.ViewClickBinder
import verification.sdk.core.facecamera.session.utils.ActivityFrameProcessor
import app.overlay.camera.presenter.CameraPresenter
import sdk.core.impl.liveness.state.LivenessError
import sdk.core.impl.liveness.state.LivenessIdle
import sdk.core.impl.liveness.state.LivenessRetry
import sdk.core.impl.liveness.state.LivenessSuccess
import sdk.core.impl.liveness.state.LivenessUiState
import io.fotoapparat.view.CameraView

/**
 * Fields assigned here without a declaration, such as cameraView, fotoapparat, hintText,
 * instructionView and the handlers, come from CameraSessionBase. onCreateView and onViewCreated
 * fill them, so they are set before onActivityCreated and the observers read them.
 */
class FaceCameraPreviewFragment : CameraSessionBase() {
    private lateinit var rootAppBar: AppBarLayout

    /**
     * The capture button's background tint tracks the button state, while the separate icon view
     * below gets the matching icon tint through applyTint.
     */
    private lateinit var takePhotoFab: ImageView
    private lateinit var takePhotoFabIcon: ImageView
    private lateinit var uploadImageButton: AppCompatImageView
    private lateinit var documentTitle: TextView

    /** Assign views */

    private fun bindViews(view: View) {
        // Called from onCreateView, before any observer is registered. The lateinit fields set in
        // this method would throw if they were read earlier.
        backImageDefault = view.findViewById<ImageView>(R.id.gallaza_imageview_common_back_button)

        val ovalFaceView: ImageView =
            view.findViewById(R.id.gallaza_imageview_face_camera_preview_session_oval_face)
        takePhotoFab = view.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)
        takePhotoFabIcon =
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
        val takePhotoIconView: AppCompatImageView =
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
        uploadImageButton =
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)


        documentTitle =
            view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_title)

        val bottomActionButtons: View =
            view.findViewById(R.id.gallaza_view_camera_preview_session_bottom_action_buttons)

        rootAppBar = view.findViewById(R.id.gallaza_appbarlayout_common)
        // Raising the app bar within its parent keeps it drawn above the camera preview and mask
        // views added in the same layout.
        rootAppBar.bringToFront()

        backTextViewDefault = view.findViewById<TextView>(R.id.gallaza_textview_camera_session_back_title)

        imageView = view.findViewById<ImageView>(R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping)

        instructionLivenessPreviewMask = view.findViewById<View>(R.id.gallaza_view_instructions_camera_session_liveness_mask_preview)

        cameraView = view.findViewById<CameraView>(R.id.gallaza_cameraview_face_camera_preview_session)

        livenessPreviewMask = view.findViewById<View>(R.id.gallaza_view_face_camera_preview_session_liveness_mask_preview)

        // Initialize CameraX preview if it is enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraSessionViewModel.isCameraXEnabled()) {
            // The flag is written back and the PreviewView is shown only on Lollipop or later and
            // only when the view model already reports CameraX enabled. A camera log entry then
            // records it with the session token.
            cameraSessionViewModel.setCameraXEnabled(true)
            viewFinder = view.findViewById<PreviewView>(R.id.camerax_view_finder)
            viewFinder?.visibility = View.VISIBLE
            cameraLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "camerax_face_enabled", gallazaMainViewModel.gallazaSettings.token)
        }

        // This check has no SDK-level condition. Whenever the CameraX flag is set, the fotoapparat
        // CameraView is hidden, leaving only the PreviewView.
        if (cameraSessionViewModel.isCameraXEnabled()) {
            cameraView!!.visibility = View.GONE
        }
    }

    /** Observers */

    private fun observeCurrentStep() {
        // A null step is ignored. Every other step reapplies the frame ratio, instruction,
        // auto-capture, texts, colours and instruction visibility, in that order.
        gallazaMainViewModel.currentStep.observe(viewLifecycleOwner, Observer {
            if (it == null) {
                return@Observer
            }

            setFrameRatio(it.elroTorFrameRatio)
            instructionViewModel.setInstruction(it.instructionEnum)

            // This observer only ever switches auto-capture on. A later step without auto-capture
            // does not turn it off here.
            if (gallazaMainViewModel.isAutoCaptureEnabled()) {
                enableAutoCapture(true)
            }

            // The description view is looked up again on each step from fragmentView.
            // setInstructionTexts writes into it, and setInformationView then hands it to the
            // presenter.
            hintText = fragmentView!!.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
            setInstructionTexts()
            updateUploadAndTextColors()
            instructionView.setInstructionsShown(isInstructionMode)
            instructionView.setInformationView(hintText)
        })
    }

    private fun setInstructionTexts() {
        // The texts are fixed face-session strings, so the step only decides when they are
        // reapplied, not what they say.
        hintText?.text =
            getString(R.string.gallaza_face_camera_preview_session_description_v2)
        documentTitle.text = getString(R.string.gallaza_face_camera_preview_title_v2)
    }

    /** Setups */

    private fun setupCameraPresenter(view: View) {
        // The presenter receives imageView, the back button and the instruction view model, with
        // the two null arguments passed as given. It must exist before onResume calls start and
        // before the step observer calls into it.
        instructionView = (
            CameraPresenter(
                childFragmentManager,
                gallazaMainViewModel,
                view,
                viewLifecycleOwner,
                requireContext(),
                imageView,
                null,
                null,
                backImageDefault,
                instructionViewModel
            )
        )
    }

    private fun setFrameRatio(frameRatio: Float) {
        // The step's ratio only feeds the base class's margin adjustment; nothing else here uses
        // it.
        adjustPreviewMargins(frameRatio)
    }

    private fun observeButtonStates() {
        // An enabled state paints the capture button with the unfocused colours and a disabled
        // state with the focused ones. For example, isEnabled = false gives the focused
        // background, the focused icon tint, and a button that cannot be clicked.
        gallazaMainViewModel.buttonState.observe(viewLifecycleOwner, object : Observer<ButtonState?> {
            override fun onChanged(t: ButtonState?) {
                if (t == null) {
                    return
                }

                Log.d("buttonsStatesession", t.toString())

                if (t.isEnabled) {
                    // Background tinting is applied only on Lollipop and later. The icon tint,
                    // colour filter and enabled flag below are set on every SDK level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePhotoFab.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                                )
                            )
                    }
                } else {
                    // set background color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePhotoFab.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                                )
                            )
                    }
                }

                // Change icon color
                val iconColorRes = if (t.isEnabled) {
                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor
                } else {
                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor
                }
                applyTint(takePhotoFabIcon, iconColorRes)
                // The same colour is set both as a tint on the separate icon view and as a colour
                // filter on the button view itself.
                takePhotoFab.setColorFilter(ContextCompat.getColor(context!!, iconColorRes))
                takePhotoFab.isEnabled = t.isEnabled
            }
        })

        // A null value leaves the upload button's enabled state unchanged. Its visibility is
        // decided separately in updateUploadAndTextColors from the partner info.
        gallazaMainViewModel.uploadEnabled.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(t: Boolean?) {
                if (t == null) {
                    return
                }

                uploadImageButton.isEnabled = t
            }
        })
    }

    /**
     * The colour is resolved through the view's own context, so this call does not depend on the
     * fragment's context.
     */
    private fun applyTint(view: ImageView, @ColorRes colorId: Int) {
        ImageViewCompat.setImageTintList(
            view,
            ColorStateList.valueOf(ContextCompat.getColor(view.context, colorId))
        )
    }

    private fun setupClickListeners() {
        // Tapping capture paints the button in its focused colours and releases the camera.
        // onResume restores the unfocused colours.
        ViewClickBinder.bind(takePhotoFab) {
            resetTakePhotoFocus()
        }

        ViewClickBinder.bind(uploadImageButton) {
            // Before the picker opens, the liveness photo is cleared, pending main-handler work is
            // dropped, and the session is marked inactive with upload open. This keeps queued
            // camera work from firing while the gallery is shown.
            gallazaMainViewModel.setLivenessPhoto(null)
            mainHandler.removeCallbacksAndMessages(null)
            if (activity != null) {
                gallazaMainViewModel.setCameraSessionActive(false)
                gallazaMainViewModel.setUploadOpen(true)

                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                (activity as GallazaMainActivity).setToolbarVisible(false)
                // The gallery request is started from the activity, not the fragment, so the
                // picked image comes back through the activity's onActivityResult.
                activity?.startActivityForResult(pickIntent, BaseMainActivity.GALLERY_REQUEST)
            }
        }
    }

    private fun resetTakePhotoFocus() {
        // Only the tint change depends on the SDK level. Releasing the camera below depends only
        // on an attached activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyTint(
                takePhotoFabIcon,
                R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor
            )
            takePhotoFab.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                    )
                )
        }
        if (activity != null) {
            releaseCamera()
        }
    }

    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        // Only the bold typeface is used, on the back label and the hint. A null bold typeface
        // leaves both unchanged even when a regular one is given, and the safe call skips the hint
        // if it has not been looked up yet.
        if (boldTypeface == null) return
        backTextViewDefault.setTypeface(boldTypeface)
        hintText?.setTypeface(boldTypeface)
    }

    private fun updateUploadAndTextColors() {
        // Returns early when detached, because the colours below are resolved through activity!!.
        if (activity == null) {
            return
        }

        val partnerInfo = gallazaMainViewModel.partnerInfo()
        // Upload shows only when partner info exists and canUpload is true; null partner info
        // hides the button.
        if (partnerInfo?.canUpload == true) {
            uploadImageButton.visibility = View.VISIBLE
        } else {
            uploadImageButton.visibility = View.GONE
        }

        // Instruction mode recolours only the hint. Otherwise the back label also gets the
        // face-session colour.
        if (isInstructionMode) {
            hintText?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                )
            )
        } else {
            backTextViewDefault.setTextColor(resources.getColor(R.color.gallazaFaceSessionBackTextViewColor))
            hintText?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaFaceCameraSessionInformationTextViewColor
                )
            )
        }
    }

    /** Override Methods */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class keeps fragmentView so the step observer can look up the hint view later.
        // onDestroyView clears it.
        fragmentView = inflater.inflate(R.layout.gallaza_fragment_face_camera_preview_session_v2, container, false)
        bindViews(fragmentView!!)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks the camera session active as soon as the view exists. The upload click sets it
        // back to false before opening the gallery.
        gallazaMainViewModel.setCameraSessionActive(true)
        setupCameraPresenter(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initCamera, the frame processor and the configuration must run in this order, because
        // buildCameraConfiguration receives the processor created from the activity just before
        // it.
        initCamera()
        frameProcessor = ActivityFrameProcessor(activity)
        buildCameraConfiguration(frameProcessor)
        setupClickListeners()
        // Custom fonts are applied only when the controller holds settings.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings
            applyTypeface(
                settings.customRegularFont,
                settings.customBoldTypeFace
            )
        }
        // The liveness observer keeps a reference to the fragment. Because it is bound to
        // viewLifecycleOwner, LiveData stops delivering to it once the view is destroyed.
        livenessesViewModel.livenessState().observe(viewLifecycleOwner, FaceLivenessObserver(this))
        // The back image and back label both route to the same handleBackPress.
        backImageDefault.setOnClickListener { handleBackPress() }
        backTextViewDefault.setOnClickListener { handleBackPress() }
        setupObservers()
        observeButtonStates()
        observeCurrentStep()
        setupViews()

        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionFragment")
        // documentType may be null, in which case the concatenated message reads "onDestroy -
        // null".
        cameraLogger?.log(GallazaLoggingTypeEnum.CAMERASESSION.tag, "onDestroy - " + gallazaMainViewModel.documentType?.currentStep, gallazaMainViewModel.gallazaSettings.token)
    }

    override fun onPause() {
        super.onPause()
        // Stopping the camera on pause, dropping its pending starts and clearing the started,
        // preview and capture flags lets onStart and onResume rebuild camera state from scratch.
        fotoapparat?.stop()
        mainHandler.removeCallbacksAndMessages(null)
        gallazaMainViewModel.setCameraActive(false)
        gallazaMainViewModel.setCameraActive(false)
        gallazaMainViewModel.setCapturing(false)
        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    override fun onStart() {
        super.onStart()
        // Resetting runs before startCamera, so a start after onPause begins from the flags
        // onPause cleared rather than any left over.
        resetCameraState()
        startCamera()
        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    override fun onResume() {
        super.onResume()
        // The presenter starts before the camera resumes, and both run on every resume, including
        // the first.
        instructionView.start()
        resumeCamera()
        cameraLogger?.log(GallazaLoggingTypeEnum.CAMERASESSION.tag, "onResume - " + Step.FACE.name, gallazaMainViewModel.gallazaSettings.token)
        LoggingHelper.LogLifecycleInfo("onResumeFaceCameraSessionFragment")
        // Restores the unfocused capture-button colours, undoing the focused look a capture tap
        // applied before the fragment paused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            takePhotoFab.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                    )
                )
        }
        applyTint(takePhotoFabIcon, R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor)
    }

    override fun onDestroyView() {
        LoggingHelper.onDestroyView(FaceCameraPreviewFragment::class.java.simpleName)
        super.onDestroyView()
        // The camera is stopped before its view and fotoapparat references are nulled and
        // released.
        stopCamera()
        instructionView.release()
        cameraView = null
        fotoapparat = null
        releaseCamera()
        (activity as GallazaMainActivity).setSupportActionBar(null)
        // Dropping the inflated view stops the fragment from holding the destroyed hierarchy.
        fragmentView = null

        // Clearing delayHandler removes a pending SuccessRunnable, so it does not call
        // setProcessing after the view is gone.
        mainHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
    }

    /***
     * Observers
     */

    private class FaceLivenessObserver(private val fragment: FaceCameraPreviewFragment) : Observer<LivenessUiState?> {
        /**
         * A null state is skipped. Under full SDK logging, every other state is also printed to
         * the liveness log tag.
         */
        override fun onChanged(state: LivenessUiState?) {
            state?.let {
                if (fragment.gallazaMainViewModel.gallazaSettings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {
                    Log.d(
                        GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                        "liveness UI state: $it"
                    )
                }

                when (it) {
                    is LivenessIdle -> {
                        // Do nothing
                    }
                    is LivenessSuccess -> {
                        // On success, processing is flagged and fotoapparat stops at once. After
                        // 400 ms stopCamera runs, and after 1000 ms processing is cleared, so a
                        // success at t=0 keeps the screen processing for one second.
                        fragment.setProcessing(true)
                        fragment.fotoapparat?.stop()

                        Handler().postDelayed(SuccessStopRunnable(this), 400)

                        fragment.delayHandler.postDelayed(SuccessRunnable(this), 1000)

                        // Resetting to idle means the same success is not handled again when
                        // LiveData redelivers its last value to a new observer.
                        fragment.livenessesViewModel.livenessState().value = LivenessIdle(false, null, false)
                    }
                    is LivenessError -> {
                        // An error leaves processing on and does not reset the state to idle,
                        // unlike the success and retry branches.
                        fragment.setProcessing(true)

                        // The error message is built from the activity, so nothing is posted once
                        // the fragment has been detached. The trailing true and 1200 are passed as
                        // given to GallazaError.
                        if (fragment.activity != null) {
                            fragment.gallazaMainViewModel.handleError(GallazaError(GallazaErrorResponse(ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER, ErrorsHelper.getErrorMessageFromIdentifier(
                                    fragment.activity!!, ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER)), true, 1200))
                        }
                    }
                    is LivenessRetry -> {
                        // A retry shows the state's message, ends processing and resumes the
                        // camera. It then resets to idle so the retry is not replayed.
                        fragment.showRetryMessage(it.message())
                        fragment.setProcessing(false)
                        fragment.resumeCamera()

                        fragment.livenessesViewModel.livenessState().value = LivenessIdle(false, null, false)
                    }
                }
            }
        }

        /** The session stops once the success has shown. */
        private class SuccessStopRunnable(private val observer: FaceLivenessObserver) : Runnable {
            /**
             * Posted with a 400 ms delay on a plain Handler, not on delayHandler.
             */
            override fun run() = observer.fragment.stopCamera()
        }

        /** Processing ends once the checked photo went on. */
        private class SuccessRunnable(private val observer: FaceLivenessObserver) : Runnable {
            /**
             * Posted on delayHandler 1000 ms after success, so it is dropped if onDestroyView
             * clears that handler first.
             */
            override fun run() = observer.fragment.setProcessing(false)
        }
    }
}
