package com.gallaza.gallazaSdk.core.ui.view

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import app.core.cropping.CroppingProcessor
import app.core.resource.Resource
import com.gallaza.idenfyliveness.LivenessService
import com.gallaza.idenfysdk.core.extensions.livedataextensions.EventObserver
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.viewmodelextensions.BaseViewModelFactory
import com.gallazaSdk.R
import io.reactivex.subjects.PublishSubject
import verification.sdk.core.liveness.LivenessesViewModel

/**
 * The SDK activity's base: it creates the flow's view model, shows the screens the flow asks for
 * through the navigator, and the dialogs, toolbar and window state that follow the flow.
 */
abstract class BaseMainActivity : AppCompatActivity() {

    lateinit var gallazaMainViewModel: GallazaMainViewModel
        private set

    val mainHandler = Handler(Looper.getMainLooper())
    val delayedTaskHandler = Handler(Looper.getMainLooper())
    val scheduledTaskHandler = Handler(Looper.getMainLooper())

    /** The document last selected, selected again when the flow goes on after a return. */
    var selectedDocumentType: String? = null
    var alertDialog: AlertDialog? = null

    private var loadingDialog: Dialog? = null
    private var designV2FlowEnabled = false
    private var wasInBackground = false
    private var uploadInProgress = false
    private var dispatchingBack = false
    private var savedState: Bundle? = null
    private lateinit var navigator: GallazaNavigator

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before the fragments are restored, so each of them finds this instance.
        gallazaMainViewModel = ViewModelProviders.of(this, BaseViewModelFactory {
            GallazaMainViewModel(CroppingProcessor(), PublishSubject.create(), MutableLiveData())
        }).get(GallazaMainViewModel::class.java)
        gallazaMainViewModel.livenessSdkIntegrated = LivenessService.isInitialized(this)
        super.onCreate(savedInstanceState)
    }

    /** Starts the flow on a fresh start; a recreated screen keeps its view model's flow. */
    fun initialize(savedInstanceState: Bundle?) {
        savedState = savedInstanceState
        if (savedInstanceState == null) {
            gallazaMainViewModel.reloadFlow()
        }
    }

    /** After the process was gone: the flow loads again and selects the saved document. */
    fun restoreState() {
        selectedDocumentType = savedState?.getString(SELECTED_DOCUMENT_KEY)
        gallazaMainViewModel.reloadFlow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SELECTED_DOCUMENT_KEY, selectedDocumentType)
    }

    override fun onStop() {
        super.onStop()
        // A gallery pick is part of the flow, not a leave: its result must not be replaced.
        if (!uploadInProgress && !isChangingConfigurations) {
            wasInBackground = true
        }
    }

    /** A gallery pick (request 103) ends the upload and goes to the screen that asked for it. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != GALLERY_REQUEST) return
        gallazaMainViewModel.setUploadOpen(false)
        if (resultCode == RESULT_OK) {
            supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun setDesignV2FlowEnabled(enabled: Boolean) {
        designV2FlowEnabled = enabled
    }

    fun wasInBackground(): Boolean = wasInBackground

    fun setWasInBackground(value: Boolean) {
        wasInBackground = value
    }

    /** The flow is loaded again when it never loaded. */
    fun shouldReloadFlow(): Boolean = gallazaMainViewModel.partnerInfo() == null

    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun setupNavigator() {
        navigator = GallazaNavigator(R.id.gallaza_fragment_container)
    }

    fun navigator(): GallazaNavigator = navigator

    /** Back out of the shown screen, or out of the SDK from the first one. */
    fun navigateBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        // A screen's back callback that hands the press back to the activity lands here a second
        // time, and then goes back instead of asking the screens again.
        if (dispatchingBack) {
            navigateBack()
            return
        }
        dispatchingBack = true
        try {
            super.onBackPressed()
        } finally {
            dispatchingBack = false
        }
    }

    fun showLoadingDialog() {
        if (loadingDialog?.isShowing == true) return
        loadingDialog = AlertDialog.Builder(this, R.style.GallazaStyleAlertDialog)
            .setMessage(R.string.gallaza_loading)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .show()
    }

    fun loadingDialog(): Dialog? = loadingDialog

    /** The camera could not be opened: the user is told, and the SDK closes. */
    fun onCameraError() {
        showAlert(R.string.gallaza_alert_camera_error) { finish() }
    }

    fun setToolbarVisible(visible: Boolean) {
        val toolbar = findViewById<View>(R.id.gallaza_toolbar_common)
            ?: findViewById(R.id.gallaza_toolbar_activity_main_root)
        toolbar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The document scanning screen, where one is shown, is closed. */
    fun hideDocScanning() {
        supportFragmentManager.findFragmentByTag(DOC_SCANNING_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    private fun showAlert(message: String, onOk: () -> Unit = {}) {
        alertDialog?.dismiss()
        alertDialog = AlertDialog.Builder(this, R.style.GallazaStyleAlertDialog)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.gallaza_alert_positive_button) { _, _ -> onOk() }
            .show()
    }

    private fun showAlert(messageId: Int, onOk: () -> Unit = {}) = showAlert(getString(messageId), onOk)

    /*
     * Each observer follows one LiveData of the view model.
     */

    fun observeNavigation() {
        gallazaMainViewModel.cameraStepEvents.observe(this, EventObserver { step ->
            navigator.openCameraSession(supportFragmentManager, step, designV2FlowEnabled, hasCameraPermission())
        })
    }

    fun observeLoading() {
        gallazaMainViewModel.loadingState.observe(this, Observer { loading ->
            if (loading == true) showLoadingDialog() else loadingDialog?.dismiss()
        })
    }

    fun observeErrors() {
        gallazaMainViewModel.errorEvents.observe(this, EventObserver { error ->
            // A recoverable error (the face screen's) lets the screen try again: the refused check
            // is closed before the retry request, then the camera runs again. Any other one closes the SDK.
            delayedTaskHandler.postDelayed({
                showAlert(error.errorResponse.message) {
                    if (error.recoverable) {
                        ViewModelProviders.of(this).get(LivenessesViewModel::class.java).retry(error.errorResponse.message)
                        gallazaMainViewModel.requestRetry()
                    } else finish()
                }
            }, error.delayMillis.toLong())
        })
    }

    fun observeFragmentChanges() {
        gallazaMainViewModel.fragmentSwitchEvents.observe(this, EventObserver { switch ->
            val step = gallazaMainViewModel.documentType?.currentStep
            if (switch && step != null) {
                navigator.openCameraSession(supportFragmentManager, step, designV2FlowEnabled, hasCameraPermission())
            }
        })
    }

    fun observeToolbarTitle() {
        gallazaMainViewModel.toolbarTitle.observe(this, Observer { title ->
            findViewById<TextView>(R.id.toolbar_title)?.setText(title)
        })
    }

    fun observeToolbarVisibility() {
        gallazaMainViewModel.toolbarVisible.observe(this, Observer { visible -> setToolbarVisible(visible) })
    }

    fun observeDocumentSelection() {
        gallazaMainViewModel.selectedDocument.observe(this, Observer { type ->
            selectedDocumentType = type
            findViewById<TextView>(R.id.select_document_type)?.text = type
        })
    }

    fun observeCameraPermission() {
        gallazaMainViewModel.cameraPermissionGranted().observe(this, Observer { granted ->
            if (granted) navigator.closeCameraPermission(supportFragmentManager)
        })
    }

    fun observeResults() {
        // Each photo result opens once: a recreated screen keeps the one it shows.
        gallazaMainViewModel.documentPhotoLiveData.observe(this, Observer { result ->
            val photo = (result as? Resource.Event)?.getContentIfNotHandled() ?: return@Observer
            loadingDialog?.dismiss()
            navigator.openPhotoResult(supportFragmentManager, photo.photo.step == Step.FACE.name)
        })
    }

    fun observeUploads() {
        gallazaMainViewModel.uploadOpen.observe(this, Observer { open -> uploadInProgress = open })
    }

    fun observeDialogs() {
        gallazaMainViewModel.captureFailedEvents.observe(this, EventObserver {
            loadingDialog?.dismiss()
            showAlert(R.string.gallaza_alert_capture_failed)
        })
    }

    fun observeBackNavigation() {
        gallazaMainViewModel.backNavigationEvents.observe(this, EventObserver { navigateBack() })
    }

    fun observeSessionState() {
        // The screen stays on while a camera session runs.
        gallazaMainViewModel.cameraSessionActive.observe(this, Observer { active ->
            if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        })
    }

    fun observeDocumentTypes() {
        // No document selection screen: the partner's ID check finds the document, else the saved
        // document is selected, else the first the backend gives.
        gallazaMainViewModel.documentTypesEvents.observe(this, EventObserver { types ->
            if (gallazaMainViewModel.partnerInfo()?.useZoomIdCheck == true) {
                navigator.openIdCheck(supportFragmentManager)
                return@EventObserver
            }
            val type = selectedDocumentType?.takeIf { it in types } ?: types.firstOrNull()
            if (type != null) gallazaMainViewModel.onDocumentTypeSelected(type)
        })
    }

    fun observeAlerts() {
        gallazaMainViewModel.cameraErrorEvents.observe(this, EventObserver {
            showAlert(R.string.gallaza_alert_camera_error_recoverable)
        })
    }

    fun observeExitEvents() {
        gallazaMainViewModel.exitEvents.observe(this, EventObserver { finish() })
    }

    fun observeRetries() {
        // The error is over: what waited for the screen's result stops waiting.
        gallazaMainViewModel.getRetryRequest().observe(this, Observer { loadingDialog?.dismiss() })
    }

    fun observeTimeouts() {
        gallazaMainViewModel.sessionExpiredEvents.observe(this, EventObserver {
            showAlert(R.string.gallaza_alert_session_expired) { finish() }
        })
    }

    fun observeAutoCapture() {
        gallazaMainViewModel.autoCapture.observe(this, Observer { enabled ->
            if (enabled) Toast.makeText(this, R.string.gallaza_auto_capture_hint, Toast.LENGTH_LONG).show()
        })
    }

    fun observeLiveness() {
        // A face photo waiting for the liveness check goes to the liveness module.
        gallazaMainViewModel.livenessPhoto.observe(this, Observer { photo ->
            if (photo != null && gallazaMainViewModel.isLivenessSdkIntegrated()) {
                ViewModelProviders.of(this).get(LivenessesViewModel::class.java).checkLiveness(photo)
            }
        })
    }

    fun observeFaceAuthentication() {
        // The face photo is being cropped: the user waits for its result.
        gallazaMainViewModel.facePhotoTakenEvents.observe(this, EventObserver { taken ->
            if (taken) showLoadingDialog()
        })
    }

    fun observeManualReview() {
        gallazaMainViewModel.manualReviewEvents.observe(this, EventObserver { navigator.openManualReview(supportFragmentManager) })
    }

    fun observeFlowFinish() {
        gallazaMainViewModel.flowFinishedEvents.observe(this, EventObserver { navigator.openResults(supportFragmentManager) })
    }

    companion object {
        const val SELECTED_DOCUMENT_KEY = "selectedDocumentType"
        const val DOC_SCANNING_TAG = "DocScanningFragment"
        const val GALLERY_REQUEST = 103
    }
}
