/*
 * Drives MainActivity through its Compose semantics tree the way a user would, typing, clicking
 * and reading on-screen text. The StandIns rule runs outside the compose rule, so each test starts
 * signed out, with a push worker and an update server already in place. Tests build on one
 * another's helpers: signUp reaches the activation screen, signUpAndActivate unlocks the vault,
 * and send puts one clip on screen. Checks wait by polling for up to 20 seconds through waitFor
 * and waitGone. Those checks ignore editable fields, so text still typed into an input never
 * counts as shown.
 */
package com.mivevik.app

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.mivevik.app.ui.main.MainActivity
import com.mivevik.app.ui.main.MainViewModel
import com.mivevik.stubs.GoogleAccountStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The main screens driven as a user would: sign-up, vault, clips, search and filters, settings. */
@RunWith(AppTestRunner::class)
// Tall enough for two clip cards; the default width, as wider windows keep the passphrase dialog from going idle.
@Config(qualifiers = "w320dp-h900dp")
class MainActivityTest {
    /**
     * Order 0 is the outer rule, so StandIns signs out and sets the worker URL before the activity
     * is launched, and tears down after it.
     */
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signUpReachesVaultBannerAndShortPasswordShowsError() {
        compose.onNodeWithText("Email").performTextInput(newEmail())
        compose.onNodeWithText("Password").performTextInput("abc")
        compose.onNodeWithText("Sign up").performClick()
        // "abc" has 3 characters, below the minimum of 6. The message is asserted without a wait,
        // so it must be on screen as soon as the click settles.
        compose.onNodeWithText("Password must be at least 6 characters").assertExists()
        // Signing in with an address that was never registered must show the auth error and must
        // not reach the vault screen.
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Wrong email or password")
        assertFalse(shown("Activate"))

        // "secret1" has 7 characters, so the same address now signs up.
        compose.onNodeWithText("Password").performTextReplacement("secret1")
        compose.onNodeWithText("Sign up").performClick()
        waitFor("Activate")
        // Substring match, because the prompt holds more text after this phrase.
        compose.onNodeWithText("Choose a vault passphrase", substring = true).assertExists()
        compose.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    fun googleSignInSignsInTheDevicesGoogleAccount() {
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitUntil(20_000) { FirebaseAuth.getInstance().currentUser != null }
        assertEquals(GoogleAccountStandIn.accountEmail, FirebaseAuth.getInstance().currentUser!!.email)
        compose.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    fun activatedVaultSendsClipShownWithCountdown() {
        signUpAndActivate()
        send("hello vault")
        // U+23F1 marks countdown labels. Each label's text parts are joined, so exactly one label
        // means exactly one clip card with a timer.
        val labels = compose.onAllNodesWithText("\u23F1", substring = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }
        assertEquals(1, labels.size)
        // The pattern allows 10:00 down to 9:00–9:59, so the countdown must start at ten minutes
        // and be read within its first minute; for example, "⏱ 9:58" passes. The label itself is
        // the failure message.
        assertTrue(labels[0], Regex("\u23F1\\s+(10:00|9:[0-5]\\d)").matches(labels[0]))
    }

    @Test
    fun searchPinFilterAndCopy() {
        signUpAndActivate()
        send("alpha note")
        send("beta note")
        // Typing upper case still finds "beta note", so the search must ignore case.
        compose.onNodeWithText("Search clips").performTextInput("BETA")
        waitGone("alpha note")
        compose.onNodeWithText("beta note").assertExists()
        // The search leaves one card, so "Pin" matches a single node. Once that card is pinned, no
        // countdown label remains anywhere.
        compose.onNodeWithContentDescription("Pin").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("\u23F1", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Unpin").assertExists()

        // Clearing the search brings the unpinned clip back.
        compose.onNodeWithText("Search clips").performTextReplacement("")
        waitFor("alpha note")
        // The "Pinned" filter hides the unpinned alpha clip.
        compose.onNodeWithText("Pinned").performClick()
        waitGone("alpha note")
        compose.onNodeWithText("beta note").assertExists()
        compose.onNodeWithContentDescription("Copy").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("beta note", clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        // The field is empty at this point, so the input becomes exactly "alpha". Combined with
        // the Pinned filter, nothing matches until Unpinned is chosen.
        compose.onNodeWithText("Search clips").performTextInput("alpha")
        waitFor("No clips match your search")
        compose.onNodeWithText("Unpinned").performClick()
        waitFor("alpha note")
    }

    @Test
    fun settingsRenameDeviceAndSaveWorkerUrl() {
        signUp()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Device name").performTextReplacement("Kitchen tablet")
        // The two Save buttons are told apart by tree order: the first saves the device name, and
        // the second (116) saves the worker URL.
        compose.onAllNodesWithText("Save")[0].performClick()
        waitFor("Kitchen tablet (this device)")
        // Provided by the activity's own store, so this is the same view model the screen uses.
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        assertEquals("Kitchen tablet", viewModel.currentDeviceName.value)
        assertEquals("Kitchen tablet", standIns.app.securePreferences.getDeviceName())

        val url = "https://push.example.com/v2"
        // The URL is padded with spaces; both the stored and the shown value must come back
        // trimmed.
        compose.onNodeWithText("Worker URL").performScrollTo().performTextReplacement(" $url ")
        compose.onAllNodesWithText("Save")[1].performScrollTo().performClick()
        waitFor("Worker URL saved")
        assertEquals(url, standIns.app.securePreferences.getWorkerUrl())
        assertEquals(url, viewModel.workerUrl.value)
    }

    @Test
    fun changePassphraseMismatchShowsError() {
        signUpAndActivate()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Change passphrase").performScrollTo().performClick()
        compose.onNodeWithText("Current passphrase").performTextInput("open sesame")
        compose.onNodeWithText("New passphrase").performTextInput("new one 1")
        compose.onNodeWithText("Confirm new passphrase").performTextInput("new one 2")
        // The new and confirm values differ. The dialog must show the error and stay open, with
        // Cancel still present.
        compose.onNodeWithText("Confirm").performClick()
        waitFor("Passwords do not match")
        compose.onNodeWithText("Cancel").assertExists()
    }

    @Test
    fun lockHidesClipsAndShowsSnackbar() {
        signUpAndActivate()
        send("secret text")
        compose.onNodeWithText("Lock").performClick()
        waitFor("Vault locked and contents hidden", substring = true)
        waitFor("Unlock")
        waitGone("secret text")
    }

    private fun signUp() {
        compose.onNodeWithText("Email").performTextInput(newEmail())
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Sign up").performClick()
        waitFor("Activate")
    }

    private fun signUpAndActivate() {
        signUp()
        // The passphrase used here is the one the change-passphrase test types as the current
        // passphrase.
        compose.onNodeWithText("Passphrase").performTextInput("open sesame")
        compose.onNodeWithText("Activate").performClick()
        waitFor("Vault unlocked", substring = true)
    }

    private fun send(text: String) {
        compose.onNodeWithText("Clip to send").performTextInput(text)
        compose.onNodeWithText("Send").performClick()
        // The wait passes only once a non-editable node shows the text, meaning the clip card, not
        // the input field.
        waitFor(text)
    }

    /**
     * hasSetTextAction marks editable fields. Excluding them keeps typed input from satisfying a
     * wait.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) { shown(text, substring) }

    /**
     * Exact match only; there is no substring option here.
     */
    private fun waitGone(text: String) = compose.waitUntil(20_000) { !shown(text) }
}
