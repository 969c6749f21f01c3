package com.mivevik.app.ui.main

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/** Hides the modal bottom sheet, suspending until it is hidden. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheet(sheetState: SheetState) {
    // Call from a coroutine. This suspends until the sheet's hide completes.
    sheetState.hide()
}
