/*
 * Reuses the identification result layout with the ID check title. In onViewCreated it hands the
 * activity's shared view model to the IdCheckFragment base, then observes events and starts the
 * check.
 */
package com.gallaza.gallazaSdk.liveness.idcheck.presentation.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.GallazaMainViewModel
import app.review.status.IdCheckFragment
import com.gallazaSdk.R

/**
 * The ID check screen: it runs the ID check, with the loading dialog while it works.
 */
class IdCheckScreenFragment : IdCheckFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.gallaza_fragment_identification_result, container, false).also {
            it.findViewById<TextView>(R.id.gallaza_textview_identification_result_title).setText(R.string.gallaza_id_check_title)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this is the same instance BaseMainActivity created; it is set
        // before observeEvents runs.
        gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(GallazaMainViewModel::class.java)
        observeEvents()
        // Only on a first creation, so a recreated screen does not start a second ID check.
        if (savedInstanceState == null) viewModel.startIdCheck()
    }
}
