/*
 * Builds the clip history pieces of the main screen: a card for each clip, a search field with
 * filter chips and a clip count, and a placeholder for an empty list. The card takes callbacks
 * rather than a view model, so whoever lays out the list handles copying, pinning and deleting.
 * formatCountdown turns a remaining number of seconds into minutes and seconds.
 */
package com.mivevik.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.ui.theme.pinnedColor
import com.mivevik.app.ui.theme.statusDanger

/** One clip: sender, countdown (unpinned only), content, and copy, pin and delete buttons. */
@Composable
fun ClipItemCard(item: ClipItem, onCopy: (String) -> Unit, onTogglePin: () -> Unit, onDelete: () -> Unit) {
    // Pinned clips are outlined in pinnedColor; unpinned ones get no border.
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        border = if (item.pinned) BorderStroke(1.dp, pinnedColor) else null
    ) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.senderDeviceName, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            // Only unpinned clips show the timer label; the helper returns a composable lambda
            // that is invoked in place.
            if (!item.pinned) ClipItemCardTimerLabel(item)()
        }
        ClipItemCardContentText(item)()
        Row(Modifier.align(Alignment.End)) {
            // Copy stays disabled until the clip is decrypted, so the masked text a locked vault
            // shows never reaches onCopy; the let also skips the callback when the content is
            // null.
            IconButton({ item.decryptedContent?.let(onCopy) }, enabled = item.isDecrypted) { ClipItemCardCopyIcon(item)() }
            IconButton(onTogglePin) { ClipItemCardPinIcon(item)() }
            IconButton(onDelete) { Icon(Icons.Outlined.Delete, "Delete", tint = statusDanger) }
        }
    }
}

@Composable
fun EmptyHistoryPlaceholder(isSearching: Boolean) {
    // isSearching picks the message, so an empty search result reads differently from an empty
    // history.
    Text(
        if (isSearching) "No clips match your search" else "No clips yet: send one, or share text from another app",
        Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchAndFilterSection(
    query: String,
    onQueryChange: (String) -> Unit,
    filterMode: ClipFilterMode,
    onFilterChange: (ClipFilterMode) -> Unit,
    totalClips: Int
) {
    Column {
        OutlinedTextField(
            query, onQueryChange, Modifier.fillMaxWidth(), label = { Text("Search clips") }, singleLine = true,
            leadingIcon = { Icon(Icons.Outlined.Search, null) }
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip for each ClipFilterMode in declaration order; the label is the
            // name in lower case with its first letter raised, so PINNED reads Pinned.
            ClipFilterMode.entries.forEach { mode ->
                FilterChip(mode == filterMode, { onFilterChange(mode) }, { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) })
            }
            // The weighted spacer takes the leftover width and pushes the count to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            Text("$totalClips clips", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Seconds as m:ss, e.g. 599 -> "9:59". */
fun formatCountdown(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)
