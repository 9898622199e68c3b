/*
 * Runs the document-capture camera screen, binding views from one layout, feeding them to a
 * CameraPresenter and reacting to view model LiveData for the current step, image visibility and
 * shutter button state. Each step sets the instruction, frame ratio, overlay title and information
 * text, and can switch to the instructions text view. Call order matters: onCreateView binds
 * views, onViewCreated builds the presenter, and onActivityCreated adds observers and sets up the
 * session. The camera is started in onStart, fotoapparat is started 100 ms after onResume and
 * stopped in onPause, and onDestroyView releases views and camera. An image returned through
 * onActivityResult is handed to processPhoto as a gallery photo.
 */
package app.elrotor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.ActionBarHelper
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R

import app.core.ui.ViewClickBinder
import app.overlay.camera.presenter.CameraPresenter

import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

import java.io.IOException

/**
 * Fragment for one document-capture step; most of its view and camera fields live in
 * BaseCameraSessionFragment and are filled here.
 */
class ElroTorSessionFragment : BaseCameraSessionFragment() {
    private var takePictureButton: AppCompatImageButton? = null
    private var overlayTitleView: TextView? = null
    /**
     * Emptied by clearCache, which onDestroyView calls last.
     */
    private var cacheMap: HashMap<*, *>? = null
    private fun initViews(view: View) {
        // The CameraX finder is only enabled on API 21 and up and when the camera settings report
        // CameraX support; otherwise the finder keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= 21 && cameraSettings.isCameraXSupported) {
            cameraSettings.setCameraXEnabled(true)
            previewView = view.findViewById<PreviewView>(R.id.camerax_view_finder)
            previewView?.visibility = View.VISIBLE
            // The log entry is keyed by the session token from the view model settings.
            sessionLogger?.let { logger ->
                logger.log(GallazaLoggingTypeEnum.CAMERALOG.tag,
                    "camerax_doc_enabled",
                    viewModel.gallazaSettings.token)
            }
        }

        overlayTitleView = view.findViewById<TextView>(R.id.document_overlay_title)
        takePictureButton = view.findViewById<AppCompatImageButton>(R.id.takePictureButton)
        backImage = view.findViewById<ImageView>(R.id.backImage)
        backTextView = view.findViewById<TextView>(R.id.back_text_view)
        cameraView =
            view.findViewById<CameraView>(R.id.gallaza_camera_view_document_camera_preview_session)
        focusView = view.findViewById<FocusView>(R.id.gallaza_focus_view_document_camera_session)
        imageView = view.findViewById<ImageView>(R.id.imageView)
        customShapes = view.findViewById<RelativeLayout>(R.id.custom_shapes)
        sessionInformationTextView =
            view.findViewById<TextView>(R.id.camera_session_information_text_view)
        // The custom shape layer is always shown here; onDestroyView later removes all its
        // children.
        customShapes!!.visibility = View.VISIBLE

