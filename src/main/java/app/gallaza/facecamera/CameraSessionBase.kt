/*
 * Runs a face-capture camera screen on either CameraX or the Fotoapparat library, chosen by a flag
 * in the fragment-scoped session view model, and hands the captured face either to a liveness
 * check or to cropping. initCamera defers CameraX setup until the preview view is ready.
 * handleCameraXError clears the flag, tears down the CameraX state and builds Fotoapparat instead.
 * releaseCamera triggers the capture: on CameraX it saves a picture or asks the image analyser for
 * a frame, and otherwise it asks the frame processor for one. The saved-picture path ends in
 * onPhotoTaken, which stores the result in the activity-scoped main view model. onCreate must
 * obtain the view models first, because almost every other method reads those lateinit fields.
 */
package app.gallaza.facecamera

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Pair
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import com.gallaza.idenfyliveness.Result
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.auto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestSensorSensitivity
import io.fotoapparat.selector.hz50
import io.fotoapparat.selector.hz60
import io.fotoapparat.selector.none
import io.fotoapparat.view.CameraView
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executors
import verification.sdk.core.camera.ui.viewmodel.CameraSessionViewModel
import verification.sdk.core.facecamera.session.utils.ActivityFrameProcessor
import verification.sdk.core.facecamera.session.utils.CameraSelectorProvider
import verification.sdk.core.facecamera.session.utils.FaceImageAnalyser
import verification.sdk.core.facecamera.session.utils.FotoapparatFactory
import app.overlay.camera.presenter.CameraPresenter
import verification.sdk.core.instruction.ui.viewmodel.InstructionViewModel
import verification.sdk.core.liveness.LivenessesViewModel
import verification.sdk.core.logging.SessionLogger
import app.camera.capture.GallazaMainViewModel
import verification.sdk.core.utils.image.orientation.ExifRotationHelper

/**
 * The masks, overlay image, frameProcessor and instructionView are declared lateinit but never
 * assigned in this class. They must be set before any method that touches them runs, otherwise
 * that method throws UninitializedPropertyAccessException.
 */
open class CameraSessionBase : Fragment() {

    protected var fragmentView: View? = null
    /**
     * This is the Fotoapparat rendering view. buildFotoapparat returns without building anything
     * while it is null, and onPhotoTaken drops the photo when it is null.
     */
    protected var cameraView: CameraView? = null
    /**
     * This stays null until buildFotoapparat succeeds. Every start and stop goes through a safe
     * call, so those calls do nothing before then.
     */
    var fotoapparat: Fotoapparat? = null
    protected var hintText: TextView? = null

    // Instructions overlay's mask
    protected lateinit var livenessPreviewMask: View
    protected lateinit var instructionLivenessPreviewMask: View
    // Face overlay image
    protected lateinit var imageView: ImageView
    // Back button image and text
    protected lateinit var backImageDefault: ImageView
    protected lateinit var backTextViewDefault: TextView

    protected var preview: Preview? = null
    /**
     * initCamera switches to Fotoapparat right away when this is null. bindCamera reads its
     * display, width and height.
     */
    protected var viewFinder: PreviewView? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * capturePhoto calls takePicture through a safe call, so while this is null no picture is
     * taken and no saved or error callback follows.
     */
    private var imageCapture: ImageCapture? = null
    protected var camera: Camera? = null
    protected lateinit var customFaceImageAnalyser: FaceImageAnalyser

    // Logging
    protected var cameraLogger: SessionLogger? = null

    /**
     * Recording runnables and the delayed camera starts are posted here so that releaseCamera and
     * onPause can cancel every pending one with a single removeCallbacksAndMessages(null).
     */
    protected val mainHandler = Handler()
    val delayHandler: Handler = Handler()

    // Face capturing
    private var cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Fotoapparat delivers frames to this processor, and processFrames asks it for a face image.
     */
    protected lateinit var frameProcessor: ActivityFrameProcessor
    /** What buildCameraConfiguration chose for the face camera; buildFotoapparat hands it on. */
    private var cameraConfiguration: CameraConfiguration? = null
    protected var previewRunning = false

