package com.gallaza.gallazaSdk.identificationresults.presentation.state

import app.review.state.ReviewState

/**
 * What the manual review waiting screen shows.
 */
sealed class ManualReviewingState {
    object Waiting : ManualReviewingState()

    class TimerTick(private val time: String) : ManualReviewingState() {
        fun time(): String = time
    }

    class StatusReceived(private val status: ReviewState) : ManualReviewingState() {
        fun status(): ReviewState = status
    }

    /** The waiting ended without a decision. */
    object Finished : ManualReviewingState()
}
