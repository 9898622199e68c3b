package verification.sdk.core.instruction.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum

/**
 * The instruction the camera screen shows for its step.
 */
class InstructionViewModel : ViewModel() {
    private var instruction: InstructionEnum? = null

    fun setInstruction(instruction: InstructionEnum?) {
        this.instruction = instruction
    }

    fun currentInstruction(): InstructionEnum? = instruction
}
