/*
 * Runs the document camera for the screens built on it and hands each photo on for cropping.
 * initCameraSession creates the frame processor and then either binds CameraX asynchronously or
 * builds Fotoapparat. Any CameraX failure switches the fragment's camera settings to Fotoapparat
 * for good, and from then on the preview visibility and preview size follow the Fotoapparat view.
 * restartCamera takes a picture through whichever path is ready, and takePhoto and processPhoto
 * decode it and pass it, with the preview size and screen rotation, to the activity's view model.
 * releaseCamera clears both capture paths, so initCameraSession must run again before another
 * photo can be taken.
 */
package app.elrotor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import app.overlay.camera.presenter.CameraPresenter
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.ActionBarHelper
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import verification.sdk.core.camera.ui.viewmodel.CameraSessionViewModel
import verification.sdk.core.facecamera.session.utils.ActivityFrameProcessor
import verification.sdk.core.instruction.ui.viewmodel.InstructionViewModel
import verification.sdk.core.logging.SessionLogger

/**
 * The base of the document camera screens: it runs the camera (CameraX where the camera set-up
 * allows it, Fotoapparat otherwise or when CameraX fails), holds the views the screens set, and
 * hands a taken or picked photo to the flow's cropping.
 */
abstract class BaseCameraSessionFragment : Fragment() {

    /** Implemented by the activity: a camera screen asks it to go back. */
    interface CameraSessionListener {
        fun onBackNavigationRequested(backPressedResult: Boolean)
    }

    /**
     * Looked up from the activity on each access, so every fragment of the activity shares this
     * view model and its capture state.
     */
    val viewModel: GallazaMainViewModel
        get() = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
    /**
     * Scoped to this fragment, so its CameraX flag, including a switch to Fotoapparat after a
     * failure, lasts only as long as this screen.
     */
    val cameraSettings: CameraSessionViewModel
        get() = ViewModelProvider(this).get(CameraSessionViewModel::class.java)
    val instructionManager: InstructionViewModel
        get() = ViewModelProviders.of(requireActivity()).get(InstructionViewModel::class.java)
    val sessionLogger: SessionLogger?
        get() = viewModel.logger

    var cameraSessionListener: CameraSessionListener? = null
    var actionBarHelper: ActionBarHelper? = null
    /**
     * Must be set by the screen before onCameraReady with needsRefresh, or updateInstructions,
     * runs; otherwise access throws.
     */
    lateinit var cameraPresenter: CameraPresenter

    var rootView: View? = null
    var previewView: PreviewView? = null
    var cameraView: CameraView? = null
    var focusView: FocusView? = null
    /** The document frame over the preview. */
    lateinit var imageView: ImageView
    lateinit var backImage: ImageView
    lateinit var backTextView: TextView
    var customShapes: RelativeLayout? = null
    var sessionInformationTextView: TextView? = null
    var onPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    var fotoapparat: Fotoapparat? = null
    var isInstructionMode = false
    var instructionIds: IntArray? = null
    /** The overlay goes back to the step's start once the camera runs again. */
    var needsRefresh = false
    /**
     * Bound to the main thread; releaseCamera drops everything posted to it.
     */
    val handler = Handler(Looper.getMainLooper())

    private var frameProcessor: ActivityFrameProcessor? = null
    private var imageCapture: ImageCapture? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /** How far the screen is turned from its natural orientation, in degrees. */
    val screenRotation: Int
        get() = when (requireActivity().windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

    /** The document frame takes the width's share at this height-to-width ratio; 0 or less keeps its size. */
    fun setElroTorFrameRatio(ratio: Float) {
        // Posting waits until the frame has been measured, so its width is known. For example, a
        // width of 600 at a ratio of 0.63 gives a height of 378 (truncated).
        if (ratio <= 0f) return
        imageView.post {
            val params = imageView.layoutParams ?: return@post
            params.height = (imageView.width * ratio).toInt()
            imageView.layoutParams = params
        }
    }

    fun setSessionInformationTitle(sessionInformationTitleIds: IntArray?) {
        instructionIds = sessionInformationTitleIds
    }

    fun setCameraPreviewVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the preview's laid-out size, which processPhoto reads
        // as the cropping size.
        val state = if (visible) View.VISIBLE else View.INVISIBLE
        if (cameraSettings.isCameraXEnabled()) previewView?.visibility = state else cameraView?.visibility = state
    }

    /** Sets up the camera: CameraX where enabled, else Fotoapparat. */
    fun initCameraSession() {
        // Created first because buildFotoapparat needs it and the Fotoapparat capture path reads
        // its frames.
        frameProcessor = ActivityFrameProcessor(activity)
        if (cameraSettings.isCameraXEnabled()) startCameraX() else buildFotoapparat()
    }

    /** A new start: the action bar gives way to the screen's controls, and no photo is being taken. */
    fun startCamera() {
        actionBarHelper?.hideActionBar()
        viewModel.setCapturing(false)
    }

