/*
 * Shows the crypto banner's error line in small type and the danger colour, with 8 dp of padding
 * below.
 */
package com.mivevik.app.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivevik.app.ui.theme.statusDanger

class CryptoStatusBannerErrorText(
    private val cryptoState: CryptoUiState,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // When errorMessage is null the let block is skipped, so nothing is emitted and the line
        // takes up no space.
        cryptoState.errorMessage?.let { error ->
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = statusDanger,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }
}
