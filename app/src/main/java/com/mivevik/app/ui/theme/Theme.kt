/*
 * Defines the app's fixed colors and MiveVikTheme, which applies a light Material 3 scheme with
 * brandPrimary as the primary color and library defaults for the rest.
 */
package com.mivevik.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val brandPrimary = Color(0xFF1565C0)
val pinnedColor = Color(0xFFEF6C00)
val statusWarning = Color(0xFFB26A00)
val statusDanger = Color(0xFFC62828)
val lockedBadgeText = Color(0xFFC62828)
val unlockedBadgeText = Color(0xFF2E7D32)

@Composable
fun MiveVikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = brandPrimary), content = content)
}
