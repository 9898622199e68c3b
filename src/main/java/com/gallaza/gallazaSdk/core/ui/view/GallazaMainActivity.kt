/*
 * Hosts the SDK's document-capture flow. In onCreate it picks one of two themes and layouts from
 * the view model's design-V2 flag, wires the toolbar and back button, and subscribes to a long
 * list of view-model streams. The start and stop callbacks relay to optional trackers on
 * gallazaMainViewModel. onResume and onPostResume together pick up a camera permission granted in
 * system settings, then either reload the flow or resend the selected document type. The scanning
 * and selection listener methods send back requests to onBackPressed and scan bitmaps to the view
 * model.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.idenfysdk.core.features.OnDocumentScanningFeatureListener
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import app.elrotor.BaseCameraSessionFragment
import sdk.internal.core.review.status.listeners.scanning.ScanningFeatureListener
import sdk.internal.core.review.status.listeners.selection.DocumentSelectionListener

class GallazaMainActivity : BaseMainActivity(), ScanningFeatureListener,
    DocumentSelectionListener, BaseCameraSessionFragment.CameraSessionListener,
    OnDocumentScanningFeatureListener {

    /**
     * Assigned in both branches of setupViews, so reading it before onCreate has run setupViews
     * throws UninitializedPropertyAccessException.
     */
    lateinit var toolbar: Toolbar
    var toolbarTitle: TextView? = null
        private set
    /**
     * Only the legacy layout has this view, so it stays null in the V2 design, and
     * setAppBarVisibility relies on that null.
     */
    private var appBarLayout: AppBarLayout? = null
    private var backButton: AppCompatImageView? = null
    private var documentTypeLabel: TextView? = null

    private fun handleSavedState(bundle: Bundle?) {
        // Both conditions are needed: a fresh launch has a null bundle and never restores, even if
        // the view model asks for it.
        if (gallazaMainViewModel.shouldRestoreState() && bundle != null) {
            restoreState()
        }
    }

    private fun checkResultsSettings() {
        val uiSettings = gallazaMainViewModel.gallazaSettings

        uiSettings.getGallazaIdentificationResultsSettings()
    }

    private fun setupViews() {
        val isDesignV2FlowEnabled = gallazaMainViewModel.isDesignV2FlowEnabled()

        if (isDesignV2FlowEnabled) {
            // The theme is applied before setContentView so the views inflated from the layout
            // take its attributes.
            this.setTheme(R.style.GallazaThemeV2)
            setContentView(R.layout.gallaza_activity_main_v2)
            toolbar = findViewById(R.id.gallaza_toolbar_common)
            backButton = findViewById(R.id.gallaza_imageview_common_back_button)
        } else {
            this.setTheme(R.style.GallazaTheme)
            setContentView(R.layout.gallaza_activity_main_layout)

            appBarLayout = findViewById<AppBarLayout>(R.id.gallaza_app_bar_layout_activity_main_root)
            backButton = findViewById<AppCompatImageView?>(R.id.backImage)
            toolbar = findViewById<Toolbar>(R.id.gallaza_toolbar_activity_main_root)
        }

        // Both layouts are searched for these ids, so either field can be null, and later uses go
        // through ?. calls.
        toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        documentTypeLabel = findViewById<TextView>(R.id.select_document_type)

        backButton?.setOnClickListener {
            onBackPressed()
        }

        // setupToolbar writes into toolbarTitle, and applyFonts styles both labels, so the
        // findViewById calls above must come first.
        setupToolbar(toolbar)
        applyToolbarSettings()

        // Set after setupToolbar, so this is the last click listener installed on the navigation
        // icon after setSupportActionBar.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun applyToolbarSettings() {
        val uiSettings = gallazaMainViewModel.gallazaSettings

        applyFonts()
        setAppBarVisibility(uiSettings.actionBarEnabled)
    }

    private fun setAppBarVisibility(actionBarEnabled: Boolean) {
        val isDesignV2FlowEnabled = gallazaMainViewModel.isDesignV2FlowEnabled()
        val appBarView = appBarLayout

        // Under V2 nothing changes. For example, V2 with actionBarEnabled false still leaves the
        // toolbar as inflated.
        if (isDesignV2FlowEnabled || appBarView == null) {
            return
        }

        if (actionBarEnabled) {
            appBarView.visibility = View.VISIBLE
        } else {
            appBarView.visibility = View.GONE
        }
    }

    private fun applyFonts() {
        val controller = GallazaController.getInstance()
        val settings = controller.settings

        // When the controller has no settings, both labels keep the typeface from the layout.
        if (settings != null) {
            documentTypeLabel?.typeface =
                settings.getGallazaBold(FontEnum.DEFAULT_BOLD)
            toolbarTitle?.typeface =
                settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        }
    }

    private fun observeBackButtonVisibility() {
        gallazaMainViewModel.backButtonVisible.observe(this, Observer<Boolean?> { isVisible ->
            if (isVisible != null) {
                if (isVisible) {
                    backButton?.visibility = View.VISIBLE
                } else {
                    backButton?.visibility = View.GONE
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that vector drawables referenced from resources can be
        // inflated through AppCompat during this creation.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        super.onCreate(savedInstanceState)

        LoggingHelper.LogLifecycleInfo("onCreateCameraPreviewActivity")

        initialize(savedInstanceState)
        checkResultsSettings()

        // The flag is copied from the settings before setupViews, which reads
        // isDesignV2FlowEnabled() to choose the theme and layout.
        setDesignV2FlowEnabled(gallazaMainViewModel.gallazaSettings.isDesignV2FlowEnabled())
        handleSavedState(savedInstanceState)

        setupViews()
        setupNavigator()
        observeNavigation()

        observeLoading()
        observeErrors()
        observeFragmentChanges()
        observeToolbarTitle()
        observeToolbarVisibility()
        observeDocumentSelection()
        observeCameraPermission()
        observeBackButtonVisibility()
        observeResults()
        observeUploads()
        observeDialogs()
        observeBackNavigation()
        observeSessionState()
        observeDocumentTypes()
        observeAlerts()
        observeExitEvents()
        observeRetries()
        observeTimeouts()
        observeAutoCapture()
        observeLiveness()
        observeFaceAuthentication()
        observeManualReview()
        observeFlowFinish()
    }

    override fun onStart() {
        super.onStart()

        LoggingHelper.LogLifecycleInfo("onStartCameraPreviewActivity")

        // Each tracker is optional, and any that is null is skipped.
        gallazaMainViewModel.lifecycleTracker?.start()
        gallazaMainViewModel.startStopListener?.onActivityStarted()
        gallazaMainViewModel.startStopObserver?.onStarted()
    }

    override fun onResume() {
        super.onResume()

        // The permission is re-checked only while the permission fragment is in the manager, which
        // covers a user returning from the settings screen that fragment opened.
        supportFragmentManager.findFragmentByTag("CameraPermissionFragment").let {
            if (it != null) {
                if (hasCameraPermission()) {
                    gallazaMainViewModel.setCameraPermissionGranted(true)
                }
            }
        }

        LoggingHelper.LogLifecycleInfo("onResumeCameraPreviewActivity")
    }

    override fun onPostResume() {
        super.onPostResume()

        // This runs after a return from the background or after onResume recorded a grant. Both
        // flags are cleared first so the work happens once per resume. For example, permission
        // granted in settings: onResume sets true, this clears it, then the flow reloads or the
        // document choice is resent.
        if (wasInBackground() || gallazaMainViewModel.isCameraPermissionGranted()) {
            setWasInBackground(false)
            gallazaMainViewModel.setCameraPermissionGranted(false)

            if (shouldReloadFlow()) {
                gallazaMainViewModel.reloadFlow()
                // The loading indicator state is turned off right after the reload is requested.
                gallazaMainViewModel.loadingState.value = false
            } else {
                if (selectedDocumentType != null) {
                    // Resending the last chosen document type restarts its step when no reload is
                    // needed.
                    gallazaMainViewModel.onDocumentTypeSelected(selectedDocumentType!!)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        gallazaMainViewModel.lifecycleTracker?.stop()

        LoggingHelper.LogLifecycleInfo("onStopCameraPreviewActivity")

        gallazaMainViewModel.startStopListener?.onActivityStopped()
        gallazaMainViewModel.startStopObserver?.onStopped()
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on each handler, so none run
        // after the activity is destroyed.
        delayedTaskHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        scheduledTaskHandler.removeCallbacksAndMessages(null)

        super.onDestroy()

        LoggingHelper.LogLifecycleInfo("onDestroyCameraPreviewActivity")
    }

    fun setupToolbar(toolbar: Toolbar?) {
        toolbarTitle?.setText(R.string.gallaza_documents_selection_toolbar_title)
        setSupportActionBar(toolbar)
        // The built-in title is hidden so only the custom toolbarTitle view shows text, and the up
        // arrow appears only in the legacy design.
        supportActionBar?.elevation = 4f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = ""

        if (gallazaMainViewModel.isDesignV2FlowEnabled()) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onBackNavigationRequested(backPressedResult: Boolean) {
        // Goes to onBackPressed whatever the value of backPressedResult.
        onBackPressed()
    }

    override fun OnProvideDocScanningResults(bitmap: Bitmap) {
        gallazaMainViewModel.processDocScanningResults(bitmap)
    }

    override fun onDocScanningBackPressed(backPressed: Boolean) {
        if (backPressed) {
            onBackPressed()
        }
    }

    override fun onDocScanningDismiss(dismiss: Boolean) {
        // Runs whatever the dismiss value is, and the ?. call skips the dialog when none is
        // showing.
        hideDocScanning()
        alertDialog?.dismiss()
    }

    override fun fragmentShouldBeSwitched() {
        // Only raises a request flag in the view model; the actual switch happens in whatever
        // observes it.
        gallazaMainViewModel.setFragmentSwitchRequested(true)
    }
}
