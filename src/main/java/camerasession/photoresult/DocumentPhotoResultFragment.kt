/*
 * Shows a captured document photo for review, with retake, next-step and back actions.
 * onCreateView inflates and binds the views, onViewCreated builds the photo result controller when
 * the view model allows it and applies the bold font, and onActivityCreated wires the clicks and
 * subscribes to the document photo and current step live data. A document photo event is applied
 * after a short delay: the card is sized to the photo bounds, the bitmap is shown and the view
 * model is told the photo was displayed. onDestroyView releases the controller, cancels pending
 * posts and clears the action bar.
 */
package camerasession.photoresult

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import app.core.resource.Resource
import app.core.ui.ViewClickBinder
import app.common.ui.helpers.AnimationHelper
import sdk.internal.app.camera.session.photoresult.controller.PhotoResultViewController
import sdk.internal.app.utils.text.SpannableTextFormatter

class DocumentPhotoResultFragment : PhotoResultBaseFragment() {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * posted tasks run on that thread.
     */
    private val handler = Handler()
    /**
     * These lateinit views are assigned in bindViews during onCreateView; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var resultTitleV2: TextView
    private lateinit var resultDescriptionV2: TextView

    private lateinit var documentCardViewV2: CardView
    private lateinit var documentPhotoImageViewV2: ImageView

    private lateinit var gallazaTitleLayoutV2: ConstraintLayout
    private lateinit var retakeButtonTextViewV2: TextView

    private fun bindViews(view: View) {
        view.findViewById<View>(R.id.gallaza_spinkitview_photo_result_loading_photo)
        resultTitleV2 = view.findViewById(R.id.gallaza_textview_photo_result_information_title)
        resultDescriptionV2 = view.findViewById(R.id.gallaza_textview_photo_result_information_description)
        documentPhotoImageViewV2 = view.findViewById(R.id.gallaza_imageview_document_photo_result_image)
        documentCardViewV2 = view.findViewById(R.id.gallaza_cardview_photo_result)
        gallazaTitleLayoutV2 = view.findViewById(R.id.gallaza_constraintlayout_photo_result_information)
        retakeButtonTextViewV2 = view.findViewById(R.id.gallaza_textview_photo_result_retake_button_title)
        backButtonView = view.findViewById(R.id.gallaza_imageview_common_back_button)
        backTitleView = view.findViewById(R.id.gallaza_textview_camera_session_back_title)
        nextStepTextView = view.findViewById(R.id.gallaza_button_photo_result_next_step)
        retakeButtonView = view.findViewById(R.id.gallaza_imageview_photo_result_retake_photo)
    }


    private fun applyTypeface(regular: Typeface?, bold: Typeface?) {
        // The bold face is the only one applied, so a missing bold font leaves every view on its
        // default typeface.
        if (bold == null) return
        backTitleView.typeface = bold
        nextStepTextView.typeface = bold
        (retakeButtonView as? Button)?.typeface = bold
    }

    private fun applyCustomFonts(settings: GallazaSettings) {
        // Font setup is skipped while the fragment has no host activity.
        if (activity == null) return
        applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
    }

    /* Creates the photo result controller only when the view model allows showing the photo result. */
    private fun setupPhotoLoading(view: View) {
        if (gallazaMainViewModel.canShowPhotoResult()) {
            // When the check fails, presenter keeps its previous value, which onDestroyView
            // handles through a null-safe release.
            val photoResultViewController = PhotoResultViewController(gallazaMainViewModel, view, layoutInflater, viewLifecycleOwner, requireContext())
            presenter = photoResultViewController
        }
    }

    private fun setupViews() {
        initBaseViews()
        observeDocumentPhoto()
    }

    private fun observeDocumentPhoto() {
        gallazaMainViewModel
                .documentPhotoLiveData
                .observe(viewLifecycleOwner, Observer<Resource<PhotoResultUiModel>> { resource ->
                    if (resource == null) {
                        return@Observer
                    }
                    if (resource is Resource.ErrorResource) {
                        // INVISIBLE hides the card but keeps its layout space, so the surrounding
                        // views do not shift on error.
                        documentCardViewV2.visibility = View.INVISIBLE
                    } else if (resource is Resource.Event) {
                        // The 200 ms delay lets the fragment finish its enter layout before the
                        // card is resized; onDestroyView drops the posted task with the view.
                        handler.postDelayed({ applyPhotoResult(resource.data) }, 200L)
                    }
                })
    }

