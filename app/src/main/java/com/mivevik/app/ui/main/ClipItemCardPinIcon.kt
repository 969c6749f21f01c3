/*
 * Draws the pin icon on a clip card, with clip.pinned choosing the icon, description and tint
 * together.
 */
package com.mivevik.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.ui.theme.pinnedColor

class ClipItemCardPinIcon(
    private val clip: ClipItem,
) {
    @Composable
    operator fun invoke() {
        // A pinned clip gets the filled icon, pinnedColor and the description Unpin; an unpinned
        // one gets the outlined icon, the onSurfaceVariant tint and the description Pin.
        Icon(
            if (clip.pinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
            if (clip.pinned) "Unpin" else "Pin",
            tint = if (clip.pinned) pinnedColor
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
