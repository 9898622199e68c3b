/*
 * Runs a document-photo camera screen that binds its views, switches to a CameraX preview when the
 * device supports it, and reacts to the shared viewModel through LiveData observers. Those
 * observers set the step title, frame ratio and instruction, the capture button's colours and
 * enabled state, upload enablement, and the visibility of the cropping placeholder. onCreateView
 * binds views and onViewCreated builds the CameraPresenter from them. onActivityCreated then wires
 * buttons, fonts, observers and the camera session, so views must be bound before the presenter
 * and the observers run. onResume starts the camera after a delay, onPause stops it and cancels
 * pending posts, and onDestroyView releases the presenter, the camera and the custom shape views.
 */
package app.elrotor

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.ButtonState
import com.gallaza.gallazaSdk.core.ui.view.BaseMainActivity
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.ActionBarHelper
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallazaSdk.R
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import app.core.ui.ViewClickBinder
import app.overlay.camera.presenter.CameraPresenter

/**
 * Fills the views and camera fields inherited from BaseCameraSessionFragment. It drives the
 * session through the shared viewModel, cameraPresenter and handler, and sends back navigation to
 * the host through cameraSessionListener.
 */
class ElroTorFragment : BaseCameraSessionFragment() {
    private lateinit var takePhotoFabV2: ImageView
    private lateinit var uploadImageButtonV2: AppCompatImageView
    private lateinit var takePhotoFabIconV2: ImageView
    private lateinit var gallazaMainRootAppBarV2: AppBarLayout
    private lateinit var documentTitleV2: TextView
    private var cache: HashMap<Any, Any>? = null

    /**
     * Runs from onCreateView, before any observer or presenter exists, so every lateinit view here
     * is set before later code reads it. CameraX needs both API 21+ and the settings flag; when
     * both hold, it is enabled, its preview is shown, and the switch is logged with the session
     * token.
     */
    private fun setupViews(view: View) {
        if (Build.VERSION.SDK_INT >= 21 && cameraSettings.isCameraXSupported) {
            cameraSettings.setCameraXEnabled(true)
            previewView = view.findViewById<PreviewView>(R.id.camerax_view_finder)
            previewView?.visibility = View.VISIBLE
            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.getTag(),
                "camerax_doc_enabled",
                viewModel.gallazaSettings.token
            )
        }
        // Raises the app bar in its parent's z-order so the camera preview siblings do not draw
        // over it.
        gallazaMainRootAppBarV2 = view.findViewById(R.id.gallaza_appbarlayout_common)
        gallazaMainRootAppBarV2.bringToFront()

