package com.mivevik.app

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.ui.main.MainActivity
import com.mivevik.app.ui.share.ShareReceiverActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SendShareTest {
    @get:Rule
    val standIns = StandIns()

    private val prefs get() = standIns.app.securePreferences

    /** The one clip stored for the signed-in user, decrypted with the vault key. */
    private fun storedText(): String {
        // single() fails unless exactly one clip is stored, which also catches blank or duplicate
        // sends.
        val clip = runBlocking { standIns.app.clipboardRepository.getClipsFlow(FirebaseAuth.getInstance().currentUser!!.uid).first() }.single()
        return EncryptionManager.decrypt(clip.encryptedContent, prefs.getSecretKey()!!)
    }

    /** The worker got the clip with this user's ID token as its Bearer token. */
    private fun assertPushed(text: String) {
        val push = standIns.worker.pushes.single()
        // getIdToken(false) returns the user's cached token, so it matches what the app sent
        // unless something forced a refresh.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result.token, push.idToken)
        assertEquals(text, EncryptionManager.decrypt(push.data.getValue("encryptedContent"), prefs.getSecretKey()!!))
        assertEquals(prefs.getDeviceId(), push.data["senderDeviceId"])
    }

    @Test
    fun sendStoresTheEncryptedClipAndAsksTheWorkerToPush() {
        val viewModel = standIns.signedIn()
        // A blank send comes first; the single() checks in storedText and assertPushed prove it
        // was neither stored nor pushed.
        viewModel.sendClip("   ")
        viewModel.sendClip("hello other devices")
        waitUntil { viewModel.snackbarMessage.value == "⚡ Clip sent successfully!" }
        assertEquals("hello other devices", storedText())
        assertPushed("hello other devices")
    }

    @Test
    fun sendFailures() {
        val viewModel = standIns.signedIn()
        // Points the worker at the update server, whose answer to the push is a 404, giving the
        // error checked below.
        viewModel.updateWorkerUrl(standIns.updateServer.url)
        var sent: Boolean? = null
        // The callback reports success or failure, which lets the test wait for the outcome.
        viewModel.sendClip("refused by the worker") { sent = it }
        waitUntil { sent != null }
        assertEquals("Error: Worker push failed: HTTP 404", viewModel.snackbarMessage.value)

        viewModel.lock()
        viewModel.sendClip("locked")
        // Asserted without waiting, so these refusals are set synchronously, before any network
        // work.
        assertEquals("Please unlock E2EE to send clips", viewModel.snackbarMessage.value)
        viewModel.signOut()
        viewModel.sendClip("signed out")
        assertEquals("Not signed in", viewModel.snackbarMessage.value)
    }

    /**
     * Runs only create(), which is enough for the activity to handle its intent.
     */
    private fun share(intent: Intent) = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).create().get()

    @Test
    fun sharedTextIsStoredAndPushedWhenSignedInAndUnlocked() {
        standIns.signedIn()
        val activity = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared from a browser"))
        // The activity finishes itself after sending, so the test waits for that before checking.
        waitUntil { activity.isFinishing }
        assertEquals("⚡ Sent to other devices!", ShadowToast.getTextOfLatestToast())
        assertEquals("shared from a browser", storedText())
        assertPushed("shared from a browser")
    }

    @Test
    fun sharedTextWhenSignedOutOpensTheAppAndBlankClosesSilently() {
        // StandIns signed out before the test, so the activity must finish at once, show a toast
        // and open MainActivity.
        val activity = share(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "selected words"))
        assertTrue(activity.isFinishing)
        assertEquals("Please open Sync Clipboard to log in or unlock", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val blank = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " "))
        assertTrue(blank.isFinishing)
        assertNull(shadowOf(blank).nextStartedActivity)
        // Still one toast in total, so the blank share showed none and started nothing.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
