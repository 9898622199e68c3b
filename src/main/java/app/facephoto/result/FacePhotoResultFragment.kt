/*
 * Shows the captured face photo with a title and description, and lets the user retake it or go on
 * to the next step. onCreateView inflates the layout and binds the views, onViewCreated applies
 * the bold typeface from settings, and onActivityCreated wires the clicks, hides the retake
 * controls if the view model asks, starts observing and fades the controls in. View model face
 * photo events reach FacePhotoObserver: an event schedules bindSessionModel, which sets the texts
 * and shows currentPhoto, and an error hides the card. Every delayed post goes through one shared
 * handler, which is cleared in onDestroyView and onDestroy.
 */
package app.facephoto.result

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import app.core.resource.Resource
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import app.core.ui.ViewClickBinder
import app.common.extensions.runWhenLaidOut
import app.common.ui.helpers.AnimationHelper
import app.common.ui.helpers.ImageBoundsHelper

internal class FacePhotoResultFragment : CameraSessionFragment() {
    /**
     * The no-argument Handler uses the Looper of the thread that creates the fragment. It holds
     * both the 30 ms card reveal and the 350 ms model binding, and
     * removeCallbacksAndMessages(null) drops every pending post.
     */
    private val handler: Handler = Handler()
    private lateinit var retakeButtonText: TextView
    private lateinit var documentCardView: CardView
    private lateinit var innerDocumentCardView: CardView
    private lateinit var titleLayout: ConstraintLayout

    /**
     * Runs from onCreateView, so these lateinit fields and the inherited view fields are set
     * before any later lifecycle method reads them. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private fun bindViews(view: View) {
        retakeButtonText = view.findViewById(R.id.gallaza_textview_photo_result_retake_button_title)
        // Looked up and cast only; these views are not kept
        val titleTextView: TextView = view.findViewById(R.id.gallaza_textview_photo_result_information_title)
        val descriptionTextView: TextView = view.findViewById(R.id.gallaza_textview_photo_result_information_description)
        documentCardView = view.findViewById(R.id.gallaza_cardview_photo_result)
        innerDocumentCardView = view.findViewById(R.id.gallaza_cardview_photo_result_inner_in_cardview)
        titleLayout = view.findViewById(R.id.gallaza_constraintlayout_photo_result_information)
        backButton = view.findViewById(R.id.gallaza_imageview_common_back_button)
        backButtonTitleTextView = view.findViewById(R.id.gallaza_textview_camera_session_back_title)
        photoTextView = view.findViewById(R.id.gallaza_imageview_face_photo_result_image)
        nextButton = view.findViewById(R.id.gallaza_button_photo_result_next_step)
        retakeButton = view.findViewById(R.id.gallaza_imageview_photo_result_retake_photo)
    }

    /**
     * All observers use viewLifecycleOwner, so they stop when the view is destroyed. A null
     * visibility is ignored, and false gives INVISIBLE, which keeps the image's layout space.
     */
    private fun observeViewModel() {
        mainViewModel.imageVisibility.observe(
            viewLifecycleOwner,
            androidx.lifecycle.Observer { visibility: Boolean? ->
                if (visibility != null) {
                    photoTextView.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
                }
            })
        observeStatus()
        observeCameraState()
    }

    /**
     * The model carries only text. The bitmap comes from currentPhoto, so a null currentPhoto
     * leaves the image view empty.
     */
    private fun bindSessionModel(model: PhotoResultUiModel) {
        bindTitle(model.title)
        bindDescription(model.description)
        val photo = currentPhoto
        showDocumentPhoto(photo)
    }

    private fun observeStatus() {
        mainViewModel.facePhotoEvents.observe(
            viewLifecycleOwner,
            FacePhotoObserver(this))
    }

    /**
     * The step is logged only when sessionLogger exists. If another retake is allowed, the photo
     * is marked as taken; otherwise the next step is disabled. currentPhoto is dropped only for a
     * non-null, non-recycled bitmap, and a null or recycled one leaves it unchanged.
     */
    private fun handleRetake(bitmap: Bitmap?) {
        val logger = sessionLogger
        if (logger != null) {
            logger.log(
                GallazaLoggingTypeEnum.CAMERASESSION.tag, "retakeButtonPressed - " + mainViewModel.documentType?.currentStep,
                mainViewModel.gallazaSettings.token)
        }
        mainViewModel.isRetakeRequested = false
        if (mainViewModel.canRetakeAnother()) {
            mainViewModel.setPhotoTaken(true)
        } else {
            mainViewModel.setNextStepEnabled(false)
        }
        mainViewModel.setFacePhotoShown(true)
        if (bitmap != null) {
            if (!bitmap.isRecycled) {
                currentPhoto = null
            }
        }
    }

