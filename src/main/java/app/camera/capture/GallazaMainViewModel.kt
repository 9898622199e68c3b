package app.camera.capture

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.cropping.CroppingProcessor
import app.core.resource.Resource
import app.result.model.FlaggedResult
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.CapturedPhoto
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoBounds
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentUtils
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.PhotoResultUiModel
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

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
        viewModelScope.launch {
            // Cropping runs on Dispatchers.Default and is awaited at once, so the launch suspends
            // without blocking the main thread. The code after it resumes on viewModelScope's
            // dispatcher, which is what makes the direct value assignment below legal.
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
                // Both sides go through toString(), so a null scanningStep becomes "null" and
                // falls to the LiveData branch instead of throwing.
                scanningStep.toString() == Step.FACE.toString() && requireResult -> {
                    // A face result that needs a result is emitted only while an observer is
                    // attached and not disposed; otherwise it is dropped and never reaches
                    // resultLiveData either.
                    if (resultObserver != null && !resultObserver.isDisposed) {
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
                    // Setting value rather than calling postValue requires the main thread. It is
                    // wrapped in Resource.Event, presumably so the same result is handled once
                    // rather than replayed to every new observer.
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
}
