/*
 * Draws three background drawables side by side in a plain ComponentActivity on a fixed 360×640 dp
 * mdpi screen. It reads one pixel in the middle of each third and compares them with expected
 * colours. This checks that each R.drawable id renders its own image.
 */
package ru.syvano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.weight
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric really draw, so the pixels can be read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class ResourcesTest {
    /** Compose started outside a compose rule leaves work on the main looper: drain it. */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun backgroundsTheCodeReadsRenderByTheirCommittedIds() {
        // The order matters: the colour at index i is read from the third where ids[i] is drawn.
        val ids = listOf(R.drawable.bg_official, R.drawable.bg_standart, R.drawable.bg_broadcast)
        // use closes the controller when the block ends, even after a failed assertion.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent {
                Row(Modifier.fillMaxSize()) {
                    ids.forEach {
                        // FillBounds stretches each image over its whole third, so the sampled
                        // point falls on the image whatever its aspect ratio.
                        Image(painterResource(it), null, Modifier.weight(1f).fillMaxHeight(), contentScale = ContentScale.FillBounds)
                    }
                }
            }
            // Runs the pending composition and layout before drawing.
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            // x = width·(2i+1)/6 is the centre of third i: for a 360 px wide view, x is 60, 180
            // and 300. y is an eighth of the height down.
            val drawn = ids.indices.map { shot.getPixel(shot.width * (2 * it + 1) / 6, shot.height / 8) }
            // the placeholders' own colours (above the broadcast banner's word): official amber, standard near-black, broadcast wine
            assertEquals(listOf(0xFF402C0C, 0xFF0C0C0E, 0xFF3A1018).map { it.toInt() }, drawn)
        }
    }
}
