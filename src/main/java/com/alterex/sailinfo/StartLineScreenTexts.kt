/*
 * Holds fixed text as composable lambdas stored in vals, so callers pass them straight into
 * content slots; each receiver type (ColumnScope, RowScope or none) limits where it can be used.
 */
package com.alterex.sailinfo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared composable content for the start line screen, its report dialog and its previews.
object StartLineScreenTexts {

    /**
     * Centred body text in 70% white with 24dp padding; the ColumnScope receiver means it can only
     * be called inside a column's content.
     */
    internal val enableGpsHint: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Enable GPS to see live start line data",
            modifier = Modifier.padding(24.dp),
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * Sets black bold text explicitly, while the other labels take colour and weight from their
     * surroundings.
     */
    internal val submitTestReportLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Submit Test Report",
            color = Color.Black,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The RowScope receiver matches row-scoped content lambdas such as a button body.
     */
    internal val submitLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Submit")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Has no receiver, so it fits plain composable slots such as a dialog title or a text field
     * label.
     */
    internal val testReportTitle: @Composable () -> Unit = {
        Text(text = "Start Line Test Report")
    }

    internal val commentaryLabel: @Composable () -> Unit = {
        Text(text = "Commentary")
    }
}
