package com.mivevik.app

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AccountVaultTest {
    @get:Rule
    val standIns = StandIns()

    @Test
    fun signUpSignOutAndSignInAgain() {
        val viewModel = standIns.signedIn()
        val email = viewModel.authState.value.firebaseUser!!.email!!
        viewModel.signOut()
        waitUntil { viewModel.authState.value.firebaseUser == null }
        assertFalse(standIns.app.securePreferences.isUnlocked())
        assertFalse(viewModel.cryptoState.value.isUnlocked)

        viewModel.signInWithEmail(email, "secret1")
        waitUntil { viewModel.authState.value.firebaseUser?.email == email }
        waitUntil { viewModel.cryptoState.value.hasPassphrase }
    }

    @Test
    fun authErrors() {
        val viewModel = standIns.viewModel()
        viewModel.signInWithEmail(" ", "secret1")
        assertEquals("Please enter both Email and Password", viewModel.authState.value.errorMessage)
        viewModel.signUpWithEmail(newEmail(), "12345")
        assertEquals("Password must be at least 6 characters", viewModel.authState.value.errorMessage)

        val email = newEmail()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        FirebaseAuth.getInstance().signOut()
        viewModel.signInWithEmail(email, "wrong-password")
        waitUntil { viewModel.authState.value.errorMessage != null }
        assertEquals("Wrong email or password", viewModel.authState.value.errorMessage)
        assertFalse(viewModel.authState.value.isLoading)
        assertNull(viewModel.authState.value.firebaseUser)
        viewModel.signUpWithEmail(email, "secret1")
        waitUntil { viewModel.authState.value.errorMessage?.contains("already used") == true }
    }

    @Test
    fun activateLockUnlockAndChangePassphrase() {
        val viewModel = standIns.signedIn(passphrase = null)
        val crypto = viewModel.cryptoState
        viewModel.unlockWithPassphrase("abc")
        assertEquals("Passphrase must be at least 4 characters", crypto.value.errorMessage)

        viewModel.unlockWithPassphrase("open sesame")
        waitUntil { crypto.value.isUnlocked && crypto.value.hasPassphrase }
        val uid = viewModel.authState.value.firebaseUser!!.uid
        val profile = runBlocking { standIns.app.authRepository.getUserProfile(uid) }.getOrThrow()!!
        assertTrue(profile.encryptionSalt.isNotBlank() && profile.keyVerifier.isNotBlank())

        viewModel.lock()
        waitUntil { !crypto.value.isUnlocked }
        assertFalse(standIns.app.securePreferences.isUnlocked())
        viewModel.unlockWithPassphrase("not the passphrase")
        waitUntil { crypto.value.errorMessage == "Incorrect passphrase. Please try again." }
        assertFalse(crypto.value.isUnlocked)
        viewModel.unlockWithPassphrase("open sesame")
        waitUntil { crypto.value.isUnlocked }

        var changed = false
        viewModel.changePassphrase("not the passphrase", "new passphrase") { changed = true }
        waitUntil { crypto.value.errorMessage == "Current passphrase is incorrect" }
        viewModel.changePassphrase("open sesame", "new passphrase") { changed = true }
        waitUntil { changed }
        viewModel.lock()
        viewModel.unlockWithPassphrase("open sesame")
        waitUntil { crypto.value.errorMessage == "Incorrect passphrase. Please try again." }
        viewModel.unlockWithPassphrase("new passphrase")
        waitUntil { crypto.value.isUnlocked }
    }
}