    /** The camera runs: its preview shows, and the screen learns that the camera is allowed. */
    fun onCameraReady() {
        // A callback can arrive after the view is gone; there is then nothing to show or reset.
        if (view == null) return
        setCameraPreviewVisible(true)
        // The reset runs once per refresh request and clears the flag.
        if (needsRefresh) {
            cameraPresenter.reset()
            needsRefresh = false
        }
        // Passes a single result, PERMISSION_GRANTED or PERMISSION_DENIED, in the shape a
        // permission callback uses.
        onGrantResults(intArrayOf(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)))
    }

    /** Takes the photo: CameraX's picture, or the next preview frame from Fotoapparat. */
    fun restartCamera() {
        // Marks the capture as running before either path starts, so the view model knows about it
        // until the photo or a failure arrives.
        viewModel.setCapturing(true)
        viewModel.onPhotoCaptureStarted()
        val capture = imageCapture
        // imageCapture is set only after a successful CameraX bind and cleared by releaseCamera,
        // so otherwise the Fotoapparat frame path is used.
        if (capture != null) {
            capture.takePicture(ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // ImageCapture delivers a JPEG in its single plane. The bytes and the rotation
                    // are copied out before close, because the buffer is unusable after the image
                    // is released.
                    val buffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    val rotation = image.imageInfo.rotationDegrees
                    image.close()
                    takePhoto(bytes, rotation, CameraXLibrary(CameraXPhotoTakingType.WITH_PICTURE))
                }

                override fun onError(exception: ImageCaptureException) = viewModel.onPhotoCaptureFailed()
            })
        } else {
            frameProcessor?.requestFaceImage(object : ActivityFrameProcessor.OnFaceImageReadyListener {
                override fun onFaceImageReady(bitmap: ByteArray, sizeInMb: Int, originFilePath: String?) =
                    takePhoto(bitmap, 0, FotoapparatLibrary)
            })
        }
    }

    private fun takePhoto(jpeg: ByteArray, rotation: Int, library: CameraLibrary) {
        if (view == null) return
        // If decoding fails, the capture is reported as failed and nothing goes on to cropping.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return viewModel.onPhotoCaptureFailed()
        // Records which camera path produced the photo before it goes on.
        viewModel.setCameraLibrary(library)
        processPhoto(BitmapPhoto(bitmap, rotation), PhotoSource.CAMERA)
    }

    /** A camera shot or a gallery pick goes to cropping as the current step's document photo. */
    fun processPhoto(photo: BitmapPhoto, source: PhotoSource) {
        // A gallery pick has no preview, so it is sent with a 0 × 0 size. Camera shots use the
        // size of whichever preview is active.
        val preview: View? = if (source == PhotoSource.GALLERY) null
        else if (cameraSettings.isCameraXEnabled()) previewView else cameraView
        viewModel.addPhotoForCropping(
            photo, CameraViewSize(preview?.width ?: 0, preview?.height ?: 0), PhotoToCroppingType.DOCUMENT, false,
            source, screenRotation.toDouble()
        )
    }

    fun releaseCamera() {
        // A null token removes every pending callback and message.
        handler.removeCallbacksAndMessages(null)
        // Stops the CameraX use cases and clears every capture handle.
        cameraProvider?.unbindAll()
        cameraProvider = null
        imageCapture = null
        frameProcessor = null
    }

    open fun clearCache() {}

    open fun updateInstructions(instructionIds: IntArray?) {
        cameraPresenter.setInstructionsShown(isInstructionMode)
    }

    /** The camera permission's state, once the camera runs. */
    open fun onGrantResults(grantResults: IntArray?) {}

    /** A gallery pick (request 103) is decoded and taken as a GALLERY photo. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // No result data, or no URI in it, means nothing was picked, so nothing is processed.
        val uri = data?.data ?: return
        val bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri)
        // A gallery image is taken as it is decoded, with no rotation.
        processPhoto(BitmapPhoto(bitmap, 0), PhotoSource.GALLERY)
    }

    private fun buildFotoapparat() {
        // Without the Fotoapparat view, no camera is built.
        val view = cameraView ?: return
        fotoapparat = Fotoapparat.with(requireContext())
            .into(view)
            .cameraConfiguration(CameraConfiguration.builder().frameProcessor(frameProcessor!!).build())
            .cameraErrorCallback { (activity as? GallazaMainActivity)?.onCameraError() }
            .build()
    }

    private fun startCameraX() {
        try {
            // getInstance can throw at once; later failures, in the future or during binding, are
            // caught inside the listener. Both lead to the Fotoapparat fallback.
            val future = ProcessCameraProvider.getInstance(requireContext())
            future.addListener({
                try {
                    // Runs on the main executor, where binding to the view's lifecycle is allowed.
                    bindCameraX(future.get())
                } catch (e: Exception) {
                    fallBackToFotoapparat()
                }
            }, ContextCompat.getMainExecutor(requireContext()))
        } catch (e: IllegalStateException) {
            fallBackToFotoapparat()
        }
    }

    private fun bindCameraX(provider: ProcessCameraProvider) {
        // A missing preview view throws here and is caught by the listener, which falls back to
        // Fotoapparat.
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView!!.surfaceProvider) }
        val capture = ImageCapture.Builder().build()
        // Clears earlier bindings so that starting again does not bind a second set of use cases.
        provider.unbindAll()
        provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        // Stored only after a successful bind, so restartCamera uses CameraX only when it is
        // running.
        cameraProvider = provider
        imageCapture = capture
    }

    private fun fallBackToFotoapparat() {
        sessionLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "camerax_doc_error", viewModel.gallazaSettings.token)
        // Later visibility changes and preview-size reads now go to the Fotoapparat view.
        cameraSettings.setCameraXEnabled(false)
        previewView?.visibility = View.GONE
        cameraView?.visibility = View.VISIBLE
        buildFotoapparat()
    }
}