        // With the hidden-camera setting, the fotoapparat view is GONE, so it takes no layout
        // space.
        if (cameraSettings.isCameraViewHidden) {
            cameraView!!.visibility = View.GONE
        }
    }

    private fun observeCurrentStep() {
        // Bound to viewLifecycleOwner so updates stop when the view is destroyed; a null step is
        // skipped.
        viewModel.currentStep.observe(viewLifecycleOwner) { currentStep ->
            if (currentStep == null) return@observe
            instructionManager.setInstruction(currentStep.instructionEnum)
            setElroTorFrameRatio(currentStep.elroTorFrameRatio)
            updateOverlayTitle(currentStep.overlayTitle)
            // The text view is swapped before any text is set, so setSessionInformation writes
            // into the instructions view and the presenter receives that same view.
            if (viewModel.shouldShowInstructions()) {
                isInstructionMode = true
                sessionInformationTextView =
                    rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            }
            setSessionInformation(currentStep.sessionInformationTitle)
            cameraPresenter.setInstructionsShown(isInstructionMode)
            cameraPresenter.setInformationView(sessionInformationTextView)
            setSessionInformationTitle(currentStep.sessionInformationTitle)
            // May override the choices above: a passport instruction forces instruction mode and
            // another text view swap.
            updateInstructions(instructionIds)
            // Runs on each step, but setOnClickListener replaces the previous listener, so each
            // back control keeps one handler.
            setClickListeners()
        }
    }

    /**
     * The pair's second value is literal text and wins when present; otherwise the first value is
     * a string resource. For five known defaults, a string of a fixed name in the host app
     * replaces it. For example, on the passport front step, if the host app defines
     * gallaza_overlay_title_passport, that text is shown.
     */
    private fun updateOverlayTitle(overlayTitle: Pair<Int, String?>?) {
        if (overlayTitleView == null) {
            return
        }
        // The pair must be non-null when the title view exists.
        if (overlayTitle!!.second != null) {
            overlayTitleView!!.text = overlayTitle.second
        } else {
            overlayTitleView!!.text = resources.getString(overlayTitle.first!!)
            // The host app may override the default titles with its own string resources
            if (overlayTitle.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front) {

                // getIdentifier returns 0 when the app package has no string of that name, so the
                // default title set above stays.
                val id = resources.getIdentifier("gallaza_overlay_title_passport",
                    "string",
                    this.context!!.packageName)
                if (id != 0) {
                    overlayTitleView!!.text = resources.getString(id)
                }
            }
            if (overlayTitle.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_cover) {

                val id = resources.getIdentifier("gallaza_overlay_title_passport_cover",
                    "string",
                    this.context!!.packageName)
                if (id != 0) {
                    overlayTitleView!!.text = resources.getString(id)
                }
            }
            if (overlayTitle.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_proof_of_address) {
                val id = resources.getIdentifier("gallaza_overlay_title_utility_bill",
                    "string",
                    this.context!!.packageName)
                if (id != 0) {
                    overlayTitleView!!.text = resources.getString(id)
                }
            }

            if (overlayTitle.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front) {
                val id = resources.getIdentifier("front_document_element_text",
                    "string",
                    this.context!!.packageName)
                if (id != 0) {
                    overlayTitleView!!.text = resources.getString(id)
                }
            }

            if (overlayTitle.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back) {
                val id = resources.getIdentifier("back_document_element_text",
                    "string",
                    this.context!!.packageName)
                if (id != 0) {
                    overlayTitleView!!.text = resources.getString(id)
                }
            }
        }
    }

    /**
     * Index 0 is a plain message resource and index 1 a document name resource, so the array needs
     * at least two entries. [A, 0] shows the text of A as is; [A, B] shows the three-part sentence
     * built around the text of B.
     */
    private fun setSessionInformation(sessionInformationTitlesID: IntArray?) {
        if (sessionInformationTitlesID!![1] == 0) {
            sessionInformationTextView?.text = resources.getString(
                sessionInformationTitlesID[0]
            )
        } else {
            sessionInformationTextView?.text =
                buildInstructionText(resources.getString(sessionInformationTitlesID[1]))
        }
    }

    /**
     * Both text views are shown once before observing. The image view uses INVISIBLE rather than
     * GONE, so it keeps its place in the layout while hidden.
     */
    private fun observeImageVisibility() {
        sessionInformationTextView?.visibility = View.VISIBLE
        overlayTitleView?.visibility = View.VISIBLE
        viewModel.imageVisibility.observe(viewLifecycleOwner) { isVisible ->
            if (isVisible != null) {
                imageView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * Needs initViews to have run, since the shutter button, focus view, back image and image view
     * are passed as they are now; the presenter then uses them in onResume and onDestroyView.
     */
    private fun setupCameraPresenter(view: View?) {
        val fragmentManager = childFragmentManager
        val viewModel = viewModel
        val viewLifecycleOwner = viewLifecycleOwner
        val requireContext = requireContext()
        val imageView = imageView
        cameraPresenter = CameraPresenter(fragmentManager,
            viewModel,
            view,
            viewLifecycleOwner,
            requireContext,
            imageView,
            takePictureButton,
            focusView,
            backImage,
            instructionManager)
    }

    private fun setClickListeners() {
        backTextView.setOnClickListener { v: View? -> onBackPressed() }
        backImage.setOnClickListener { v: View? -> onBackPressed() }
    }

    /**
     * The shutter button follows each button state from the view model; null states are ignored.
     */
    private fun observeButtonState() {
        viewModel.buttonState.observe(viewLifecycleOwner) { buttonState ->
            if (buttonState == null) return@observe
            Log.d("buttonsStatesession", buttonState.toString())
            takePictureButton?.isEnabled = buttonState.isEnabled
        }
    }

    /**
     * A shutter tap runs the bound action, which restarts the camera.
     */
    private fun setupTakePictureButton() {
        takePictureButton?.let {
            ViewClickBinder.bind(it) {
                reinitializeCamera()
            }
        }
    }

    /**
     * Restarts only while attached to an activity, so a late tap after detach does nothing.
     */
    private fun reinitializeCamera() {
        if (activity != null) {
            restartCamera()
        }
    }

    /**
     * Always inflates the layout variant with instructions, and binds views before returning so
     * the fields are set by the time onViewCreated runs.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView =
            inflater.inflate(R.layout.gallaza_document_camera_preview_session_fragment_with_instructions,
                container,
                false)
        initViews(rootView!!)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The session is flagged active before the presenter is built.
        viewModel.setCameraSessionActive(true)
        setupCameraPresenter(view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is only kept when the host activity implements it; onBackPressed requires
        // it to be set.
        if (context is BaseCameraSessionFragment.CameraSessionListener) {
            cameraSessionListener = context
        }

        super.onAttach(context)
    }

    /**
     * Clearing the reference drops the hold on the detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        cameraSessionListener?.let {
            cameraSessionListener = null
        }
    }

    /**
     * Builds the action bar helper and shutter binding, applies custom fonts only when controller
     * settings exist, then adds the observers before initCameraSession.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        actionBarHelper = ActionBarHelper(activity)

        setupTakePictureButton()
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings
            applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
        }
        observeImageVisibility()
        observeButtonState()
        observeCurrentStep()
        initCameraSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyElroTorSession")
        sessionLogger?.let { logger ->
            logger.log(GallazaLoggingTypeEnum.CAMERASESSION.tag,
                "onDestroy - " + viewModel.documentType?.currentStep,
                viewModel.gallazaSettings.token)
        }
    }

    override fun onPause() {
        super.onPause()
        fotoapparat?.stop()
        // Removing all callbacks cancels the delayed camera start posted in onResume if it has not
        // run yet.
        handler.removeCallbacksAndMessages(null)
        viewModel.setCameraActive(false)
        viewModel.setCameraActive(false)
        LoggingHelper.LogLifecycleInfo("onPauseElroTorSession")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopElroTorSession")
    }

    override fun onStart() {
        super.onStart()
        // The preview starts hidden; onCameraReady runs after fotoapparat starts in onResume.
        setCameraPreviewVisible(false)
        startCamera()
        LoggingHelper.LogLifecycleInfo("onStartElroTorSession")
    }

    override fun onResume() {
        super.onResume()
        sessionLogger?.let { logger ->
            logger.log(GallazaLoggingTypeEnum.CAMERASESSION.tag,
                "onResume - " + viewModel.documentType?.currentStep,
                viewModel.gallazaSettings.token)
        }
        cameraPresenter.start()
        LoggingHelper.LogLifecycleInfo("onResumeElroTorSession")
        // The 100 ms delay lets the view finish resuming before the camera starts; onPause clears
        // the handler, so a pause within those 100 ms keeps the camera closed.
        handler.postDelayed({
            fotoapparat?.start()
            onCameraReady()
        }, 100)
    }

    /**
     * The pre-draw listener is removed from the root view's tree before super, then the presenter,
     * camera and view references are released.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(ElroTorSessionFragment::class.java.simpleName)
        onPreDrawListener?.let { listener ->
            rootView?.let { view ->
                view.viewTreeObserver?.removeOnPreDrawListener(listener)
            }
        }
        onPreDrawListener = null

        super.onDestroyView()

        cameraPresenter.release()

        focusView = null

        cameraView = null
        fotoapparat = null
        releaseCamera()
        (activity as GallazaMainActivity).setSupportActionBar(null)
        customShapes?.let { layout ->
            for (i in layout.childCount - 1 downTo 0) {
                if (layout.getChildAt(i) != null) {
                    layout.removeViewAt(i)
                }
            }
            customShapes = null
        }
        clearCache()
    }

    /**
     * Logs the current step, then asks the host to navigate back; throws if no listener was set in
     * onAttach.
     */
    fun onBackPressed() {
        viewModel.logger?.let { logger ->
            logger.log(GallazaLoggingTypeEnum.CAMERASESSION.tag,
                "onBackPressed - " + viewModel.documentType?.currentStep,
                viewModel.gallazaSettings.token)
        }
        cameraSessionListener!!.onBackNavigationRequested(true)
    }

    /**
     * Back controls are hidden in instruction mode and shown otherwise, then the base class
     * applies its own instruction handling last.
     */
    override fun updateInstructions(instructionIds: IntArray?) {
        if (isInstructionMode) {
            backImage.visibility = View.GONE
            backTextView.visibility = View.GONE
        } else {
            backImage.visibility = View.VISIBLE
            backTextView.visibility = View.VISIBLE
        }
        // A passport instruction always forces instruction mode and swaps visibility from the
        // plain text view to the instructions view, whatever the view model decided earlier; the
        // controller is handed the instructions view too.
        if (instructionManager.currentInstruction() === InstructionEnum.PASSPORT) {
            isInstructionMode = true
            backImage.visibility = View.GONE
            backTextView.visibility = View.GONE
            sessionInformationTextView =
                rootView!!.findViewById(R.id.camera_session_information_text_view)
            sessionInformationTextView?.visibility = View.GONE
            sessionInformationTextView =
                rootView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            sessionInformationTextView?.visibility = View.VISIBLE
            cameraPresenter.setInformationView(sessionInformationTextView)
            if (instructionIds != null) {
                setSessionInformation(instructionIds)
            }
            // The instructions view gets the instruction text color, matching the spans
            // buildInstructionText uses in instruction mode.
            sessionInformationTextView?.setTextColor(resources.getColor(R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor))
        }
        super.updateInstructions(instructionIds)
    }

    /**
     * Any returned intent with a data URI is decoded from the content resolver and passed to
     * processPhoto with rotation 0 and source GALLERY, whatever the request or result code. An
     * IOException is only printed, so no photo is processed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val selectedImage: Uri? = data?.data

        if (activity != null && selectedImage != null) {
            try {
                val bitmap =
                    MediaStore.Images.Media.getBitmap(activity!!.contentResolver, selectedImage)
                processPhoto(BitmapPhoto(bitmap, 0), PhotoSource.GALLERY)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds part 0, the name padded with one space on each side, then part 2. In instruction mode
     * all three parts use the instruction color. Otherwise the name is white between black parts.
     * For example, the name "Passport" becomes part0 + " Passport " + part2. Without an activity
     * the result is empty.
     */
    private fun buildInstructionText(instructionName: String): SpannableStringBuilder {
        val string = SpannableStringBuilder()
        if (activity == null) {
            string.append("")
            return string
        }
        if (isInstructionMode) {
            string.append(
                spanText(
                    ForegroundColorSpan(ContextCompat.getColor(
                        activity!!,
                        R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor)),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
                .append(
                    spanText(
                        ForegroundColorSpan(ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor)),
                        " $instructionName "
                    )
                )
                .append(
                    spanText(
                        ForegroundColorSpan(ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor)),
                        resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                    )
                )
        } else {
            string.append(
                spanText(
                    ForegroundColorSpan(ContextCompat.getColor(
                        activity!!,
                        R.color.gallazaBlack)),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
                .append(
                    spanText(
                        ForegroundColorSpan(ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaWhite)),
                        " $instructionName "
                    )
                )
                .append(
                    spanText(
                        ForegroundColorSpan(ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaBlack)),
                        resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                    )
                )
        }
        return string
    }

    /**
     * The span covers the whole string; EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
     * edge from taking the color.
     */
    private fun spanText(span: ForegroundColorSpan, instructionName: String?): SpannableString {
        val spannableString = SpannableString(instructionName)
        spannableString.setSpan(span, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Nothing changes unless a bold typeface is given; the title, information text and back text
     * then all use it.
     */
    private fun applyTypeface(typeface: Typeface?, boldFont: Typeface?) {
        if (boldFont == null) {
            return
        }
        overlayTitleView?.typeface = boldFont
        sessionInformationTextView?.typeface = boldFont
        backTextView.typeface = boldFont
    }

    override fun clearCache() {
        cacheMap?.clear()
    }
}
