/*
 * Tests the showDialog extension on Context: the block sets the title, message and buttons, and
 * the dialog is shown at once. The test then checks its texts, theme and cancelability, and that
 * the positive button passes its id to the handler and dismisses the dialog.
 */
package app.ui.dialogs

import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlertDialogsTest {

    @Test
    fun showsStyledDialogAndPositiveButtonRunsItsHandler() {
        // Wrapped in the V2 theme so that the accent check below can tell the dialog's own theme
        // from the one it was opened from.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.GallazaThemeV2)
        var clicked: Int? = null

        context.showDialog {
            setTitle("Title")
            setMessage("Message")
            positiveButton("Yes") { clicked = it }
            // Without a label, the negative button reads CANCEL, as asserted below.
            negativeButton()
        }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Title", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Message", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("CANCEL", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // the dialog's own theme, not the V2 screen theme it was opened from
        val accent = dialog.context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorAccent))
        // colorAccent resolved in the dialog's context must equal gallazaColorAccent; 0 is the
        // fallback if the attribute is missing.
        assertEquals(context.getColor(R.color.gallazaColorAccent), accent.getColor(0, 0))
        accent.recycle()
        // Not cancelable, so back and outside taps do not dismiss it.
        assertFalse(shadowOf(dialog).isCancelable)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the click's dismissal run; the handler gets the clicked button's id,
        // BUTTON_POSITIVE.
        ShadowLooper.idleMainLooper()

        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked)
        assertFalse(dialog.isShowing)
    }
}