    //VIEW MODELS
    lateinit var gallazaMainViewModel: GallazaMainViewModel
    protected lateinit var instructionViewModel: InstructionViewModel
    lateinit var livenessesViewModel: LivenessesViewModel
    protected lateinit var cameraSessionViewModel: CameraSessionViewModel

    protected lateinit var instructionView: CameraPresenter

    // Liveness error dialog
    private var alertDialog: AlertDialog? = null

    /**
     * This handler is given to the Fotoapparat builder. A recoverable error only raises the
     * camera-error flag in the main view model. Any other error goes to the host activity's
     * onCameraError, and the safe cast makes this a no-op under any other host.
     */
    private val cameraExceptionHandler: (CameraException) -> Unit = {
        if (gallazaMainViewModel.isCameraErrorRecoverable()) {
            gallazaMainViewModel.setCameraErrorOccurred(true)
        } else {
            (activity as? GallazaMainActivity)?.onCameraError()
        }
    }

    // Camera preview bounds
    private lateinit var cameraPreviewSize: CameraViewSize

    /**
     * Partner info must already be loaded, because the !! throws on null. Recording starts only
     * when the partner enables it.
     */
    private fun checkRecording() {
        if (gallazaMainViewModel.partnerInfo()!!.recordIdentification) {
            mainHandler.post(RecordIdentificationRunnable(this))
        }
    }

    /*##################################################################################################################################################################
                             CAMERAX CODE HERE
      ##################################################################################################################################################################*/

    private fun capturePhoto(cameraXPhotoTakingType: CameraXPhotoTakingType) {
        // WITH_PICTURE writes a full JPEG to face.jpg in the cache directory, overwriting any
        // earlier file. The result then arrives in PhotoSavedCallback on cameraExecutor's thread.
        // Any other type takes a frame from the analysis stream instead.
        if (cameraXPhotoTakingType == CameraXPhotoTakingType.WITH_PICTURE) {
            // The start is reported before the request is made. PhotoSavedCallback.onError reports
            // the matching failure.
            gallazaMainViewModel.onPhotoCaptureStarted()
            // Output file in the cache directory to hold the image
            val photoFile = File(requireContext().cacheDir, "face.jpg")

            // Create output options object which contains the output file
            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

            // Set up image capture listener, which is triggered after photo has
            // been taken
            imageCapture?.takePicture(
                outputOptions,
                this@CameraSessionBase.cameraExecutor,
                PhotoSavedCallback(this@CameraSessionBase, photoFile)
            )
        } else {
            customFaceImageAnalyser.takeFaceImage(FaceImageRequest(this@CameraSessionBase))
        }
    }

