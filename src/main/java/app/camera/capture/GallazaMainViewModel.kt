/*
 * Holds the state of an identity capture flow across its screens. reloadFlow loads the partner
 * info and document types for the host's token. onDocumentTypeSelected and nextStep then walk the
 * selected document's steps, and openCurrentStep publishes each step's texts, frame ratio and
 * camera event. Photos enter through addPhotoForCropping and are cropped off the main thread in
 * processPhoto. They land in resultLiveData, either directly or, for face photos that need a
 * result, through resultSubject and the subscription made in init. documentPhotoLiveData and
 * facePhotoEvents mirror resultLiveData for the result screens, and settings are read from the
 * GallazaController singleton on every access.
 */
package app.camera.capture

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.cropping.CroppingProcessor
import app.core.resource.Resource
import app.partner.mapping.PartnerInfoMapper
import app.result.model.FlaggedResult
import app.review.status.viewmodel.ExitRepository
import app.review.status.viewmodel.IdCheckRepository
import app.review.status.viewmodel.IdentificationRepository
import app.review.status.viewmodel.ManualReviewData
import app.review.status.viewmodel.ResultsRepository
import app.review.status.viewmodel.SessionRepository
import app.review.status.viewmodel.SettingsRepository
import com.gallaza.gallazaSdk.liveness.idcheck.presentation.models.IdCheckEvent
import com.gallaza.idenfysdk.core.di.SdkComponent
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.camerasession.ui.model.CapturedPhoto
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoBounds
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentUtils
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.Event
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeData
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.IdentificationBackend
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.ButtonState
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraLibrary
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import verification.sdk.core.logging.SessionLogger
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The three constructor parts are shared with whatever builds this view model. croppingProcessor
 * crops and frames every photo, resultSubject carries face results that need a result, and
 * resultLiveData receives every delivered photo result.
 */
