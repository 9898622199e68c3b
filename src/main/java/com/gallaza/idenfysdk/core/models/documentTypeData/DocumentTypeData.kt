package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * The selected document and the steps it is captured in; the current step moves on as each photo
 * is accepted.
 */
class DocumentTypeData(val type: String, val steps: List<Step>) {
    private var stepIndex = 0

    val currentStep: Step?
        get() = steps.getOrNull(stepIndex)

    /** Moves to the next step; false when the last one is done. */
    fun moveToNextStep(): Boolean {
        stepIndex++
        return currentStep != null
    }
}