    private fun processFrames() {
        if (fotoapparat != null) {
            // This runs only on the Fotoapparat path, so nothing is requested before
            // buildFotoapparat has built an instance.
            frameProcessor.requestFaceImage(FrameProcessorRequest(this))
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun bindCamera() {
        // The viewfinder must be attached to a window here, since its display is read for both
        // metrics and rotation.
        val metrics = DisplayMetrics().also { viewFinder!!.display.getMetrics(it) }
        // The face image size is derived from the full screen pixel size, not from the
        // viewfinder's own size.
        val faceImageSize =
            cameraSessionViewModel.calculateFaceImageSize(metrics.widthPixels, metrics.heightPixels)
        val rotation = viewFinder!!.display.rotation
        // onPhotoTaken later reads this lateinit field, so it must be set before any photo is
        // delivered.
        cameraPreviewSize = CameraViewSize(viewFinder!!.width, viewFinder!!.height)

        // Preview target resolution
        val previewSize = Size(1080, 1920)
        // The selector comes from the provider and is handed unchanged to the binding listener.
        val lensFacing = CameraSelectorProvider.getCameraSelector()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // Binding happens only when the provider future completes. The listener runs on the main
        // executor with the sizes, rotation and selector captured at this moment.
        cameraProviderFuture.addListener(
            CameraProviderListener(
                this,
                cameraProviderFuture,
                previewSize,
                faceImageSize,
                rotation,
                lensFacing
            ),
            ContextCompat.getMainExecutor(requireContext())
        )
    }

    /**
     * This falls back from CameraX to Fotoapparat. cameraProvider is null when the failure comes
     * before a provider was obtained, and the safe call then skips unbinding.
     */
    private fun handleCameraXError(cameraProvider: ProcessCameraProvider?) {
        cameraLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "camerax_face_error",
            gallazaMainViewModel.gallazaSettings.token
        )
        // The flag must be cleared before buildFotoapparat, because that method returns
        // immediately while CameraX is enabled. Without this step no camera would be built.
        cameraSessionViewModel.setCameraXEnabled(false)
        cameraProvider?.unbindAll()

        this@CameraSessionBase.releaseCameraResources()
        // Passing true also schedules the delayed start attempts, so the preview resumes without a
        // further call.
        this@CameraSessionBase.buildFotoapparat(true)
    }

    /**
     * observeOnce handles one result per registration, and observeRetryRequest registers again for
     * each retry. Only a Success whose data is a Pair with a Boolean first value is acted on. true
     * moves on through stopPreviewAndProceed, false reports the face liveness error, and every
     * other result is ignored.
     */
    private fun observeLiveness() {
        livenessesViewModel.getLivenessResult().observeOnce(viewLifecycleOwner, Observer { response ->
            if (response != null && response is Result.Success<*>) {
                // The cast throws if the success data is not a Pair.
                if ((response.data as Pair<*, *>).first as Boolean) { //LIVENESS PASSED
                    this@CameraSessionBase.stopPreviewAndProceed()
                } else {
                    // When the fragment is detached there is no activity to resolve the message,
                    // so no error is reported.
                    activity?.let {
                        gallazaMainViewModel.handleError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        it,
                                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }
                }
            }
        })
    }

    protected fun buildCameraConfiguration(frameProcessor: FrameProcessor) {
        cameraConfiguration = CameraConfiguration.builder()
            .previewFpsRange(highestFps())
            .sensorSensitivity(highestSensorSensitivity())
            .frameProcessor(frameProcessor)
            .antiBandingMode(
                firstAvailable(
                    //Check antibanding modes specified in this list.
                    //First that matches the one which is supported on a device will be selected.
                    auto(),
                    hz60(),
                    hz50(),
                    none()
                )
            )
            .focusMode(
                firstAvailable(
                    //Check focus modes specified in this list.
                    //First that matches the one which is supported on a device will be selected
                    continuousFocusPicture(),
                    continuousFocusVideo(),
                    autoFocus(),
                    fixed()
                )
            )
            .build()
    }

    /**
     * All three observers are bound to viewLifecycleOwner, so this must be called after the view
     * exists. Null and false values are ignored. Flip and torch events both re-run checkRecording,
     * and a skip only resets the instruction view.
     */
    protected fun observeCameraStates() {
        gallazaMainViewModel.getCameraFlippedEvent().observe(viewLifecycleOwner, Observer { cameraFlipped ->
            if (cameraFlipped != null && cameraFlipped) {
                this.checkRecording()
                instructionView.reset()
            }
        })

        gallazaMainViewModel.getTorchEvent().observe(viewLifecycleOwner, Observer { isTorchEvent ->
            if (isTorchEvent != null && isTorchEvent) {
                this.checkRecording()
                instructionView.reset()
            }
        })

        gallazaMainViewModel.getSkipStepEvent().observe(viewLifecycleOwner, Observer { isSkipStep ->
            if (isSkipStep != null && isSkipStep) {
                instructionView.reset()
            }
        })
    }

    protected fun observeOverlayVisibility() {
        // INVISIBLE rather than GONE keeps the overlay's layout space while it is hidden.
        gallazaMainViewModel.imageVisibility.observe(viewLifecycleOwner, Observer { isVisible ->
            if (isVisible != null) this.imageView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        })
    }

    /**
     * The overlay takes the largest size of the given height to width ratio that fits the parent,
     * centred by equal margins. The parent must be a ConstraintLayout, or the cast throws, and it
     * must already be laid out, or both sizes are 0.
     */
    protected fun adjustPreviewMargins(ratio: Float) {
        val params = imageView.layoutParams as ConstraintLayout.LayoutParams
        val parentLayout = imageView.parent as ConstraintLayout
        val parentWidth = parentLayout.width
        val parentHeight = parentLayout.height

        val width = minOf(parentWidth.toFloat(), parentHeight / ratio)
        val horizontal = ((parentWidth - width) / 2).toInt()
        val vertical = ((parentHeight - width * ratio) / 2).toInt()
        params.setMargins(
            horizontal,
            vertical,
            horizontal,
            vertical
        )
        imageView.layoutParams = params
    }

    //first camera initialization
    protected fun initCamera() {
        // This method does nothing on the Fotoapparat path. Each call stores a fresh executor,
        // which releaseCameraResources later shuts down.
        if (this.cameraSessionViewModel.isCameraXEnabled()) {
            this.cameraSessionViewModel.setCameraExecutor(Executors.newSingleThreadExecutor())
            customFaceImageAnalyser = FaceImageAnalyser(activity?.applicationContext)
            if (viewFinder == null) {
                handleCameraXError(null)
            } else {
                // post defers the work to the view's message queue, so it runs only after the view
                // has been attached.
                viewFinder!!.post(PreviewPostRunnable(this))
            }
        }
    }

    protected fun releaseCamera() {
        // This cancels every pending post on mainHandler, including recording runnables, before
        // the capture is triggered.
        mainHandler.removeCallbacksAndMessages(null)
        if (cameraSessionViewModel.isCameraXEnabled()) {
            // The view model's photo-taking type decides between saving a full picture and
            // grabbing an analysed frame.
            capturePhoto(cameraSessionViewModel.getPhotoTakingType())
        } else {
            this.processFrames()
        }
    }

    /*##################################################################################################################################################################
                               OBSERVERS
        ##################################################################################################################################################################*/

    /**
     * Saves a taken face photo and continues with the liveness check or with cropping
     */
    protected fun onPhotoTaken(bitmapPhoto: BitmapPhoto, cameraLibraryEnum: CameraLibrary) {

        // The CameraX saved callback calls this method from the executor thread, so all work is
        // moved to the UI thread. If the activity, cameraView or document type is missing, the
        // photo is dropped without any notice.
        activity?.runOnUiThread {
            if (activity == null || cameraView == null || gallazaMainViewModel.documentType == null) {
                return@runOnUiThread
            }

            //saving liveness object
            this.gallazaMainViewModel.setLivenessPhoto(bitmapPhoto)
            //saving camera preview sizes
            this.gallazaMainViewModel.setCameraPreviewSize(cameraPreviewSize)
            //saving camera library type in main view model
            this.gallazaMainViewModel.setCameraLibrary(cameraLibraryEnum)

            // With the liveness module present, the stored photo waits for the liveness result.
            if (gallazaMainViewModel.isLivenessSdkIntegrated()) {
                this.observeLiveness()
            } else {

                // This branch covers a partner that requires liveness while the module is absent.
                // The error is reported, and the photo is neither cropped nor marked as taken.
                if (this.gallazaMainViewModel.partnerInfo() != null && this.gallazaMainViewModel.partnerInfo()!!.zoomLiveliness) {
                    //Liveness is not integrated
                    gallazaMainViewModel.handleError(
                        GallazaError(
                            GallazaErrorResponse(
                                ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                                "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"
                            ), true, 1200
                        )
                    )
                    return@runOnUiThread
                }

                //passing face photo for cropping
                this.gallazaMainViewModel.addPhotoForCropping(
                    bitmapPhoto, cameraPreviewSize, PhotoToCroppingType.FACE, false,
                    cameraLibraryEnum = cameraLibraryEnum
                )
                // This flag is set only on the cropping path. The liveness path moves on through
                // observeLiveness instead.
                this.gallazaMainViewModel.setFacePhotoTaken(true)

            }
        }
    }

    protected fun observeRetryRequest() {
        // Any non-null value, true or false, registers another one-shot liveness observer.
        gallazaMainViewModel.getRetryRequest().observe(viewLifecycleOwner, Observer { shouldRetake ->
            if (shouldRetake != null) {
                this.observeLiveness()
            }
        })
    }

    /*################################################################################################################################
                                                                         CAMERA PREVIEW FUNCTIONS
  ################################################################################################################################*/

    // Delayed camera start
    protected fun startPreviewDelayed() {
        // Start is attempted twice, at 100 ms and at 200 ms, and recording is checked only after
        // the first attempt. Both are no-ops while fotoapparat is null.
        mainHandler.postDelayed({
            fotoapparat?.start()
            checkRecording()
        }, 100L)
        mainHandler.postDelayed({ fotoapparat?.start() }, 200L)
    }

    protected fun releaseCameraResources() {
        // Views are removed and the viewfinder hidden so the Fotoapparat view can take over the
        // screen.
        viewFinder?.let {
            it.visibility = View.GONE
            it.removeAllViews()
            it.removeAllViewsInLayout()
        }
        preview = null
        viewFinder = null
        imageAnalysis = null

        // Releasing executor thread
        // shutdown lets queued tasks finish without interrupting them. A null executor is skipped.
        cameraSessionViewModel.getCameraExecutor()?.shutdown()

    }

    /**
     * The log entry is written before the guards run, so it appears even when nothing is built.
     * The method returns without effect while CameraX is on, while the fragment is not added, or
     * while either the activity or cameraView is null.
     */
    protected fun buildFotoapparat(toStart: Boolean = false) {
        if (cameraSessionViewModel.isCameraXEnabled()) return

        cameraLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "fotoapparat_face_enabled",
            gallazaMainViewModel.gallazaSettings.token
        )
        val activity = activity

        if (!isAdded || activity == null || cameraView == null) return

        cameraView!!.visibility = View.VISIBLE

        fotoapparat = FotoapparatFactory.createBuilder(
            activity,
            cameraView!!,
            frameProcessor,
            cameraExceptionHandler
        ).also { builder -> cameraConfiguration?.let { builder.cameraConfiguration(it) } }.build()

        // This uses the same 100 ms and 200 ms start attempts as startPreviewDelayed, but without
        // the recording check.
        if (toStart) {
            // Delayed start attempts
            mainHandler.postDelayed({ fotoapparat?.start() }, 100L)
            mainHandler.postDelayed({ fotoapparat?.start() }, 200L)
        }
    }

