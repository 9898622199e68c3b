/*
 * Shows the end of the flow with a title taken from a string resource in its arguments. It must be
 * created through newInstance, because onCreateView reads the argument with requireArguments,
 * which throws when no arguments are set.
 */
package com.gallaza.gallazaSdk.identificationresults.presentation.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import app.review.status.ExitFragment
import com.gallazaSdk.R

/**
 * The end of an identification: a title that tells its result; back leaves the SDK.
 */
class IdentificationResultFragment : ExitFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.gallaza_fragment_identification_result, container, false).also {
            it.findViewById<TextView>(R.id.gallaza_textview_identification_result_title)
                .setText(requireArguments().getInt(TITLE))
        }

    companion object {
        private const val TITLE = "title"

        /**
         * Keeping the title in the arguments lets it survive the fragment being recreated, as in
         * newInstance(R.string.gallaza_identification_approved_title).
         */
        fun newInstance(@StringRes title: Int) = IdentificationResultFragment().apply {
            arguments = Bundle().apply { putInt(TITLE, title) }
        }
    }
}
