package com.mivevik.app.ui.main

import com.google.firebase.auth.FirebaseUser

/** Signed-in user, loading until the first auth state arrives, and the last auth error. */
data class AuthUiState(
    val firebaseUser: FirebaseUser? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)

/** Vault state: unlocked when a key is stored, hasPassphrase when the profile holds a salt and verifier. */
data class CryptoUiState(
    val isUnlocked: Boolean = false,
    val hasPassphrase: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

enum class ClipFilterMode { ALL, PINNED, UNPINNED }
