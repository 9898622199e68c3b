package app.review.state

/**
 * The reviewer's decision on an identification.
 */
class ReviewState(private val status: String) {
    fun isApproved(): Boolean = status == APPROVED

    companion object {
        const val APPROVED = "APPROVED"
    }
}
