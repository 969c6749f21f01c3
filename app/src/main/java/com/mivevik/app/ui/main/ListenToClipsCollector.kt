/*
 * Handles each clip-list emission by storing the raw list, rerunning decryption for the UI, then
 * deciding which clips raise a notification. The first emission only seeds notifiedClipIds, so
 * clips that already exist stay silent. Later emissions notify at most once per clip id, only for
 * clips from another device created less than a minute before.
 */
package com.mivevik.app.ui.main

import com.mivevik.app.MiveVikApp
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.service.NotificationHelper

import kotlinx.coroutines.flow.FlowCollector

internal class ListenToClipsCollector(
    private val viewModel: MainViewModel
) : FlowCollector<List<ClipItem>> {
    override suspend fun emit(value: List<ClipItem>) {
        viewModel._rawClips.value = value
        viewModel.processDecryption()

        // Notification logic
        val currentDeviceId = viewModel.securePrefs.getDeviceId()
        val currentUserKey = viewModel.securePrefs.getSecretKey()
        val now = System.currentTimeMillis()

        // Without this seeding pass, every existing clip would count as new on the first emission;
        // the flag is cleared so seeding runs once.
        if (viewModel.isInitialClipLoad) {
            // Populate the notified set so we don't notify old items
            for (clip in value) {
                viewModel.notifiedClipIds.add(clip.id)
            }
            viewModel.isInitialClipLoad = false
        } else {
            for (clip in value) {
                // Only clips NOT sent by this device are tracked and notified
                if (!viewModel.notifiedClipIds.contains(clip.id) && clip.senderDeviceId != currentDeviceId) {
                    // The id is recorded before the age check, so an old clip is never
                    // reconsidered: one created 90 000 ms earlier is recorded but not notified,
                    // while one created 30 000 ms earlier is notified.
                    viewModel.notifiedClipIds.add(clip.id)

                    // Send notification if NOT older than ~1 min (60s)
                    if ((now - clip.createdAt) < 60_000L) {
                        // This uses the stored key whatever the lock state. A missing key or a
                        // failed decrypt yields empty text, which makes isDecrypted false.
                        val decrypted = if (currentUserKey != null) {
                            try {
                                EncryptionManager.decrypt(clip.encryptedContent, currentUserKey)
                            } catch (e: Exception) {
                                ""
                            }
                        } else ""
                        NotificationHelper.showClipNotification(
                            context = MiveVikApp.instance.applicationContext,
                            clipId = clip.id,
                            senderDeviceName = clip.senderDeviceName,
                            text = decrypted,
                            isDecrypted = decrypted.isNotBlank()
                        )
                    }
                }
            }
        }
    }
}
