/*
 * Checks the output size of the cropping processor, under Robolectric so that real Bitmaps can be
 * created. One case is a photo stored on its side. The other is a preview whose shape differs from
 * the photo's, compared against the frame bounds the processor reports.
 */
package app.core.cropping

import android.graphics.Bitmap
import com.gallaza.gallazaSdk.camerasession.ui.model.CapturedPhoto
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentUtils
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CroppingProcessorTest {
    private val processor = CroppingProcessor()
    private val photo = CapturedPhoto("FRONT", PhotoSource.CAMERA)

    @Test
    fun aRotatedPhotoIsTurnedUprightAndCutAtThePreviewsScale() {
        // 800x600 turned by 90 degrees stands 600x800; a 300x400 preview shows it at half size
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        // The expected 540x270 is 0.9 of the upright width of 600, with half of that as the
        // height. The preview is half the photo's size, so the photo has two pixels for each
        // preview pixel.
        val cropped = processor.crop(
            photo, BitmapPhoto(bitmap, 90), CameraViewSize(300, 400), PhotoToCroppingType.DOCUMENT, false, 0.0,
            DocumentUtils(0.5f)
        )

        assertEquals(540, cropped.width)
        assertEquals(270, cropped.height)
    }

    @Test
    fun aPreviewNarrowerThanThePhotoCutsFromTheVisibleMiddle() {
        // 1000x500 in a 250x250 preview: scaled by 0.5, 250 of its 500 visible columns are shown
        val bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        // frameBounds gives the frame in preview pixels. The photo's 500 rows over the preview's
        // 250 rows make two photo pixels per preview pixel, so the crop is expected at twice the
        // frame's size in each direction.
        val bounds = processor.frameBounds(CameraViewSize(250, 250), PhotoToCroppingType.FACE, false, DocumentUtils(0f))
        val cropped = processor.crop(
            photo, BitmapPhoto(bitmap, 0), CameraViewSize(250, 250), PhotoToCroppingType.FACE, false, 0.0, DocumentUtils(0f)
        )

        assertEquals((bounds.right - bounds.left) * 2, cropped.width)
        assertEquals((bounds.bottom - bounds.top) * 2, cropped.height)
    }
}
