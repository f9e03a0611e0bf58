package com.alterex.sailinfo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** The wind arrow's head sits at the centre with its barbs turned back along the shaft. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WindVisualizerTest {
    @Test
    fun windFromAheadIsDrawnFromTheRimToTheCentreOnly() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ComposeView>(R.id.compose_view)!!.setContent { WindVisualizer(0.0, null, null) }
        TestUi.idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val blueRows = (0 until bitmap.height).filter { y ->
            (0 until bitmap.width).any { x ->
                val c = bitmap.getPixel(x, y)
                abs(Color.red(c) - 0x1E) < 12 && abs(Color.green(c) - 0x88) < 12 && abs(Color.blue(c) - 0xE5) < 12
            }
        }
        val radius = 75 * activity.resources.displayMetrics.density
        // twa 0: the arrow runs down from the top of the circle to its centre; nothing blue below it
        assertTrue(blueRows.toString(), blueRows.isNotEmpty() && (blueRows.last() - blueRows.first()).toFloat() in radius - 6..radius + 6)
    }
}
