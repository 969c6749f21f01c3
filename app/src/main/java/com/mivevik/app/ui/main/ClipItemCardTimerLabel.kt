/*
 * Shows the countdown label on a clip card: a stopwatch symbol, two spaces, then
 * clip.remainingSeconds formatted by formatCountdown, in the warning colour.
 */
package com.mivevik.app.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.ui.theme.statusWarning

class ClipItemCardTimerLabel(
    private val clip: ClipItem,
) {
    @Composable
    operator fun invoke() {
        // The label has no condition of its own and renders whatever remainingSeconds holds, zero
        // included.
        Text(
            "\u23F1  ${formatCountdown(clip.remainingSeconds)}",
            style = MaterialTheme.typography.labelSmall,
            color = statusWarning,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
