/*
 * Checks the clip feed that MainViewModel shows: decryption and masking, notifications, search,
 * filters, pinning, deletion, expiry, cleanup and device registration. receive writes clips from
 * other devices straight into the clipboard repository, and the view model must pick them up from
 * the store. shown keeps filteredClips collected and returns a reader of its latest value, which
 * waitUntil polls.
 */
package com.mivevik.app

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.lifecycle.viewModelScope
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.data.model.DeviceInfo
import com.mivevik.app.ui.main.ClipFilterMode
import com.mivevik.app.ui.main.MainViewModel
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ClipFeedTest {
    @get:Rule
    val standIns = StandIns()

    /**
     * This is a getter, so each use reads the repository the app currently holds.
     */
    private val repo get() = standIns.app.clipboardRepository

    private fun MainViewModel.uid() = authState.value.firebaseUser!!.uid

    /** Another device's clip, encrypted with the vault key, as it lands in the store. */
    private fun MainViewModel.receive(text: String, from: String = "Tablet", createdAt: Long = System.currentTimeMillis()): String {
        // Requires an unlocked vault; with no key stored, the !! throws.
        val key = standIns.app.securePreferences.getSecretKey()!!
        // The sender id is the name with -id appended, so a clip from Tablet is sent as Tablet-id.
        val clip = ClipItem(encryptedContent = EncryptionManager.encrypt(text, key), senderDeviceId = "$from-id", senderDeviceName = from, createdAt = createdAt)
        return runBlocking { repo.addClip(uid(), clip) }.getOrThrow()
    }

    /** The list the screen shows (filteredClips runs while somebody watches it). */
    private fun MainViewModel.shown(): () -> List<ClipItem> {
        // The collector runs in viewModelScope, so it lasts as long as the view model; the
        // returned lambda reads the current value on every call.
        viewModelScope.launch { filteredClips.collect {} }
        return { filteredClips.value }
    }

    @Test
    fun newClipIsDecryptedWhenUnlockedMaskedWhenLockedAndNotified() {
        val viewModel = standIns.signedIn()
        val shown = viewModel.shown()
        viewModel.receive("see https://example.com/page")
        waitUntil { shown().singleOrNull()?.decryptedContent == "see https://example.com/page" }

        val manager = standIns.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("📋 From Tablet", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The clip text contains a link, and the expected actions are Copy and Open Link.
        assertEquals(listOf("Copy", "Open Link"), notification.actions.map { it.title })

        viewModel.lock()
        waitUntil { !shown().single().isDecrypted }
        // While locked, the clip stays in the list with its content replaced by sixteen bullets
        // and isDecrypted false.
        assertEquals("•".repeat(16), shown().single().decryptedContent)
    }

    @Test
    fun aViewModelMadeWhileSignedInShowsTheFeed() {
        val first = standIns.signedIn()
        first.receive("already here")
        // This view model is created after the first clip was stored and must show that clip along
        // with later ones; sorting makes the check independent of list order.
        val shown = standIns.viewModel().shown()
        first.receive("new one")
        waitUntil { shown().mapNotNull { it.decryptedContent }.sorted() == listOf("already here", "new one") }
    }

    @Test
    fun searchFilterPinAndDelete() {
        val viewModel = standIns.signedIn()
        val shown = viewModel.shown()
        // alpha is created 2000 ms before beta; the expected order alpha, beta puts the older clip
        // first once it is pinned.
        viewModel.receive("alpha note", from = "Tablet", createdAt = System.currentTimeMillis() - 2000)
        val betaId = viewModel.receive("beta note", from = "Laptop")
        waitUntil { shown().size == 2 }
        viewModel.togglePin(shown().first { it.id != betaId })
        waitUntil { shown().first().pinned }
        assertEquals(listOf("alpha note", "beta note"), shown().map { it.decryptedContent })

        viewModel.filterMode.value = ClipFilterMode.PINNED
        waitUntil { shown().map { it.decryptedContent } == listOf("alpha note") }
        viewModel.filterMode.value = ClipFilterMode.UNPINNED
        waitUntil { shown().map { it.decryptedContent } == listOf("beta note") }
        viewModel.filterMode.value = ClipFilterMode.ALL
        // Search matches the sender name regardless of case: laptop finds the clip from Laptop,
        // and ALPHA finds the content alpha note.
        viewModel.searchQuery.value = "laptop"
        waitUntil { shown().map { it.id } == listOf(betaId) }
        viewModel.searchQuery.value = "ALPHA"
        waitUntil { shown().map { it.decryptedContent } == listOf("alpha note") }

        // The query is cleared so that beta is in the shown list before it is deleted.
        viewModel.searchQuery.value = ""
        viewModel.deleteClip(shown().first { it.id == betaId })
        waitUntil { shown().size == 1 }
        assertEquals(1, stored(viewModel.uid()).size)
    }

    private fun stored(uid: String) = runBlocking { repo.getClipsFlow(uid).first() }

    @Test
    fun expiredClipLeavesTheListAndTheStore() {
        val viewModel = standIns.signedIn()
        val shown = viewModel.shown()
        // createdAt is 1500 ms short of the TTL, so the clip is shown first and expires about 1.5
        // seconds later.
        val id = viewModel.receive("short lived", createdAt = System.currentTimeMillis() - ClipItem.TTL_DURATION_MILLIS + 1500)
        waitUntil { shown().any { it.id == id } }
        // Expiry is expected to remove the clip from both the list and the store.
        waitUntil { shown().isEmpty() && stored(viewModel.uid()).isEmpty() }
    }

    @Test
    fun cleanExpiredClipsKeepsPinnedAndFreshOnes() {
        val viewModel = standIns.signedIn()
        // Eleven minutes ago, which the test expects to count as expired.
        val old = System.currentTimeMillis() - 11 * 60_000
        runBlocking {
            repo.addClip(viewModel.uid(), ClipItem(encryptedContent = "expired", createdAt = old))
            repo.addClip(viewModel.uid(), ClipItem(encryptedContent = "pinned", createdAt = old, pinned = true))
            repo.addClip(viewModel.uid(), ClipItem(encryptedContent = "fresh"))
        }
        viewModel.cleanExpiredClips()
        // Only the unpinned old clip is removed; the pinned old clip and the fresh one remain.
        assertEquals(listOf("fresh", "pinned"), stored(viewModel.uid()).map { it.encryptedContent })
    }

    @Test
    fun devicesRegisteredRenamedAndRemoved() {
        val viewModel = standIns.signedIn(passphrase = null)
        val prefs = standIns.app.securePreferences
        val token = FirebaseMessaging.getInstance().token.result
        // This device registers itself with its stored id and the current messaging token.
        waitUntil { viewModel.devices.value.singleOrNull()?.let { it.deviceId == prefs.getDeviceId() && it.fcmToken == token } == true }
        // A second device written straight to the store shows up in the view model's list.
        runBlocking { repo.updateDeviceInfo(viewModel.uid(), DeviceInfo("tablet-id", "Tablet")) }
        waitUntil { viewModel.devices.value.size == 2 }

        // Surrounding spaces are trimmed before the name is stored and saved to preferences.
        viewModel.updateDeviceName("  Kitchen phone ")
        waitUntil { viewModel.devices.value.any { it.deviceId == prefs.getDeviceId() && it.deviceName == "Kitchen phone" } }
        assertEquals("Kitchen phone", prefs.getDeviceName())
        viewModel.deleteDevice("tablet-id")
        waitUntil { viewModel.devices.value.map { it.deviceId } == listOf(prefs.getDeviceId()) }
    }
}
