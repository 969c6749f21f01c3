/*
 * Bridges the list's search and filter row to the view model: it reads the query, filter mode and
 * clip list from Compose states and writes edits straight into the view model's searchQuery and
 * filterMode.
 */
package com.mivevik.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mivevik.app.data.model.ClipItem

/** Search field and filter chips shown as an item of the clipboard list. */
internal class SearchAndFilterItem(
    private val searchQuery: State<String>,
    private val viewModel: MainViewModel,
    private val filterMode: State<ClipFilterMode>,
    private val clips: State<List<ClipItem>>
) {
    /**
     * Reading each value inside this lambda makes the item recompose when any of the three states
     * changes.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        SearchAndFilterSection(
            query = searchQuery.value,
            onQueryChange = { viewModel.searchQuery.value = it },
            filterMode = filterMode.value,
            onFilterChange = { viewModel.filterMode.value = it },
            totalClips = clips.value.size
        )
    }
}
