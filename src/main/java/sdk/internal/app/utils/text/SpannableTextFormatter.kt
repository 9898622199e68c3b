package sdk.internal.app.utils.text

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

/**
 * Formats a text whose parts between asterisks are to stand out: they are set in bold, without
 * the asterisks.
 */
object SpannableTextFormatter {
    fun format(text: String, context: Context): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        text.split('*').forEachIndexed { index, part ->
            val start = builder.length
            builder.append(part)
            if (index % 2 == 1) {
                builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }
}
