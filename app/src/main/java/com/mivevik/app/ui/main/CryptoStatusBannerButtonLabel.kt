/*
 * Fills the crypto banner's action button: while cryptoState.isLoading is true a small white
 * spinner replaces the text, otherwise a SemiBold label whose wording depends on whether a
 * passphrase exists.
 */
package com.mivevik.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class CryptoStatusBannerButtonLabel(
    private val cryptoState: CryptoUiState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (cryptoState.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White,
            )
        } else {
            // With a passphrase already set the button reads Unlock; without one it reads
            // Activate.
            val label = if (cryptoState.hasPassphrase) "Unlock" else "Activate"
            Text(
                text = label,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