class GallazaMainViewModel(
    private val croppingProcessor: CroppingProcessor,
    private val resultSubject: PublishSubject<PhotoResultUiModel>,
    private val resultLiveData: MutableLiveData<Resource.Event<PhotoResultUiModel>>
) : ViewModel() {

    // Subscription callback that intentionally does nothing
    private val ignoreSubscription = Consumer<Disposable> { }

    // Observer that ignores every event it receives
    private val emptyPhotoResultObserver = object : DisposableObserver<PhotoResultUiModel>() {
        override fun onComplete() {}

        override fun onNext(data: PhotoResultUiModel) {}

        override fun onError(e: Throwable) {}
    }

    // Pairs a photo result with its flag
    private val flagPhotoResult = BiFunction<PhotoResultUiModel, Boolean, FlaggedResult> { n, a ->
        FlaggedResult(a, n)
    }

    /**
     * Only a FACE step with requireResult goes through resultSubject, and then only while
     * resultObserver is non-null and not disposed; otherwise that face result is dropped. Every
     * other step is set on resultLiveData directly. Both branches build the same
     * PhotoResultUiModel from the cropped data, step, photo, bounds and multi-document flag.
     */
    private fun processPhoto(
        photo: CapturedPhoto,
        bitmapPhoto: BitmapPhoto,
        cameraSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        gallazaSettings: GallazaSettings,
        screenRotation: Double,
        documentUtils: DocumentUtils,
        requireResult: Boolean,
        scanningStep: String?,
        resultObserver: DisposableObserver<PhotoResultUiModel>?,
        photoBounds: PhotoBounds,
        multiDocumentScanningEnabled: Boolean
    ) {
        // viewModelScope runs on the main thread and is cancelled in onClear, so both branches can
        // set LiveData with value, and a crop still running when the view model is cleared
        // delivers nothing.
        viewModelScope.launch {
            // async followed at once by await suspends this coroutine until the crop ends, which
            // keeps the bitmap work on Dispatchers.Default and off the main thread.
            val photoData = async(Dispatchers.Default) {
                croppingProcessor.crop(
                    photo,
                    bitmapPhoto,
                    cameraSize,
                    photoToCroppingType,
                    gallazaSettings.isDesignV2FlowEnabled,
                    screenRotation,
                    documentUtils
                )
            }.await()

            when {
                scanningStep.toString() == Step.FACE.toString() && requireResult -> {
                    // addPhotoForCropping passes emptyPhotoResultObserver here; after onCleared
                    // disposes it, face results stop being forwarded.
                    if (resultObserver != null && !resultObserver.isDisposed) {
                        // The subscriber made in init flags this result and sets it on
                        // resultLiveData, so this path ends where the else branch does, only one
                        // hop later.
                        resultSubject.onNext(
                            PhotoResultUiModel(
                                photoData,
                                scanningStep,
                                photo,
                                photoBounds,
                                multiDocumentScanningEnabled
                            )
                        )
                    }
                }

                else -> {
                    // Each delivery wraps a new PhotoResultUiModel in a new Resource.Event, which
                    // documentPhotoLiveData and facePhotoEvents pass on to their observers.
                    resultLiveData.value = Resource.Event(
                        PhotoResultUiModel(
                            photoData,
                            scanningStep,
                            photo,
                            photoBounds,
                            multiDocumentScanningEnabled
                        )
                    )
                }
            }
        }
    }

    /*
     * The flow: the partner info and the documents of the host's token come from the
     * identification backend; a selected document is captured step by step.
     */

    val gallazaSettings: GallazaSettings
        get() = GallazaController.getInstance().settings

    /**
     * Null until reloadFlow maps a backend answer; shouldRestoreState and shouldShowInstructions
     * depend on it.
     */
    private var partnerInfo: PartnerInfo? = null

    /** The selected document and its current step. */
    var documentType: DocumentTypeData? = null
        private set

    // Hooks a host may hand in to follow the SDK screen's start and stop.
    var lifecycleTracker: LifecycleTracker? = null
    var startStopListener: StartStopListener? = null
    var startStopObserver: StartStopObserver? = null

    /**
     * Screen state the fragments observe. These are set with value from the main thread, except
     * where onPhotoCaptureFailed and setCameraErrorOccurred use postValue.
     */
    val loadingState = MutableLiveData<Boolean>()
    val backButtonVisible = MutableLiveData<Boolean>()
    val toolbarTitle = MutableLiveData<Int>()
    val toolbarVisible = MutableLiveData<Boolean>()
    val selectedDocument = MutableLiveData<String>()
    val cameraSessionActive = MutableLiveData<Boolean>()
    val uploadOpen = MutableLiveData<Boolean>()
    val autoCapture = MutableLiveData<Boolean>()
    val cameraStepEvents = MutableLiveData<Event<Step>>()
    val documentTypesEvents = MutableLiveData<Event<List<String>>>()
    val errorEvents = MutableLiveData<Event<GallazaError>>()
    val fragmentSwitchEvents = MutableLiveData<Event<Boolean>>()
    val captureFailedEvents = MutableLiveData<Event<Boolean>>()
    val cameraErrorEvents = MutableLiveData<Event<Boolean>>()
    val sessionExpiredEvents = MutableLiveData<Event<Boolean>>()
    val exitEvents = MutableLiveData<Event<Boolean>>()
    /**
     * Private so that only requestRetry writes it; screens read it through getRetryRequest.
     */
    private val retryRequest = MutableLiveData<Boolean>()
    /**
     * Written by openCurrentStep. addPhotoForCropping reads its frame ratio, so it should hold the
     * current step before a photo arrives.
     */
    val currentStep = MutableLiveData<CurrentStepUIViewModel>()
    /**
     * buttonState, uploadEnabled and imageVisibility are recomputed together by
     * updateCaptureState.
     */
    val buttonState = MutableLiveData<ButtonState>()
    val uploadEnabled = MutableLiveData<Boolean>()
    val imageVisibility = MutableLiveData<Boolean>()

    val retakeLiveData = MutableLiveData<Boolean>()
    val backNavigationEvents = MutableLiveData<Event<Boolean>>()
    val manualReviewEvents = MutableLiveData<Event<Boolean>>()
    val flowFinishedEvents = MutableLiveData<Event<Boolean>>()
    /**
     * Retakes of the current step: setRetakePressed raises it, nextStep resets it to zero, and
     * MAX_RETAKES caps what canRetakeAnother allows.
     */
    private var retakeCount = 0
    /**
     * Set by nextStep only when the backend's finish call returns true.
     */
    private var manualReviewData: ManualReviewData? = null
    private val sdkComponent = SdkComponent()
    private val idCheckEvents = MutableLiveData<Event<IdCheckEvent>>()
    /**
     * IdCheckRepository gets idCheckEvents at construction, and every idCheckRepository() call
     * returns this same instance.
     */
    private val idCheckRepository = IdCheckRepository(idCheckEvents)
    private var photoTaken = false
    private var nextStepEnabled = true
    private var facePhotoShown = false

    /** Set when a photo is retaken: the camera screen's overlay starts the step again. */
    var isRetakeRequested = false
    /**
     * cameraActive and capturing are the two inputs of updateCaptureState.
     */
    private var cameraActive = false
    private var capturing = false
    private var cameraLibrary: CameraLibrary? = null
    private val sessionLogger = SessionLogger()

    /** The session logger, while the host's logging settings log anything. */
    val logger: SessionLogger?
        get() = if (gallazaSettings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.NONE) null else sessionLogger
    /**
     * Starts false, so isCameraPermissionGranted is false until setCameraPermissionGranted(true)
     * runs.
     */
    private val cameraPermissionGranted = MutableLiveData(false)

    /** The photo results that processPhoto delivers, as the photo result screens read them. */
    val documentPhotoLiveData = MediatorLiveData<Resource<PhotoResultUiModel>>().apply {
        // A MediatorLiveData listens to its source only while it has an active observer; when a
        // screen starts observing, it receives resultLiveData's latest value.
        addSource(resultLiveData) { value = it }
    }
    /**
     * Mirrors resultLiveData like documentPhotoLiveData, so both receive every delivered result,
     * and onPhotoCaptureFailed posts the same failure to both.
     */
    val facePhotoEvents = MediatorLiveData<Resource<PhotoResultUiModel?>>().apply {
        addSource(resultLiveData) { value = it }
    }

    // The face camera's state: the photo waiting for the liveness check and the preview it was taken on.
    val livenessPhoto = MutableLiveData<BitmapPhoto?>()
    /**
     * Stays 0 by 0 until setCameraPreviewSize runs.
     */
    var cameraPreviewSize = CameraViewSize(0, 0)
        private set
    val facePhotoTakenEvents = MutableLiveData<Event<Boolean>>()
    /**
     * Kept in memory for the view model's life; addRecordedFrame only appends and nothing here
     * removes frames.
     */
    private val recordedFrames = mutableListOf<ByteArray>()
    private val cameraFlippedEvent = MutableLiveData<Boolean>()
    private val torchEvent = MutableLiveData<Boolean>()
    private val skipStepEvent = MutableLiveData<Boolean>()
    private var cameraErrorOccurred = false

    /** Whether the host integrated the liveness module; the activity tells at its start. */
    var livenessSdkIntegrated = false
    /**
     * Held so that onCleared can dispose the subject's subscription.
     */
    private val faceResults: Disposable

    init {
        // A face result that needs a result arrives on the subject while emptyPhotoResultObserver
        // is attached; it is flagged as checked and delivered like any other photo result.
        resultSubject.subscribe(emptyPhotoResultObserver)
        // flagPhotoResult pairs each result with true, and only the result part is then set on
        // resultLiveData inside a Resource.Event. The subscriber runs on the thread that calls
        // onNext, which is the main thread in processPhoto.
        faceResults = resultSubject.map { flagPhotoResult.apply(it, true) }
            .doOnSubscribe(ignoreSubscription)
            .subscribe { flagged -> resultLiveData.value = Resource.Event(flagged.result) }
    }

    /**
     * After this, a face result reaching processPhoto's FACE branch is dropped, because the
     * observer it checks is disposed.
     */
    override fun onCleared() {
        faceResults.dispose()
        emptyPhotoResultObserver.dispose()
    }

    fun cameraPermissionGranted(): LiveData<Boolean> = cameraPermissionGranted

    fun isDesignV2FlowEnabled(): Boolean = gallazaSettings.isDesignV2FlowEnabled

    fun partnerInfo(): PartnerInfo? = partnerInfo

    /** A view model that has not loaded the flow yet restores it from the saved screen state. */
    fun shouldRestoreState(): Boolean = partnerInfo == null

    /**
     * A null value counts as not granted.
     */
    fun isCameraPermissionGranted(): Boolean = cameraPermissionGranted.value == true

    fun setCameraPermissionGranted(granted: Boolean) {
        cameraPermissionGranted.value = granted
    }

    fun setFragmentSwitchRequested(requested: Boolean) {
        fragmentSwitchEvents.value = Event(requested)
    }

    fun setCameraSessionActive(active: Boolean) {
        cameraSessionActive.value = active
    }

    fun setUploadOpen(open: Boolean) {
        uploadOpen.value = open
    }

    /**
     * A null value counts as off; reloadFlow sets it from the partner's smartEnginesMobile.
     */
    fun isAutoCaptureEnabled(): Boolean = autoCapture.value == true

    fun handleError(error: GallazaError) {
        errorEvents.value = Event(error)
    }

    /** Asked from the error dialog of a recoverable error: the screen shown tries again, once (a later one sees null). */
    fun requestRetry() {
        // setValue delivers synchronously to active observers, so they see true before it is
        // cleared; this must run on the main thread.
        retryRequest.value = true
        retryRequest.value = null
    }

    fun getRetryRequest(): LiveData<Boolean> = retryRequest

    /** Loads the partner info and the documents of the host's token. */
    fun reloadFlow() {
        // The token is read once so that every backend call below uses the same one.
        val token = gallazaSettings.token
        loadingState.value = true
        try {
            // An expired token ends the load and leaves partnerInfo as it was. The finally block
            // still clears loadingState.
            if (IdentificationBackend.isExpired(token)) {
                sessionExpiredEvents.value = Event(true)
                return
            }
            val info = PartnerInfoMapper.toPartnerInfo(IdentificationBackend.partnerInfo(token))
            partnerInfo = info
            // Auto capture follows the partner's smartEnginesMobile setting.
            autoCapture.value = info.smartEnginesMobile
            documentTypesEvents.value = Event(IdentificationBackend.documentTypes(token))
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException becomes an error event, with code IDENTIFICATION_ERROR
            // and the exception's message, or an empty text when there is none. Any other
            // exception leaves the method after the finally block.
            handleError(GallazaError(GallazaErrorResponse(IDENTIFICATION_ERROR, e.message.orEmpty()), false, 0))
        } finally {
            // Runs on every exit, including the expired-token return and an uncaught exception.
            loadingState.value = false
        }
    }

    /** Selects a document and opens the screen of its current step: the first, for a newly selected one. */
    fun onDocumentTypeSelected(type: String) {
        // Reselecting the document already in progress keeps its DocumentTypeData, so the capture
        // resumes at the step it reached. Any other type fetches its steps from the backend.
        if (documentType?.type != type) {
            documentType = DocumentTypeData(type, IdentificationBackend.documentSteps(gallazaSettings.token, type))
        }
        selectedDocument.value = type
        openCurrentStep()
    }

    private fun openCurrentStep() {
        // Returns without any update when no document is selected or its current step is null.
        val step = documentType?.currentStep ?: return
        // documentType is non-null here because step was just read from it.
        currentStep.value = stepUi(step, documentType!!.type)
        toolbarTitle.value = if (step == Step.FACE) R.string.gallaza_face_step_title else R.string.gallaza_document_step_title
        toolbarVisible.value = false
        backButtonVisible.value = true
        // The camera event is set last, after the texts and toolbar state that the step's screen
        // reads.
        cameraStepEvents.value = Event(step)
    }

    private fun stepUi(step: Step, type: String): CurrentStepUIViewModel {
        val passport = type == PASSPORT
        // documentName is 0 for any type other than PASSPORT and ID_CARD.
        val documentName = when (type) {
            PASSPORT -> R.string.gallaza_document_type_passport
            ID_CARD -> R.string.gallaza_document_type_id_card
            else -> 0
        }
        // Non-face texts of an unnamed type fall back to StepIsNotDefined, which carries the type
        // string instead of a title. Example: type OTHER with step BACK gives
        // StepIsNotDefined(OTHER, description), while the FACE step always gets StepIsDefined.
        fun text(title: Int, description: Int) =
            if (documentName == 0 && step != Step.FACE) IdentificationStepTextViewModelStepIsNotDefined(type, description)
            else IdentificationStepTextViewModelStepIsDefined(title, description)
        return when (step) {
            // The face step uses FACE_FRAME_RATIO and a single information string, with 0 in the
            // second slot.
            Step.FACE -> CurrentStepUIViewModel(
                InstructionEnum.FACE,
                text(R.string.gallaza_face_camera_preview_title_v2, R.string.gallaza_face_camera_preview_session_description_v2),
                text(R.string.gallaza_photo_result_title_face, R.string.gallaza_photo_result_description_face),
                FACE_FRAME_RATIO, intArrayOf(R.string.gallaza_face_camera_preview_session_information, 0),
                Pair(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_face, null)
            )
            else -> CurrentStepUIViewModel(
                if (passport) InstructionEnum.PASSPORT else InstructionEnum.DOCUMENT,
                text(
                    if (step == Step.BACK) R.string.gallaza_document_camera_preview_title_back_v2 else R.string.gallaza_document_camera_preview_title_front_v2,
                    R.string.gallaza_document_camera_preview_session_view_information_description_v2
                ),
                text(
                    if (step == Step.BACK) R.string.gallaza_photo_result_title_back else R.string.gallaza_photo_result_title_front,
                    R.string.gallaza_photo_result_description_document
                ),
                if (passport) PASSPORT_FRAME_RATIO else DOCUMENT_FRAME_RATIO,
                intArrayOf(R.string.gallaza_document_camera_preview_session_information_default, documentName),
                Pair(
                    when {
                        // The passport case is checked first, so a passport's back step also gets
                        // the passport front overlay title.
                        passport -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front
                        step == Step.BACK -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back
                        else -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front
                    }, null
                )
            )
        }
    }

    /** The capture entry: a taken or picked photo is cropped for the current step. */
    fun addPhotoForCropping(
        bitmapPhoto: BitmapPhoto,
        cameraSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        requireResult: Boolean,
        source: PhotoSource = PhotoSource.CAMERA,
        screenRotation: Double = 0.0,
        cameraLibraryEnum: CameraLibrary? = null
    ) {
        // Drops the photo when no step is current. The step's name serves both as CapturedPhoto's
        // step and as processPhoto's scanningStep, so FACE routing depends on that name.
        val step = documentType?.currentStep?.name ?: return
        cameraLibraryEnum?.let { setCameraLibrary(it) }
        // Uses the current step's frame ratio, or DOCUMENT_FRAME_RATIO (0.63) when currentStep has
        // not been set.
        val documentUtils = DocumentUtils(currentStep.value?.elroTorFrameRatio ?: DOCUMENT_FRAME_RATIO)
        // A camera size with zero or negative width falls back to the bitmap's own size, but only
        // for the frame bounds; cropping still gets the given cameraSize. Example:
        // CameraViewSize(0, 0) with a 1080 by 1920 bitmap computes bounds on 1080 by 1920.
        val bounds = croppingProcessor.frameBounds(
            if (cameraSize.width > 0) cameraSize else CameraViewSize(bitmapPhoto.bitmap.width, bitmapPhoto.bitmap.height),
            photoToCroppingType, isDesignV2FlowEnabled(), documentUtils
        )
        // requireResult selects both the FACE path through resultSubject and the observer that
        // path checks; multi-document scanning is always passed as false here.
        processPhoto(
            CapturedPhoto(step, source), bitmapPhoto, cameraSize, photoToCroppingType, gallazaSettings, screenRotation,
            documentUtils, requireResult, step, if (requireResult) emptyPhotoResultObserver else null, bounds, false
        )
    }

    /** A bitmap from the document scanning feature, taken as the current step's document photo. */
    fun processDocScanningResults(bitmap: Bitmap) {
        // Rotation 0, a camera size equal to the bitmap's size and DOCUMENT cropping are used.
        // With requireResult false, the result goes straight to resultLiveData.
        addPhotoForCropping(
            BitmapPhoto(bitmap, 0), CameraViewSize(bitmap.width, bitmap.height), PhotoToCroppingType.DOCUMENT, false
        )
    }

    fun setCameraLibrary(library: CameraLibrary) {
        cameraLibrary = library
    }

    fun setCameraActive(active: Boolean) {
        cameraActive = active
        updateCaptureState()
    }

    fun setCapturing(capturing: Boolean) {
        this.capturing = capturing
        updateCaptureState()
    }

    /**
     * ButtonState gets true only when the camera is active and no capture is in progress, and
     * upload and image follow !capturing. Example: active true with capturing true gives
     * ButtonState(false), and upload and image are hidden.
     */
    private fun updateCaptureState() {
        buttonState.value = ButtonState(cameraActive && !capturing)
        uploadEnabled.value = !capturing
        imageVisibility.value = !capturing
    }

    fun onPhotoCaptureStarted() {
        loadingState.value = true
    }

    /**
     * Uses postValue so it can run off the main thread. The failure goes to both mediators
     * directly and not to resultLiveData, so latestPhotoResult keeps returning the previous
     * result.
     */
    fun onPhotoCaptureFailed() {
        loadingState.postValue(false)
        capturing = false
        captureFailedEvents.postValue(Event(true))
        val failure = Resource.ErrorResource<PhotoResultUiModel>(IllegalStateException("The photo could not be taken"))
        documentPhotoLiveData.postValue(failure)
        facePhotoEvents.postValue(failure)
    }

    fun setLivenessPhoto(photo: BitmapPhoto?) {
        livenessPhoto.value = photo
    }

    fun isLivenessSdkIntegrated(): Boolean = livenessSdkIntegrated

    fun setCameraPreviewSize(size: CameraViewSize) {
        cameraPreviewSize = size
    }

    fun setFacePhotoTaken(taken: Boolean) {
        facePhotoTakenEvents.value = Event(taken)
    }

    /** A frame of the identification's recording, which the partner asked for. */
    fun addRecordedFrame(frame: ByteArray) {
        recordedFrames.add(frame)
    }

    /** The first camera error lets the user try again; a second one closes the camera. */
    fun isCameraErrorRecoverable(): Boolean = !cameraErrorOccurred

    /**
     * True posts cameraErrorEvents and makes isCameraErrorRecoverable false; false only clears the
     * flag, without an event.
     */
    fun setCameraErrorOccurred(occurred: Boolean) {
        cameraErrorOccurred = occurred
        if (occurred) cameraErrorEvents.postValue(Event(true))
    }

    fun getCameraFlippedEvent(): LiveData<Boolean> = cameraFlippedEvent

    fun getTorchEvent(): LiveData<Boolean> = torchEvent

    fun getSkipStepEvent(): LiveData<Boolean> = skipStepEvent

    /** The photo result the result screens show: the latest one delivered. */
    fun latestPhotoResult(): PhotoResultUiModel? = resultLiveData.value?.data

    /**
     * False until the first result is set on resultLiveData; failures posted by
     * onPhotoCaptureFailed don't change it.
     */
    fun canShowPhotoResult(): Boolean = latestPhotoResult() != null

    /** The photo is on screen: nothing is loading any more. */
    fun onPhotoDisplayed() {
        loadingState.value = false
    }

    /**
     * MAX_RETAKES is 3. With counts 0, 1 and 2 another retake is allowed; after the third press
     * the count is 3, and shouldHideRetakeButton turns true.
     */
    fun canRetakeAnother(): Boolean = retakeCount < MAX_RETAKES

    fun shouldHideRetakeButton(): Boolean = !canRetakeAnother()

    /** Retake: back to the step's camera. */
    fun setRetakePressed(pressed: Boolean) {
        // Only a press (true) counts; false is ignored.
        if (!pressed) return
        // The count rises before backNavigationEvents fires, so the screen going back already sees
        // the updated canRetakeAnother.
        retakeCount++
        backNavigationEvents.value = Event(true)
    }

    fun setPhotoTaken(taken: Boolean) {
        photoTaken = taken
    }

    fun setNextStepEnabled(enabled: Boolean) {
        nextStepEnabled = enabled
    }

    fun setFacePhotoShown(shown: Boolean) {
        facePhotoShown = shown
    }

    /** While the result screen sets its photo the user waits. */
    fun setPhotoProcessing(processing: Boolean) {
        loadingState.value = processing
    }

    fun resetPhotoState() {
        loadingState.value = false
        setCapturing(false)
    }

    /** Next: the step's photo is kept; the next step's camera opens, or the capture ends. */
    fun nextStep() {
        // The counter and the retake flag reset before either branch, so every step starts with
        // the full retake allowance.
        retakeCount = 0
        isRetakeRequested = false
        // A true answer from moveToNextStep opens the new current step. Anything else, including
        // no selected document, ends the capture.
        if (documentType?.moveToNextStep() == true) {
            openCurrentStep()
            return
        }
        backButtonVisible.value = false
        toolbarVisible.value = true
        // The backend's finish answer chooses between manual review and the end of the flow.
        // manualReviewData is stored before its event fires, so observers that react to the event
        // find it set.
        if (IdentificationBackend.finish(gallazaSettings.token)) {
            manualReviewData = ManualReviewData(gallazaSettings.token, MANUAL_REVIEW_WAITING_SECONDS)
            manualReviewEvents.value = Event(true)
        } else {
            flowFinishedEvents.value = Event(true)
        }
    }

    fun sdkComponent(): SdkComponent = sdkComponent

    /**
     * Each call builds a new ExitRepository around the shared exitEvents.
     */
    fun exitRepository() = ExitRepository(exitEvents)

    fun idCheckRepository() = idCheckRepository

    /**
     * The lambda reads gallazaSettings each time it runs, so the repository follows the
     * controller's current settings.
     */
    fun settingsRepository() = SettingsRepository { gallazaSettings }

    /**
     * Each call builds a fresh chain: session repository on a new settings repository, and the
     * identification repository on top of that.
     */
    fun sessionRepository() = SessionRepository(settingsRepository())

    fun identificationRepository() = IdentificationRepository(sessionRepository())

    /** The ID check passes the document it found on to the capture. */
    fun resultsRepository() = ResultsRepository(::onDocumentTypeSelected)

    fun idCheckEvents(): LiveData<Event<IdCheckEvent>> = idCheckEvents

    /** What the manual review waits for, once the capture ended in one. */
    fun manualReviewData(): ManualReviewData? = manualReviewData

    /** The partner shows its instructions on the camera screens. */
    fun shouldShowInstructions(): Boolean = partnerInfo?.showInstruction == true

    interface LifecycleTracker {
        fun start()
        fun stop()
    }

    interface StartStopListener {
        fun onActivityStarted()
        fun onActivityStopped()
    }

    interface StartStopObserver {
        fun onStarted()
        fun onStopped()
    }

    /**
     * The frame ratios feed DocumentUtils and CurrentStepUIViewModel. PASSPORT and ID_CARD are
     * compared with the selected type string in stepUi.
     */
    private companion object {
        const val IDENTIFICATION_ERROR = "IDENTIFICATION_ERROR"
        const val DOCUMENT_FRAME_RATIO = 0.63f
        const val PASSPORT_FRAME_RATIO = 0.7f
        const val FACE_FRAME_RATIO = 1.3f
        const val PASSPORT = "PASSPORT"
        const val MAX_RETAKES = 3
        const val MANUAL_REVIEW_WAITING_SECONDS = 120L
        const val ID_CARD = "ID_CARD"
    }
}
