/*
 * Draws a 150 dp diagram with the bow pointing up. A triangle stands for the boat, and a blue
 * arrow at angle twa runs in from the rim to the centre. When both heading and targetBearing are
 * non-null, a dashed red line with an end dot points toward the mark at its bearing relative to
 * the bow. Angles are in degrees, measured clockwise from the bow.
 */
package com.alterex.sailinfo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun WindVisualizer(twa: Double, heading: Double?, targetBearing: Double?) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "Wind & Mark vs Bow", style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(16.dp))
        Canvas(modifier = Modifier.size(150.dp)) {
            val center = Offset(size.width / 2, size.height / 2)
            // The radius comes from the width alone, which fits because the canvas is square.
            val radius = size.width / 2
            
            // The triangle is 0.8 radius long and 0.4 radius wide, with its nose at the top and
            // its centre on the canvas centre.
            val w = radius * 0.4f
            val l = radius * 0.8f
            val boatPath = Path().apply {
                moveTo(center.x, center.y - l / 2)
                lineTo(center.x + w / 2, center.y + l / 2)
                lineTo(center.x - w / 2, center.y + l / 2)
                close()
            }
            drawPath(boatPath, Color.DarkGray, style = Stroke(width = 4f))
            
            // Wind TWA Arrow (starts from outside, pointing IN)
            val twaRad = (twa - 90) * (Math.PI / 180f)
            // Subtracting 90 degrees moves 0 from the screen's right to the top, and screen y
            // grows downward. So twa 0 starts the arrow at the top rim, and twa 90 starts it at
            // the right rim.
            val windStart = Offset(
                center.x + cos(twaRad).toFloat() * radius,
                center.y + sin(twaRad).toFloat() * radius
            )
            drawLine(Color(0xFF1E88E5), windStart, center, 6f)
            
            // Arrow head for wind
            val hl = 20f
            // Both head strokes start at the centre, are 20 px long and lie 0.4 rad either side of
            // twaRad. They point back toward the wind side, so the V marks where the arrow ends.
            val a1 = twaRad - 0.4
            val a2 = twaRad + 0.4
            drawLine(Color(0xFF1E88E5), center, Offset(center.x + cos(a1).toFloat() * hl, center.y + sin(a1).toFloat() * hl), 6f)
            drawLine(Color(0xFF1E88E5), center, Offset(center.x + cos(a2).toFloat() * hl, center.y + sin(a2).toFloat() * hl), 6f)

            // Target Mark vs Bow Line
            if (heading != null && targetBearing != null) {
                // Kotlin % keeps the dividend's sign, so negative results are shifted into 0 until
                // 360. For example, heading 350 and bearing 10 give -340, which becomes 20,
                // putting the mark 20 degrees right of the bow.
                var markRel = (targetBearing - heading) % 360
                if (markRel < 0) markRel += 360
                val markRad = (markRel - 90) * (Math.PI / 180f)
                // The mark line ends at 0.9 radius, short of the rim where the wind arrow begins.
                val markEnd = Offset(
                    center.x + radius * 0.9f * cos(markRad).toFloat(),
                    center.y + radius * 0.9f * sin(markRad).toFloat()
                )
                // The dash pattern is 10 px drawn, then 10 px gap.
                drawLine(Color(0xFFE53935), center, markEnd, 4f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)))
                drawCircle(Color(0xFFE53935), 8f, markEnd)
            }
        }
    }
}
