/*
 * Shows a clip's text inside its card: the decrypted content when present, otherwise a row of
 * sixteen bullet characters as a mask.
 */
package com.mivevik.app.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.mivevik.app.data.model.ClipItem

/**
 * Clip Content Text
 */
class ClipItemCardContentText(
    private val clip: ClipItem,
) {
    @Composable
    operator fun invoke() {
        // Style, colour and font all depend on isDecrypted, not on decryptedContent being
        // non-null, so a clip marked decrypted but with null content shows the bullets in large,
        // default-font text.
        Text(
            text = clip.decryptedContent ?: "\u2022".repeat(16),
            modifier = Modifier.padding(12.dp),
            style = if (clip.isDecrypted) MaterialTheme.typography.bodyLarge
            else MaterialTheme.typography.bodyMedium,
            color = if (clip.isDecrypted) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = if (!clip.isDecrypted) FontFamily.Monospace else FontFamily.Default,
        )
    }
}
