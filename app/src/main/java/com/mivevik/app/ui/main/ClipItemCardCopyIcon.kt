/*
 * Draws the copy icon on a clip card, tinted with the brand colour once the clip is decrypted and
 * with the theme outline colour while it is still locked.
 */
package com.mivevik.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.ui.theme.brandPrimary

class ClipItemCardCopyIcon(
    private val clip: ClipItem,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Outlined.ContentCopy,
            "Copy",
            tint = if (clip.isDecrypted) brandPrimary
            else MaterialTheme.colorScheme.outline
        )
    }
}