        uploadImageButtonV2 = view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)
        takePhotoFabV2 = view.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)
        takePhotoFabIconV2 = view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
        documentTitleV2 =
            view.findViewById<TextView>(R.id.gallaza_textview_camera_session_instructions_information_title)

        backImage = view.findViewById<ImageView>(R.id.gallaza_imageview_common_back_button)
        backTextView = view.findViewById<TextView>(R.id.gallaza_textview_camera_session_back_title)
        cameraView = view.findViewById<CameraView>(R.id.gallaza_cameraview_document_camera_preview_session)
        focusView = view.findViewById<FocusView>(R.id.gallaza_focusview_document_camera_preview_session)
        imageView = view.findViewById(R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping)
        //set custom view holder
        customShapes = view.findViewById(R.id.gallaza_relativelayout_document_camera_preview_session_customviewholder)
        // WRAP_CONTENT is -2, so the frame starts with -2f until the first current step supplies
        // its real ratio.
        setElroTorFrameRatio(RelativeLayout.LayoutParams.WRAP_CONTENT.toFloat())
        // Points at the initial information view first; observeCurrentStep and onGrantResults
        // later repoint this field to the instructions description view.
        sessionInformationTextView = view.findViewById<TextView>(R.id.camera_session_information_text_view)
        customShapes!!.visibility = View.VISIBLE
        if (cameraSettings.isCameraViewHidden) {
            cameraView!!.visibility = View.GONE
        }
    }

    /**
     * Ignores null steps. Each step updates the instruction, title and frame ratio, and flags
     * needsRefresh when a retake was requested. It then moves the information field to the
     * description view and hands that view and the orientation to the presenter. Within this
     * class, the back listeners are attached only here, so they take effect once the first step
     * arrives.
     */
    private fun observeCurrentStep() {
        viewModel.currentStep.observe(viewLifecycleOwner, Observer<CurrentStepUIViewModel?> { currentStepUIViewModel ->
            if (currentStepUIViewModel == null) {
                return@Observer
            }
            instructionManager.setInstruction(currentStepUIViewModel.instructionEnum)
            setDocumentTitle(currentStepUIViewModel.cameraSessionTitleV2)
            setElroTorFrameRatio(currentStepUIViewModel.elroTorFrameRatio)
            if (viewModel.isRetakeRequested) {
                needsRefresh = true
            }
            sessionInformationTextView = rootView!!.findViewById<TextView>(R.id.gallaza_textview_camera_session_instructions_information_description)
            showInformationDescription()
            screenRotation.let { cameraPresenter.setOrientation(it) }
            cameraPresenter.setInformationView(sessionInformationTextView)
            setSessionInformationTitle(currentStepUIViewModel.sessionInformationTitle)
            setCameraPreviewVisible(true)
            setClickListeners()
        })
    }

    private fun showInformationDescription() {
        sessionInformationTextView?.text = getString(R.string.gallaza_document_camera_preview_session_view_information_description_v2)
    }

    /**
     * A defined step shows its string resource and an undefined step shows its preformatted text;
     * null or any other subtype leaves the current title unchanged.
     */
    private fun setDocumentTitle(cameraSessionTitle: IdentificationStepTextViewModel?) {
        if (cameraSessionTitle is IdentificationStepTextViewModelStepIsDefined) {
            documentTitleV2.text = resources.getString(cameraSessionTitle.resTitle)
        } else if (cameraSessionTitle is IdentificationStepTextViewModelStepIsNotDefined) {
            documentTitleV2.text = cameraSessionTitle.customFormattedUnknownStepTitle
        }
    }

    /**
     * Shows the information text before observing. true makes the cropping placeholder VISIBLE,
     * false makes it INVISIBLE so it keeps its layout space, and null changes nothing.
     */
    private fun observeUploadVisibility() {
        sessionInformationTextView?.visibility = View.VISIBLE

        viewModel.imageVisibility.observe(viewLifecycleOwner, Observer<Boolean?> { uploadVisibility ->
            uploadVisibility?.let {
                imageView.visibility = if (uploadVisibility) View.VISIBLE else View.INVISIBLE
                return@Observer
            }
        })

    }

    /**
     * Passes imageView, focusView, backImage and instructionManager, so it must run after
     * setupViews has bound them. It is called from onViewCreated, before observeCurrentStep can
     * use cameraPresenter.
     */
    private fun initPresenter(view: View) {
        cameraPresenter = CameraPresenter(childFragmentManager, viewModel, view, viewLifecycleOwner, requireContext(), imageView, null, focusView, backImage, instructionManager)

    }

    private fun setClickListeners() {
        backTextView.setOnClickListener { _ ->
            handleBackPress()
        }
        backImage.setOnClickListener {
            handleBackPress()
        }
    }

    /**
     * An enabled state uses the "UnFocused" background and tint colours and a disabled state uses
     * the "Focused" ones. For example, isEnabled=false gives the Focused background (API 21+
     * only), the Focused icon tint and a disabled FAB. The icon tint and enabled flag are applied
     * on every API level. Null states are skipped.
     */
    private fun observeButtonStates() {
        viewModel.buttonState.observe(viewLifecycleOwner, Observer<ButtonState?> { buttonStateWrapper ->
            if (buttonStateWrapper == null) {
                return@Observer
            }

            Log.d("buttonsStatesession", buttonStateWrapper.toString())
            if (buttonStateWrapper.isEnabled) {
                if (Build.VERSION.SDK_INT >= 21) {
                    takePhotoFabV2.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context!!, R.color.gallazaElroTorPreviewSessionTakePhotoButtonUnFocusedBackgroundColor)
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    takePhotoFabV2.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context!!, R.color.gallazaElroTorPreviewSessionTakePhotoButtonFocusedBackgroundColor)
                    )
                }
            }
            tintIcon(
                takePhotoFabIconV2,
                if (buttonStateWrapper.isEnabled) R.color.gallazaElroTorPreviewSessionTakePhotoButtonUnFocusedTintColor else R.color.gallazaElroTorPreviewSessionTakePhotoButtonFocusedTintColor
            )
            takePhotoFabV2.setColorFilter(if (buttonStateWrapper.isEnabled) R.color.gallazaElroTorPreviewSessionTakePhotoButtonUnFocusedTintColor else R.color.gallazaElroTorPreviewSessionTakePhotoButtonFocusedTintColor)
            takePhotoFabV2.isEnabled = buttonStateWrapper.isEnabled
        })
        // The upload button's enabled flag tracks uploadEnabled; null values are skipped and keep
        // the last state.
        viewModel.uploadEnabled.observe(viewLifecycleOwner, Observer<Boolean?> { uploadEnabled ->
            if (uploadEnabled == null) {
                return@Observer
            }
            uploadImageButtonV2.isEnabled = uploadEnabled
        })
    }

    /**
     * Resolves the colour through the icon's own context and applies it as a single-colour tint
     * list.
     */
    private fun tintIcon(icon: ImageView, @ColorRes color: Int) {
        ImageViewCompat.setImageTintList(
            icon,
            ColorStateList.valueOf(ContextCompat.getColor(icon.context, color))
        )
    }

    /**
     * The take-photo click only resets the button and restarts the camera. The upload click first
     * drops every pending handler post, including the delayed camera start from onResume. It then
     * marks the session inactive and upload open, hides the toolbar, and opens the gallery picker.
     * The result goes to the activity under GALLERY_REQUEST, not to this fragment.
     */
    private fun setupButtonActions() {
        ViewClickBinder.bind(takePhotoFabV2) { resetTakePhotoButton() }
        ViewClickBinder.bind(uploadImageButtonV2) {
            handler.removeCallbacksAndMessages(null)
            if (activity != null) {
                viewModel.setCameraSessionActive(false)
                viewModel.setUploadOpen(true)
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                (activity as GallazaMainActivity).setToolbarVisible(false)
                activity?.startActivityForResult(intent, BaseMainActivity.GALLERY_REQUEST)
            }
        }
    }

    /**
     * Puts the button into the Focused colours, the same ones the observer uses for a disabled
     * state. The camera restarts only while an activity is attached.
     */
    private fun resetTakePhotoButton() {
        if (Build.VERSION.SDK_INT >= 21) {
            tintIcon(takePhotoFabIconV2, R.color.gallazaElroTorPreviewSessionTakePhotoButtonFocusedTintColor)
            takePhotoFabV2.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.gallazaElroTorPreviewSessionTakePhotoButtonFocusedBackgroundColor))
        }
        if (activity != null) {
            restartCamera()
        }
    }

    /**
     * Only the bold typeface is applied, to the information text and the back label; when it is
     * null both keep their current fonts.
     */
    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        if (boldTypeface == null) return
        sessionInformationTextView?.typeface = boldTypeface
        backTextView.typeface = boldTypeface
    }

    /**
     * Does nothing without an activity. Hides the button with GONE, so it takes no space, when
     * partner info is missing or canUpload is false. It runs after view creation and again after
     * permission results.
     */
    private fun updateUploadButton() {
        if (activity == null) {
            return
        }
        // Upload is offered only when the partner allows it
        val partnerInfo: PartnerInfo? = viewModel.partnerInfo()
        if (partnerInfo == null || !partnerInfo.canUpload) {
            uploadImageButtonV2.visibility = View.GONE
        } else {
            uploadImageButtonV2.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the inflated root in rootView, because the step observer and onGrantResults later look
     * up views through it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.gallaza_fragment_document_camera_preview_session_v2, container, false)
        setupViews(rootView!!)
        return rootView
    }

    /**
     * Marks the session active before building the presenter and setting upload visibility.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.setCameraSessionActive(true)
        initPresenter(view)
        updateUploadButton()
    }

    /**
     * The listener is stored only when the host implements CameraSessionListener. handleBackPress
     * dereferences it with !!, so back navigation needs such a host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CameraSessionListener) {
            val listener = context
            cameraSessionListener = listener
        }
        super.onAttach(context)
    }

    /**
     * Drops the host reference so the detached activity is not held by this fragment.
     */
    override fun onDetach() {
        super.onDetach()
        if (cameraSessionListener != null) {
            cameraSessionListener = null
        }
    }

    /**
     * Buttons and fonts are set up before the observers, and the observers before
     * initCameraSession. Fonts are applied only when the controller has settings.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        actionBarHelper = ActionBarHelper(activity)
        setupButtonActions()

        val controller = GallazaController.getInstance()

        if (controller.getSettings() != null) {
            val settings: GallazaSettings = GallazaController.getInstance().getSettings()
            applyTypeface( settings.customRegularFont, settings.customBoldTypeFace)
        }
        observeUploadVisibility()
        observeButtonStates()
        observeCurrentStep()
        initCameraSession()
    }

    /**
     * Logs the current step with the session token when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyElroTorSession")
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.getTag(),
            "onDestroy - " + viewModel.documentType?.currentStep,
            viewModel.gallazaSettings.token
        )
    }

    /**
     * Stops the camera, then removes every handler callback so the 100 ms start posted in onResume
     * cannot fire after pausing. It also clears the active and capturing flags.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat?.stop()
        handler.removeCallbacksAndMessages(null)
        viewModel.setCameraActive(false)
        viewModel.setCapturing(false)
        LoggingHelper.LogLifecycleInfo("onPauseElroTorSession")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopElroTorSession")
    }

    /**
     * Makes the preview visible and starts the camera on each start, before onResume posts the
     * delayed start.
     */
    override fun onStart() {
        super.onStart()
        setCameraPreviewVisible(true)
        startCamera()

        LoggingHelper.LogLifecycleInfo("onStartElroTorSession")
    }

    override fun onResume() {
        super.onResume()
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.getTag(),
            "onResume - " + viewModel.documentType?.currentStep,
            viewModel.gallazaSettings.token
        )
        // The presenter starts right away, ahead of the delayed camera start below.
        cameraPresenter.start()
        LoggingHelper.LogLifecycleInfo("onResumeElroTorSession")
        // The camera start is delayed 100 ms after resume rather than run inside onResume.
        // onCameraReady runs only after that delayed start call; onPause drops both.
        handler.postDelayed(Runnable {
            fotoapparat?.start()
            onCameraReady()
        }, 100)
    }

    /**
     * Removes the pre-draw listener while rootView's tree observer is still reachable. It then
     * releases the presenter, clears the camera references and releases the camera. With an
     * activity attached it also clears the support action bar, empties the custom shape holder and
     * clears the cache. With no activity attached it throws TypeCastException after the camera
     * release.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(ElroTorFragment::class.java.simpleName)
        if (onPreDrawListener != null) {
            rootView?.viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
        }
        onPreDrawListener = null
        super.onDestroyView()
        cameraPresenter.release()
        focusView = null
        cameraView = null
        fotoapparat = null
        releaseCamera()
        if (activity != null) {
            (activity as GallazaMainActivity).setSupportActionBar(null)
            val rootView: ViewGroup? = customShapes
            if (rootView != null) {
                val count: Int = rootView.getChildCount()
                // Removes children from the last index down so the remaining indices stay valid;
                // with 3 children it removes 2, then 1, then 0.
                for (i in count - 1 downTo 0) {
                    val view: View? = rootView.getChildAt(i)
                    if (view != null) {
                        rootView.removeViewAt(i)
                    }
                }
                customShapes = null
            }
            clearCache()
            return
        } else throw TypeCastException("null cannot be cast to non-null type com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity")
    }

    /**
     * Logs the step, then asks the host to navigate back with true; it requires
     * cameraSessionListener to be set in onAttach.
     */
    fun handleBackPress() {
        viewModel.logger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.getTag(),
            "onBackPressed - " + viewModel.documentType?.currentStep,
            viewModel.gallazaSettings.token
        )
        cameraSessionListener!!.onBackNavigationRequested(true)
    }

    /**
     * Only the PASSPORT instruction swaps views. It hides the initial information view, moves the
     * field to the description view, shows it with the description text and the instruction
     * colour, and flags needsRefresh. For every instruction, super runs next and then the upload
     * button visibility is refreshed.
     */
    override fun onGrantResults(grantResults: IntArray?) {
        if (instructionManager.currentInstruction() === InstructionEnum.PASSPORT) {
            needsRefresh = true
            sessionInformationTextView = rootView!!.findViewById<TextView>(R.id.camera_session_information_text_view)
            sessionInformationTextView?.visibility = View.GONE
            sessionInformationTextView = rootView!!.findViewById<TextView>(R.id.gallaza_textview_camera_session_instructions_information_description)
            sessionInformationTextView?.visibility = View.VISIBLE
            showInformationDescription()
            sessionInformationTextView?.setTextColor(resources.getColor(R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor))

        }
        super.onGrantResults(grantResults)
        updateUploadButton()
    }


    /**
     * Empties the map when one exists; a null map makes this a no-op.
     */
    override fun clearCache() {
        cache?.clear()
    }
}
