package com.mivevik.app.ui.main

import com.mivevik.app.data.model.ClipItem

/** Filter decrypted clips by search query and filter mode. */
fun filterClips(
    clips: List<ClipItem>,
    query: String,
    mode: ClipFilterMode
): List<ClipItem> {
    var filtered = clips

    // Filter mode
    if (mode == ClipFilterMode.PINNED) {
        // The pinned filter runs before the search, so a search never brings back unpinned clips.
        filtered = filtered.filter { it.pinned }
    }

    // Search query
    if (query.isNotBlank()) {
        // The query is trimmed and lowercased once, so matching ignores case.
        val q = query.trim().lowercase()
        // Clips with null decrypted content can only match on the sender name.
        filtered = filtered.filter { clip ->
            val text = clip.decryptedContent?.lowercase() ?: ""
            text.contains(q) || clip.senderDeviceName.lowercase().contains(q)
        }
    }

    return filtered
}
