package com.mivevik.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Empty-state placeholder, told whether a non-blank search query is active. */
internal class EmptyHistoryItem(
    private val searchQuery: State<String>
) {
    /**
     * A query of only whitespace counts as not searching.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        EmptyHistoryPlaceholder(isSearching = searchQuery.value.isNotBlank())
    }
}
