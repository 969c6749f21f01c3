/*
 * Drives MainViewModel, built through the StandIns rule, through account and vault flows, and
 * polls with waitUntil because results arrive asynchronously. The tests cover signing out and back
 * in, input and server auth errors, first-time vault activation, locking and unlocking, and
 * changing the passphrase while a clip is stored. The last test puts a spied AuthRepository in
 * place to show that a failed profile read or write leaves the vault locked and the stored profile
 * unchanged.
 */
package com.mivevik.app

import com.google.firebase.auth.FirebaseAuth
import io.mockk.clearMocks
import io.mockk.coEvery
import io.mockk.spyk
import java.io.IOException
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
        // Signing out also locks the vault, both in secure preferences and in the crypto state.
        assertFalse(standIns.app.securePreferences.isUnlocked())
        assertFalse(viewModel.cryptoState.value.isUnlocked)

        // secret1 has to be the password the signed-in account was created with.
        viewModel.signInWithEmail(email, "secret1")
        waitUntil { viewModel.authState.value.firebaseUser?.email == email }
        // The salt and verifier stay in the profile across sign-out, so the vault shows as set up
        // again.
        waitUntil { viewModel.cryptoState.value.hasPassphrase }
    }

    @Test
    fun authErrors() {
        val viewModel = standIns.viewModel()
        viewModel.signInWithEmail(" ", "secret1")
        // These are asserted without waiting, so blank input and a five-character password are
        // rejected synchronously.
        assertEquals("Please enter both Email and Password", viewModel.authState.value.errorMessage)
        viewModel.signUpWithEmail(newEmail(), "12345")
        assertEquals("Password must be at least 6 characters", viewModel.authState.value.errorMessage)

        val email = newEmail()
        // The account is created outside the view model, so the view model's sign-in and sign-up
        // run against an existing user.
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
        // Three characters are under the four-character minimum and are rejected at once.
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
        viewModel.sendClip("pinned before the change")
        waitUntil { viewModel._rawClips.value.isNotEmpty() }
        // The clip stored before the change must still decrypt with the new passphrase at the end
        // of the test.
        viewModel.togglePin(viewModel._rawClips.value.single())
        waitUntil { viewModel._rawClips.value.single().pinned }

        var changed = false
        viewModel.changePassphrase("not the passphrase", "new passphrase") { changed = true }
        // A wrong current passphrase is expected to produce this error.
        waitUntil { crypto.value.errorMessage == "Current passphrase is incorrect" }
        viewModel.changePassphrase("open sesame", "new passphrase") { changed = true }
        waitUntil { changed }
        viewModel.lock()
        viewModel.unlockWithPassphrase("open sesame")
        // After the change the old passphrase fails verification, and only the new one unlocks.
        waitUntil { crypto.value.errorMessage == "Incorrect passphrase. Please try again." }
        viewModel.unlockWithPassphrase("new passphrase")
        waitUntil { crypto.value.isUnlocked }
        waitUntil { viewModel._decryptedClips.value.singleOrNull()?.decryptedContent == "pinned before the change" }
    }

    @Test
    fun aFailedProfileFetchOrSaveChangesNothing() {
        val uid = standIns.signedIn().authState.value.firebaseUser!!.uid
        // The vault is locked first so the view model created below starts without a key and has
        // to fetch the profile.
        standIns.app.securePreferences.lock()
        val real = standIns.app.authRepository
        val profile = runBlocking { real.getUserProfile(uid) }.getOrThrow()
        val repo = spyk(real)
        // The spy is installed before standIns.viewModel(), so the new view model calls through
        // it.
        standIns.app.authRepository = repo
        val viewModel = standIns.viewModel()
        val crypto = viewModel.cryptoState
        var changed = false

        coEvery { repo.getUserProfile(uid) } returns Result.failure(IOException("offline"))
        viewModel.unlockWithPassphrase("any other words")
        waitUntil { crypto.value.errorMessage == "Failed to load security profile: offline" }
        // The error is cleared so the wait below sees the error from changePassphrase and not the
        // one left by unlock.
        viewModel.clearCryptoError()
        viewModel.changePassphrase("any other words", "new passphrase") { changed = true }
        waitUntil { crypto.value.errorMessage == "Failed to load security profile: offline" }

        // Removes the fetch stub, so reads reach the real repository again while saves are stubbed
        // to fail.
        clearMocks(repo)
        coEvery { repo.saveUserProfile(any()) } returns Result.failure(IOException("offline"))
        // 'open sesame' passes the check here, so the error that follows comes from the save.
        viewModel.changePassphrase("open sesame", "new passphrase") { changed = true }
        waitUntil { crypto.value.errorMessage == "Failed to save security profile: offline" }
        // A failed save leaves everything as it was: the callback has not run, the vault is still
        // locked, and the stored profile equals the one read before.
        assertFalse(changed)
        assertFalse(standIns.app.securePreferences.isUnlocked())
        assertEquals(profile, runBlocking { real.getUserProfile(uid) }.getOrThrow())
    }
}