    private fun applyPhotoResult(uiModel: PhotoResultUiModel) {
        // The bitmap is kept in the shared photoBitmap field so the next-step click and a retake
        // can reach it.
        photoBitmap = uiModel.photoBitmap
        stepText = uiModel.stepText

        /* Size the card to the photo bounds. */
        val photoBounds = uiModel.photoBounds
        documentCardViewV2.visibility = View.VISIBLE
        val params = documentCardViewV2.layoutParams
        // Bounds are in pixels; a left of 40 and a right of 1040 give a card width of 1000.
        params?.width = photoBounds.right - photoBounds.left
        params?.height = photoBounds.bottom - photoBounds.top
        // Reassigning layoutParams triggers a new layout pass; changing the fields alone would not
        // resize the card.
        documentCardViewV2.layoutParams = params
        documentPhotoImageViewV2.setImageBitmap(photoBitmap)

        // The view model is notified only after the card is visible and the bitmap is set.
        gallazaMainViewModel.onPhotoDisplayed()
    }

    private fun applyStepText(model: IdentificationStepTextViewModel?) {
        val builder = when (model) {
            is IdentificationStepTextViewModelStepIsDefined -> {
                // context!! throws if the fragment is detached when the step text arrives.
                resultTitleV2.text = context!!.resources.getString(model.resTitle)
                val descriptionText = getString(model.resDescriptionFullPart)
                SpannableTextFormatter.format(descriptionText, context!!)
            }
            is IdentificationStepTextViewModelStepIsNotDefined -> {
                // For an undefined step the title is already text, while the description is still
                // a string resource id passed to getString.
                resultTitleV2.text = model.customFormattedUnknownStepTitle
                val descriptionText = getString(model.customFormattedUnknownStepDescription)
                SpannableTextFormatter.format(descriptionText, context!!)
            }
            else -> return
        }
        resultDescriptionV2.text = builder
    }

    private fun onRetakePressed() {
        // The log line records the current step and the session token from the settings.
        sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERASESSION.tag,
                "retakeButtonPressed - ${gallazaMainViewModel.documentType?.currentStep}",
                gallazaMainViewModel.gallazaSettings.token)

        // Retake marks the camera session inactive, flags the retake and pushes false to
        // retakeLiveData, in that order, before the bitmap is dropped.
        gallazaMainViewModel.setCameraSessionActive(false)
        gallazaMainViewModel.isRetakeRequested = true
        gallazaMainViewModel.retakeLiveData.value = false

        photoBitmap = null

        val drawCache = documentPhotoImageViewV2.drawingCache
        // The cache is recycled only when it exists and has not already been recycled.
        if (drawCache != null && !drawCache.isRecycled) {
            drawCache.recycle()
        }
    }

    private fun setupClickListeners() {
        backTitleView.setOnClickListener { onBackPressed() }

        backButtonView.setOnClickListener { onBackPressed() }

        // Back title and back icon share one handler, while retake and next step go through
        // ViewClickBinder.
        ViewClickBinder.bind(retakeButtonView) {
            LoggingHelper.logCameraSessionEvents("retakeButton pressed documentPhotoResult")
            onRetakePressed()
            // setRetakePressed runs after onRetakePressed, so the session state is already reset
            // when the view model sees the retake.
            gallazaMainViewModel.setRetakePressed(true)
        }

        ViewClickBinder.bind(nextStepTextView) {
            // Both values come from the inherited fields, so this passes null if a retake has
            // cleared photoBitmap.
            restorePhoto(photoBitmap, photoBounds)
        }
    }

    /* Inflate contentView first and bind the UI elements to views. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.gallaza_fragment_document_photo_result_v2, container, false)
        // Binding before the view is returned ensures the lateinit fields are set before
        // onViewCreated applies fonts.
        bindViews(contentView)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPhotoLoading(view)
        // Fonts are applied to the inherited back, next-step and retake views bound in bindViews.
        applyCustomFonts(gallazaMainViewModel.gallazaSettings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are attached before the observers, so the buttons respond as soon as content
        // arrives.
        setupClickListeners()
        setupViews()

        gallazaMainViewModel
                .currentStep
                .observe(viewLifecycleOwner, Observer<CurrentStepUIViewModel> { uiModel
                    -> applyStepText(uiModel.documentResultTitleV2) })

        AnimationHelper.fadeIn(retakeButtonView, null)
        AnimationHelper.fadeIn(retakeButtonTextViewV2, null)
        AnimationHelper.fadeIn(nextStepTextView, null)
        // The title layout is passed as the second argument, unlike the three single views above.
        AnimationHelper.fadeIn(null, gallazaTitleLayoutV2)

    }

    override fun onDestroyView() {
        // The controller is released and cleared so a recreated view builds a fresh one.
        presenter?.release()
        presenter = null
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()

        // The cast assumes the host activity is always GallazaMainActivity; any other host throws a
        // ClassCastException.
        val gallazaMainActivity = activity as GallazaMainActivity
        // Clearing the support action bar detaches the toolbar from the host activity when this
        // view goes away.
        gallazaMainActivity.setSupportActionBar(null)
    }
}
