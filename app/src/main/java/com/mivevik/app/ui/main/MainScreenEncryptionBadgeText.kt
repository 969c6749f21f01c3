/*
 * Renders the small encryption badge text in the top app bar, reading cryptoState.value so the
 * badge recomposes whenever the state holder changes.
 */
package com.mivevik.app.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivevik.app.ui.theme.lockedBadgeText
import com.mivevik.app.ui.theme.unlockedBadgeText

/**
 * E2EE/Locked badge in TopAppBar title.
 */
class MainScreenEncryptionBadgeText(
    private val cryptoState: State<CryptoUiState>,
) {
    @Composable
    operator fun invoke() {
        // isUnlocked picks both the word and the colour: true gives E2EE in unlockedBadgeText,
        // false gives LOCKED in lockedBadgeText; the explicit 10 sp font size overrides the size
        // from labelSmall.
        Text(
            if (cryptoState.value.isUnlocked) "E2EE" else "LOCKED",
            style = MaterialTheme.typography.labelSmall,
            color = if (cryptoState.value.isUnlocked) unlockedBadgeText
            else lockedBadgeText,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        )
    }
}
