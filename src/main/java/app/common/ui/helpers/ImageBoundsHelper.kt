package app.common.ui.helpers

import android.graphics.RectF
import android.widget.ImageView

/**
 * Where an image view draws its image, in the view's own pixels.
 */
object ImageBoundsHelper {
    fun getBounds(imageView: ImageView): RectF {
        val drawable = imageView.drawable ?: return RectF()
        val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        imageView.imageMatrix.mapRect(bounds)
        return bounds
    }
}