    /**
     * Only the bold typeface is applied. A null bold typeface returns before any view changes, and
     * retakeButton takes it only when it is a Button.
     */
    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        if (boldTypeface == null) {
            return
        }
        backButtonTitleTextView.typeface = boldTypeface
        nextButton.typeface = boldTypeface
        if (retakeButton is Button) {
            (retakeButton as? Button)?.setTypeface(boldTypeface)
        }
    }

    /**
     * Does nothing while the fragment is not attached to an activity.
     */
    private fun applySettings(settings: GallazaSettings) {
        val activity = activity
        if (activity == null) {
            return
        }
        applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
    }

    /**
     * INVISIBLE keeps the three views' space in the layout. When the view model does not ask to
     * hide them, their visibility is left as it is.
     */
    private fun hideRetakeButtons() {
        if (mainViewModel.shouldHideRetakeButton()) {
            retakeButton.visibility = View.INVISIBLE
            nextButton.visibility = View.INVISIBLE
            retakeButtonText.visibility = View.INVISIBLE
        }
    }

    /**
     * The back title and the back arrow both navigate back. On retake, the request flag is set
     * before handleRetake runs, and setRetakePressed(true) comes last. Next hands currentPhoto and
     * isWideLayout to restoreCardPhoto.
     */
    private fun setClickListeners() {
        backButtonTitleTextView.setOnClickListener { navigateBack() }
        backButton.setOnClickListener { navigateBack() }
        ViewClickBinder.bind(retakeButton) {
            LoggingHelper.logCameraSessionEvents(
                "retakeButton pressed facePhotoResult")
            mainViewModel.isRetakeRequested = true
            handleRetake(currentPhoto)
            mainViewModel.setRetakePressed(true)
        }
        ViewClickBinder.bind(
            nextButton) { restoreCardPhoto(currentPhoto, isWideLayout) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.gallaza_fragment_face_photo_result_v2, container, false)
        bindViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applySettings(mainViewModel.gallazaSettings)
    }

    /**
     * Listeners are attached and the hide check runs before observing starts and before the
     * controls fade in.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setClickListeners()
        mainViewModel.setFacePhotoShown(true)
        hideRetakeButtons()
        observeViewModel()
        AnimationHelper.fadeIn(retakeButton, null)
        AnimationHelper.fadeIn(retakeButtonText, null)
        AnimationHelper.fadeIn(nextButton, null)
        AnimationHelper.fadeIn(null, titleLayout)
    }

    /**
     * The handler is cleared again here, so no post outlives the fragment even if onDestroyView
     * was skipped.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFacePhotoResult")
    }

    /**
     * Wide layouts show the card at once with a white inner card. Otherwise it waits until
     * photoTextView is laid out, so that getBounds measures the drawn image. The card is then
     * sized to those bounds with the fractions dropped, so 312.8 by 415.6 becomes 312 by 415, and
     * the inner card is made transparent.
     */
    fun showDocumentPhoto(bitmap: Bitmap?) {
        mainViewModel.setPhotoProcessing(true)
        mainViewModel.resetPhotoState()
        mainViewModel.setPhotoTaken(true)

        // Clear the previous bitmap before setting the new one
        photoTextView.setImageBitmap(null)
        photoTextView.setImageBitmap(bitmap)

        if (isWideLayout) {
            documentCardView.visibility = View.VISIBLE
            innerDocumentCardView.setCardBackgroundColor(Color.WHITE)
        } else {
            runWhenLaidOut(photoTextView) {
                val params = documentCardView.layoutParams
                val bounds = ImageBoundsHelper.getBounds(photoTextView)
                params?.height = bounds.height().toInt()
                params?.width = bounds.width().toInt()
                documentCardView.layoutParams = params
                innerDocumentCardView.setCardBackgroundColor(Color.TRANSPARENT)
                // The card stays hidden for 30 ms after resizing so it appears at its new size
                // rather than flashing at the old one; onDestroyView clears the runnable.
                handler.postDelayed(showDocumentRunnable, 30)
            }
        }
    }

    /**
     * A single runnable instance, so every postDelayed call targets the same callback that
     * removeCallbacksAndMessages cancels.
     */
    private val showDocumentRunnable = Runnable { documentCardView.visibility = View.VISIBLE }

    /**
     * Drops the pending reveal and the pending binding before the views they touch go away.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * As a nested class, it can reach the fragment's private handler, documentCardView and
     * bindSessionModel. A null resource is ignored, and Resource kinds other than ErrorResource
     * and Event cause no change.
     */
    internal class FacePhotoObserver constructor(private val fragment: FacePhotoResultFragment) :
        Observer<Resource<PhotoResultUiModel?>?> {
        override fun onChanged(photoResource: Resource<PhotoResultUiModel?>?) {
            if (photoResource == null) {
                return
            }
            if (photoResource is Resource.ErrorResource<*>) {
                fragment.documentCardView.visibility = View.INVISIBLE
            } else if (photoResource is Resource.Event<*>) {
                val event = photoResource as Resource.Event<PhotoResultUiModel>
                // Binding is deferred by 350 ms on the fragment's handler, which onDestroyView
                // clears, so it never runs after the view is gone.
                fragment.handler.postDelayed({ fragment.bindSessionModel(event.data) },
                    350)
            }
        }
    }
}
