package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum

/**
 * What the screens show for the current step.
 *
 * @param sessionInformationTitle the plain information text, and the document name put into the
 * coloured information text (0 when the plain text is shown).
 * @param overlayTitle the overlay title's string resource, or a text that replaces it.
 */
class CurrentStepUIViewModel(
    val instructionEnum: InstructionEnum,
    val cameraSessionTitleV2: IdentificationStepTextViewModel,
    val documentResultTitleV2: IdentificationStepTextViewModel,
    val elroTorFrameRatio: Float,
    val sessionInformationTitle: IntArray,
    val overlayTitle: Pair<Int, String?>
)

/** A step's title and description. */
sealed class IdentificationStepTextViewModel

class IdentificationStepTextViewModelStepIsDefined(val resTitle: Int, val resDescriptionFullPart: Int) :
    IdentificationStepTextViewModel()

class IdentificationStepTextViewModelStepIsNotDefined(
    val customFormattedUnknownStepTitle: String,
    val customFormattedUnknownStepDescription: Int
) : IdentificationStepTextViewModel()
