/*
 * Extension helpers that build and show a themed AlertDialog from a builder block, with shorthand
 * button setters.
 */
package app.ui.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.gallazaSdk.R

fun Context.showDialog(
    cancelable: Boolean = false,
    canceledOnTouchOutside: Boolean = false,
    themeResId: Int = R.style.GallazaStyleAlertDialog,
    builderFunction: AlertDialog.Builder.() -> Any
) {
    val builder = AlertDialog.Builder(this, themeResId)
    // The block runs on the builder before create, so everything it sets is part of the created
    // dialog.
    builder.builderFunction()

    builder.create().apply {
        // Both cancel flags default to false, so by default the dialog closes only through its
        // buttons.
        setCancelable(cancelable)
        setCanceledOnTouchOutside(canceledOnTouchOutside)
        show()
    }
}

fun AlertDialog.Builder.positiveButton(text: String, handleClick: (Int) -> Unit) {
    setPositiveButton(text) { _, which -> handleClick(which) }
}

/**
 * The label defaults to CANCEL and the click to a no-op, so the button only dismisses the dialog.
 */
fun AlertDialog.Builder.negativeButton(text: String = "CANCEL", handleClick: (Int) -> Unit = {}) {
    setNegativeButton(text) { _, which -> handleClick(which) }
}
