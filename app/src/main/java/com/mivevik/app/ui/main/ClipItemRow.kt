package com.mivevik.app.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mivevik.app.data.model.ClipItem

/** Renders one clip card with copy, pin, and delete actions. */
internal class ClipItemRow(
    private val items: List<Any?>,
    private val context: Context,
    private val viewModel: MainViewModel
) {
    /**
     * The index must point at a ClipItem in items, otherwise the cast throws. Copy puts the text
     * on the system clipboard as plain text labelled "MiveVik", then shows a short toast.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index] as ClipItem
        ClipItemCard(
            item = item,
            onCopy = { text ->
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("MiveVik", text)
                clipboardManager.setPrimaryClip(clip)
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            },
            onTogglePin = { viewModel.togglePin(item) },
            onDelete = { viewModel.deleteClip(item) }
        )
    }
}
