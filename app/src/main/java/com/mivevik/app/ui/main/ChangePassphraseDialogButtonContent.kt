/*
 * Confirm button for the change-passphrase dialog: on click it checks that the new and confirm
 * fields match, and only then calls viewModel.changePassphrase with the old and new values,
 * invoking onDismiss from its completion callback.
 */
package com.mivevik.app.ui.main

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dialog confirm button content.
 */
class ChangePassphraseDialogButtonContent(
    private val viewModel: MainViewModel,
    private val newPassState: MutableState<String>,
    private val confirmPassState: MutableState<String>,
    private val localErrorState: MutableState<String>,
    private val oldPassState: MutableState<String>,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                if (newPassState.value != confirmPassState.value) {
                    localErrorState.value = "Passwords do not match"
                    // Returning early leaves the dialog open with the mismatch error shown and
                    // never reaches the view model.
                    return@Button
                }
                viewModel.changePassphrase(oldPassState.value, newPassState.value) { onDismiss() }
            }
        ) {
            Text("Confirm")
        }
    }
}
