/*
 * Feeds Firebase auth changes into the view model: records the user, clears the loading flag, then
 * calls the signed-in handler with the uid, or the signed-out handler on null.
 */
package com.mivevik.app.ui.main

import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.flow.FlowCollector

internal class AuthStateCollector(
    private val viewModel: MainViewModel
) : FlowCollector<FirebaseUser?> {
    override suspend fun emit(value: FirebaseUser?) {
        viewModel._authState.value = viewModel._authState.value.copy(
            firebaseUser = value,
            isLoading = false
        )
        if (value != null) {
            viewModel.onUserSignedIn(value.uid)
        } else {
            viewModel.onUserSignedOut()
        }
    }
}
