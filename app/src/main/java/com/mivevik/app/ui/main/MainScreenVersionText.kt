/*
 * Shows the app version in the top app bar title as white, bold 10 sp text prefixed with v.
 */
package com.mivevik.app.ui.main

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivevik.app.service.UpdateManager

/**
 * Version info text in TopAppBar title.
 */
class MainScreenVersionText(
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // The version name comes from UpdateManager.getLocalVersionName for the given context and
        // is fetched again on every recomposition; the white colour is fixed and does not follow
        // the colour scheme.
        Text(
            "v${UpdateManager.getLocalVersionName(context)}",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.5.dp),
        )
    }
}
