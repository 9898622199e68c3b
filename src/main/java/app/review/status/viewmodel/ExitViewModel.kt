package app.review.status.viewmodel

import androidx.lifecycle.ViewModel

/**
 * A screen that ends the SDK on back.
 */
class ExitViewModel(private val exitRepository: ExitRepository) : ViewModel() {
    fun exit() = exitRepository.exit()
}