    open fun releaseResources() {
        // onDestroyView calls this method: the CameraX views and executor and the liveness error
        // dialog go with the view.
        releaseCameraResources()
        dismissErrorDialog()
    }

    // Shows a liveness error dialog with the given message
    fun showErrorDialog(errorMsgStr: Int) {

        // errorMsgStr is a string resource id. The built dialog is kept in alertDialog so that
        // dismissErrorDialog can close it, and a second call replaces the stored reference.
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.GallazaStyleAlertDialog)
        dialogBuilder.setTitle(resources.getString(R.string.gallaza_alert_title_liveness_default_error))
        dialogBuilder.setMessage(resources.getString(errorMsgStr))
        dialogBuilder.setPositiveButton(
            resources.getString(R.string.gallaza_alert_positive_button_liveness_default_error),
            DialogInterface.OnClickListener { dialog, _ -> this.dismissDialog(dialog) })

        alertDialog = dialogBuilder.create()
        alertDialog!!.show()
        // Non-cancelable means the dialog closes only through its positive button, which calls
        // dismissDialog.
        alertDialog!!.setCancelable(false)
        // getButton returns the button only after show, which is why the color is applied here.
        // The color resource depends on the design version.
        if (gallazaMainViewModel.isDesignV2FlowEnabled()) {
            val dialogButton = alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            if (dialogButton != null) {
                dialogButton.setTextColor(resources.getColor(R.color.gallazaMainColorV2))
            }
        } else {
            val dialogButton = alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            if (dialogButton != null) {
                dialogButton.setTextColor(resources.getColor(R.color.gallazaColorAccent))
            }
        }
    }

    /**
     * This closes only the most recently shown dialog.
     */
    fun dismissErrorDialog() {
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
    }

    // Stops fotoapparat, shows the preview masks and starts the liveness check
    open fun stopPreviewAndProceed() {
        // stop is issued right away, again at 200 ms, and once more at 400 ms. The masks and
        // liveness start only after the last stop; onDestroyView drops what is still pending.
        // The host must be GallazaMainActivity, or the cast throws at 400 ms.
        fotoapparat?.stop()
        delayHandler.postDelayed({ fotoapparat?.stop() }, 200L)
        delayHandler.postDelayed({
            fotoapparat?.stop()
            setPreviewMasksVisible(true)
            livenessesViewModel.startLiveness(activity as GallazaMainActivity)
        }, 400L)
    }

    private fun dismissDialog(dialogInterface: DialogInterface) = dialogInterface.dismiss()

    /**
     * Both masks always change together, and GONE also frees their layout space.
     */
    protected fun setPreviewMasksVisible(toShow: Boolean) {
        if (toShow) {
            livenessPreviewMask.visibility = View.VISIBLE
            instructionLivenessPreviewMask.visibility = View.VISIBLE
        } else {
            livenessPreviewMask.visibility = View.GONE
            instructionLivenessPreviewMask.visibility = View.GONE
        }
    }

    protected fun handleBackPress() {
        // The current document step is logged before the back press is handed to the host
        // activity, which must be GallazaMainActivity.
        gallazaMainViewModel.logger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onBackPressed - " + gallazaMainViewModel.documentType?.currentStep,
            gallazaMainViewModel.gallazaSettings.token
        )
        (activity as GallazaMainActivity).onBackPressed()
    }


    /*##################################################################################################################################################################
                               LIFECYCLE METHODS
      ##################################################################################################################################################################*/
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is enabled before super.onCreate and before any inflation, so vector resources
        // referenced from layouts can load.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        // This view model is fragment-scoped. Resetting its flag on every creation makes
        // Fotoapparat the starting path each time.
        cameraSessionViewModel = ViewModelProvider(this).get(CameraSessionViewModel::class.java)
        cameraSessionViewModel.setCameraXEnabled(false)
        // These view models are activity-scoped, so other fragments in the same activity share the
        // liveness, instruction and main state.
        livenessesViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        instructionViewModel =
            ViewModelProviders.of(activity!!).get(InstructionViewModel::class.java)
        gallazaMainViewModel = ViewModelProviders.of(activity!!).get(GallazaMainViewModel::class.java)
        // The logger is read once here, so a logger replaced later in the main view model is not
        // picked up.
        cameraLogger = gallazaMainViewModel.logger
        LoggingHelper.LogLifecycleInfo("onFaceSessionOnCreate")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun onDestroy() {
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    /*##################################################################################################################################################################
                               SESSION STEPS THE FACE SCREENS CALL
      ##################################################################################################################################################################*/

    /** Whether the screen shows the partner's instructions over the preview. */
    var isInstructionMode = false

    fun setupObservers() {
        observeCameraStates()
        observeOverlayVisibility()
        observeRetryRequest()
    }

    /** The views are set: the Fotoapparat camera is built into its view (CameraX builds its own). */
    fun setupViews() {
        buildFotoapparat()
    }

    /** A new start: nothing is being taken or checked. */
    fun resetCameraState() {
        previewRunning = false
        gallazaMainViewModel.setCapturing(false)
    }

    /** Builds the camera again where it was let go. */
    fun startCamera() {
        if (fotoapparat == null) buildFotoapparat()
    }

    fun resumeCamera() {
        previewRunning = true
        startPreviewDelayed()
    }

    fun stopCamera() {
        fotoapparat?.stop()
        previewRunning = false
    }

    /** While a photo is processed or checked, no other one is taken. */
    fun setProcessing(processing: Boolean) {
        gallazaMainViewModel.setCapturing(processing)
    }

    fun showRetryMessage(message: String) {
        hintText?.text = message
        setPreviewMasksVisible(false)
    }

    /** A photo is taken: capture stops until it is handled. */
    open fun disableCaptureAndStop() {
        setProcessing(true)
        stopCamera()
    }

    /** The photo is taken by itself once the camera has run a while. */
    fun enableAutoCapture(enabled: Boolean) {
        if (!enabled) return
        delayHandler.postDelayed({ if (previewRunning) releaseCamera() }, AUTO_CAPTURE_DELAY_MILLIS)
    }

    /** A photo handed in from outside the camera, such as a gallery pick, enters the same pipeline. */
    fun processCapturedPhoto(bitmapPhoto: BitmapPhoto, source: PhotoSource) {
        cameraPreviewSize = if (source == PhotoSource.GALLERY) CameraViewSize(0, 0)
        else CameraViewSize(cameraView?.width ?: 0, cameraView?.height ?: 0)
        onPhotoTaken(bitmapPhoto, FotoapparatLibrary)
    }

    /** A gallery pick (request 103) is decoded and taken as the face photo. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data ?: return
        processCapturedPhoto(BitmapPhoto(MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, uri), 0), PhotoSource.GALLERY)
    }

    /** Binds CameraX once the preview view is attached; where CameraX cannot run, Fotoapparat takes over. */
    class PreviewPostRunnable(private val session: CameraSessionBase) : Runnable {
        override fun run() {
            if (session.view == null) return
            try {
                session.bindCamera()
            } catch (e: IllegalStateException) {
                session.handleCameraXError(null)
            }
        }
    }

    /** Binds the preview, picture and analysis use cases once the camera provider is ready. */
    class CameraProviderListener(
        private val session: CameraSessionBase,
        private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        private val previewSize: Size,
        private val faceImageSize: Size,
        private val rotation: Int,
        private val lensFacing: CameraSelector
    ) : Runnable {
        override fun run() {
            if (session.view == null) return
            var provider: ProcessCameraProvider? = null
            try {
                provider = cameraProviderFuture.get()
                val preview = Preview.Builder().setTargetResolution(previewSize).setTargetRotation(rotation).build()
                val capture = ImageCapture.Builder().setTargetRotation(rotation).build()
                val analysis = ImageAnalysis.Builder().setTargetResolution(faceImageSize).build()
                analysis.setAnalyzer(session.cameraExecutor, session.customFaceImageAnalyser)
                provider.unbindAll()
                session.camera = provider.bindToLifecycle(session.viewLifecycleOwner, lensFacing, preview, capture, analysis)
                preview.setSurfaceProvider(session.viewFinder!!.surfaceProvider)
                session.preview = preview
                session.imageCapture = capture
                session.imageAnalysis = analysis
            } catch (e: Exception) {
                session.handleCameraXError(provider)
            }
        }
    }

    /** While the partner records the identification, a frame is recorded every half second. */
    class RecordIdentificationRunnable(private val session: CameraSessionBase) : Runnable {
        override fun run() {
            if (session.view == null) return
            if (session.cameraSessionViewModel.isCameraXEnabled()) {
                session.customFaceImageAnalyser.takeFaceImage(FaceImageCallback(session))
            } else {
                session.frameProcessor.requestFaceImage(FaceBitmapCallback(session))
            }
            session.mainHandler.postDelayed(this, RECORDING_INTERVAL_MILLIS)
        }
    }

    /** An analysed CameraX frame taken as the face photo. */
    class FaceImageRequest(private val session: CameraSessionBase) : FaceImageAnalyser.OnFaceImageListener {
        override fun onFaceImage(bitmap: ByteArray, rotation: Int) {
            val photo = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.size) ?: return
            session.activity?.runOnUiThread { session.disableCaptureAndStop() }
            session.onPhotoTaken(BitmapPhoto(photo, rotation), CameraXLibrary(CameraXPhotoTakingType.WITH_FRAME))
        }
    }

    /** A Fotoapparat preview frame taken as the face photo, at the preview's size. */
    class FrameProcessorRequest(private val session: CameraSessionBase) : ActivityFrameProcessor.OnFaceImageReadyListener {
        override fun onFaceImageReady(bitmap: ByteArray, sizeInMb: Int, originFilePath: String?) {
            val view = session.cameraView ?: return
            val photo = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.size) ?: return
            session.cameraPreviewSize = CameraViewSize(view.width, view.height)
            session.disableCaptureAndStop()
            session.onPhotoTaken(BitmapPhoto(photo, 0), FotoapparatLibrary)
        }
    }

    private companion object {
        const val AUTO_CAPTURE_DELAY_MILLIS = 3000L
        const val RECORDING_INTERVAL_MILLIS = 500L
    }

    /**
     * Frames from the CameraX analyser are appended to the main view model's recorded frames. Only
     * the bytes are stored.
     */
    class FaceImageCallback(private val session: CameraSessionBase) : FaceImageAnalyser.OnFaceImageListener {
        override fun onFaceImage(bitmap: ByteArray, rotation: Int) {
            session.gallazaMainViewModel.addRecordedFrame(bitmap)
        }
    }

    /**
     * This is the Fotoapparat counterpart. Only the bytes are recorded, and the size and origin
     * path are not used.
     */
    class FaceBitmapCallback(private val session: CameraSessionBase) : ActivityFrameProcessor.OnFaceImageReadyListener {
        override fun onFaceImageReady(
            bitmap: ByteArray,
            sizeInMb: Int,
            originFilePath: String?
        ) {
            session.gallazaMainViewModel.addRecordedFrame(bitmap)
        }
    }

    /**
     * This callback runs on the session's single-thread camera executor. The file is the same one
     * given in the output options.
     */
    class PhotoSavedCallback(private val session: CameraSessionBase, private val file: File) : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(output: ImageCapture.OutputFileResults) {

            if (session.cameraLogger != null) {
                session.cameraLogger!!.log(
                    GallazaLoggingTypeEnum.CAMERALOG.tag,
                    "capturex_face_taken",
                    session.gallazaMainViewModel.gallazaSettings.token
                )
            }

            // savedUri may be null for file-based output, so the Uri is built from the target file
            // instead.
            val savedUri = output.savedUri ?: Uri.fromFile(file)
            val bitmap = MediaStore.Images.Media.getBitmap(session.requireContext().contentResolver, savedUri)

            //Need to read image exif interface, so we know if we need to rotate an image or not
            val exif = ExifInterface(savedUri.path!!)
            // A missing orientation tag counts as normal, and the helper maps it to a rotation in
            // degrees.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            val imageRotation = ExifRotationHelper.getRotationDegrees(orientation)
            // The decoded bitmap is scaled through the helper with the arguments 960 and 640
            // before being wrapped.
            val scaled = ActivityFrameProcessor.scaleBitmap(
                bitmap,
                960,
                640
            )
            // onPhotoTaken only posts work to the UI thread. The scaled bitmap is already in
            // memory, so deleting the file afterwards is fine.
            session.onPhotoTaken(
                BitmapPhoto(scaled, imageRotation),
                CameraXLibrary(CameraXPhotoTakingType.WITH_PICTURE)
            )

            //deleting saved file
            if (file.exists()) {
                file.delete()
            }
        }

        /**
         * The exception text becomes part of the log event name. The failure is then reported to
         * match the earlier onPhotoCaptureStarted.
         */
        override fun onError(ex: ImageCaptureException) {
            if (session.cameraLogger != null) {
                session.cameraLogger!!.log(
                    GallazaLoggingTypeEnum.CAMERALOG.tag,
                    "capturex_face_error_$ex", session.gallazaMainViewModel.gallazaSettings.token
                )
            }

            session.gallazaMainViewModel.onPhotoCaptureFailed()
        }
    }
}
