/*
 * Drives UpdateManager's launch check against files that StandIns serves, with version 1 installed
 * (the up-to-date toast reads v1.0.0). Each case rewrites version.json or security.json, or
 * repoints the server folders, then launches MainActivity. launchForDialog waits for a new showing
 * dialog, and launchForToast for one more toast.
 */
package com.mivevik.app

import android.app.AlertDialog
import com.mivevik.app.service.UpdateManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    private fun launchForDialog(): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        standIns.launchMain()
        // Compared by identity with the dialog from before this launch, since the shadow keeps the
        // last dialog across launches.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun launchForToast(): String {
        val before = ShadowToast.shownToastCount()
        standIns.launchMain()
        waitUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun title(dialog: AlertDialog) = shadowOf(dialog).title.toString()

    private fun cancelable(dialog: AlertDialog) = shadowOf(dialog).isCancelable

    @Test
    fun newerVersionShowsUpdateDialogForcedBelowSecurityFloor() {
        // Version 2 is newer than the installed 1, so the update is offered and can be dismissed.
        standIns.serve("primary", version = 2)
        val optional = launchForDialog()
        assertEquals("🚀 New Update Available (v2.0.0)", title(optional))
        assertTrue(cancelable(optional))

        // A floor of 2 is above the installed 1, so the dialog is forced and cannot be cancelled.
        standIns.serve("primary", version = 2, security = """{"minAllowedVersionCode": 2}""")
        val forced = launchForDialog()
        assertEquals("⚠️ Mandatory Update Required", title(forced))
        assertFalse(cancelable(forced))
    }

    @Test
    fun maintenanceShowsBlockingDialog() {
        standIns.serve("primary", version = 2, security = """{"isMaintenance": true, "maintenanceTitle": "Down for repairs"}""")
        val dialog = launchForDialog()
        assertEquals("Down for repairs", title(dialog))
        assertFalse(cancelable(dialog))
    }

    @Test
    fun offlineLaunchesToastThreeTimesThenBlock() {
        // Both folders name paths the server lacks, so every launch counts as offline.
        UpdateManager.updateServerFolders = listOf(standIns.updateServer.url + "gone/", standIns.updateServer.url + "missing/")
        // Launches one to three toast "n/3"; the fourth launch blocks with a dialog.
        for (n in 1..3) {
            assertEquals("Offline launch ($n/3). Please reconnect to update.", launchForToast())
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        val dialog = launchForDialog()
        assertEquals("Update Required", title(dialog))
        assertFalse(cancelable(dialog))
    }

    @Test
    fun manualCheckWhenUpToDateToastsVersion() {
        val activity = standIns.launchMain()
        UpdateManager.checkForUpdate(activity, isManualCheck = true)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Sync Clipboard is up to date (v1.0.0)" }
    }

    @Test
    fun failingPrimaryFallsBackToFallbackFolder() {
        // With primary gone, the check falls back to the second folder; no toast shows that this
        // does not count as an offline launch.
        assertTrue(File(standIns.updateFolder, "primary").deleteRecursively())
        standIns.serve("fallback", version = 2)
        assertEquals("🚀 New Update Available (v2.0.0)", title(launchForDialog()))
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
