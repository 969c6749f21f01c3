/*
 * Checks a remote update server at launch and on demand, and turns the answers into dialogs and
 * toasts. Each check calls fetchJson on an IO coroutine, trying the primary folder first and then
 * the fallback. It parses version.json into AppUpdateInfo and security.json into SecurityConfig,
 * then switches to the main thread to act on the activity if it is still alive. The startup path
 * also keeps a launch counter in private shared preferences. The counter is reset when both
 * fetches succeed and raised when either fails; once it passes MAX_OFFLINE_GRACE_LAUNCHES, a
 * non-cancelable dialog blocks the app until a retry succeeds.
 */
package com.mivevik.app.service

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object UpdateManager {
    private const val TAG = "UpdateManager"

    /**
     * The update server's primary and fallback folders, each holding version.json and
     * security.json. A run or a test may point them at another server.
     */
    var updateServerFolders = listOf(
        "https://updates.example/app-store/sync-clipboard/",
        "https://raw.githubusercontent.com/example-dev/app-store/main/sync-clipboard/"
    )
    /**
     * These getters rebuild the URLs on each read, so reassigning updateServerFolders takes effect
     * on the next fetch. The list must hold at least two entries, or reading the fallback throws
     * IndexOutOfBoundsException.
     */
    private val PRIMARY_URL get() = updateServerFolders[0] + "version.json"
    private val FALLBACK_URL get() = updateServerFolders[1] + "version.json"
    private val PRIMARY_SECURITY_URL get() = updateServerFolders[0] + "security.json"
    private val FALLBACK_SECURITY_URL get() = updateServerFolders[1] + "security.json"

    private const val PREFS_NAME = "mivevik_updates"
    private const val KEY_OFFLINE_FAIL_COUNT = "offline_failed_count"
    /**
     * Number of failed launches that still only show a toast. The startup check locks once the
     * stored count exceeds it, so with 3 the fourth consecutive failed launch shows the lock
     * dialog.
     */
    const val MAX_OFFLINE_GRACE_LAUNCHES = 3

    fun getOfflineFailCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_OFFLINE_FAIL_COUNT, 0)
    }

    /**
     * Reads, adds one and writes back with apply(), which persists asynchronously. Returns the new
     * value so the caller can compare it with the limit without a second read; for example, a
     * stored 2 becomes 3.
     */
    fun incrementOfflineFailCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt(KEY_OFFLINE_FAIL_COUNT, 0) + 1
        prefs.edit().putInt(KEY_OFFLINE_FAIL_COUNT, count).apply()
        return count
    }

    /**
     * Called only after both startup fetches succeed, so one online launch restores the full grace
     * allowance.
     */
    fun resetOfflineFailCount(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_OFFLINE_FAIL_COUNT, 0).apply()
    }

    /**
     * One client is shared by every fetch. Redirects are followed so a folder URL that redirects
     * still yields the JSON, and the timeouts bound how long each of the up to four sequential
     * startup requests can hold the IO thread.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Gets current local versionCode (1 if it cannot be read)
     */
    fun getLocalVersionCode(context: Context): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode is a Long, and toInt() keeps its low 32 bits, which is the whole
                // value for ordinary version codes.
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            }
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Gets local versionName string (for User-Agent and UI display)
     */
    fun getLocalVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /**
     * Executes startup security & update check (Non-blocking).
     * 1. Fetches security.json to verify maintenance/lock status.
     * 2. If online, clears offline counter & checks OTA update.
     * 3. If offline (Security or Update fetch fails), surfaces networking toast
     *    and increments offline launch count. Locks app on 4th offline launch.
     */
    fun checkStartupSecurityAndUpdates(activity: Activity) {
        // Both fetches run one after another on the IO dispatcher, security first, and each goes
        // through its own primary-then-fallback path before any UI is touched.
        CoroutineScope(Dispatchers.IO).launch {
            val securityConfig = fetchSecurityConfig(activity)
            val updateResult = performCheck(activity)

            withContext(Dispatchers.Main) {
                // The activity may have closed while the network calls ran, so the results are
                // dropped rather than shown on a dead window.
                if (activity.isFinishing || activity.isDestroyed) return@withContext

                // Online means both fetches succeeded. An UpToDate or UpdateAvailable result
                // counts as success; only Error does not.
                if (securityConfig != null && updateResult !is UpdateCheckResult.Error) {
                    // Success! Server is online. Reset offline grace period timer.
                    resetOfflineFailCount(activity)

                    // 1. Security configs checks
                    if (securityConfig.isMaintenance || securityConfig.isLocked) {
                        // Maintenance or lock takes priority over any pending update, so no update
                        // dialog is shown in that case.
                        showMaintenanceDialog(activity, securityConfig)
                        return@withContext
                    }

                    // 2. Update checks
                    if (updateResult is UpdateCheckResult.UpdateAvailable) {
                        // The server can force an update in two ways. For example, version.json
                        // may have forceUpdate false while security.json sets
                        // minAllowedVersionCode 50 and the local code is 41, so the dialog is
                        // shown as mandatory. This only applies when a newer version exists.
                        val isForced = updateResult.info.forceUpdate || (securityConfig.minAllowedVersionCode > getLocalVersionCode(activity))
                        showUpdateAvailableDialog(activity, updateResult.info.copy(forceUpdate = isForced))
                    }
                } else {
                    // Handle offline circumstance! Either server is down, or local device has no access.
                    val failCount = incrementOfflineFailCount(activity)
                    Log.w(TAG, "Startup check failed (Security: ${securityConfig != null}, Update: ${updateResult !is UpdateCheckResult.Error}). Fail count: $failCount/$MAX_OFFLINE_GRACE_LAUNCHES")

                    // With the limit 3, counts 1 to 3 show the toast and count 4 and above show
                    // the lock dialog. Retry reruns the whole startup check, so a retry that still
                    // fails raises the count again and reopens the lock.
                    if (failCount <= MAX_OFFLINE_GRACE_LAUNCHES) {
                        // Show discrete, non-intrusive toast for offline limits
                        Toast.makeText(activity, "Offline launch ($failCount/$MAX_OFFLINE_GRACE_LAUNCHES). Please reconnect to update.", Toast.LENGTH_SHORT).show()
                    } else {
                        // Exhausted offline limit! Lock the app until the user reconnects.
                        showForceUpdateLockedDialog(activity, failCount) {
                            // Retry callback triggered when they click "Retry"
                            checkStartupSecurityAndUpdates(activity)
                        }
                    }
                }
            }
        }
    }

    /**
     * Executes update check in background.
     * Shows native AlertDialog if new version is available.
     * Shows status toast when isManualCheck is true.
     */
    fun checkForUpdate(
        activity: Activity,
        isManualCheck: Boolean = false,
        onComplete: ((UpdateCheckResult) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // Uses the same background-then-main pattern as the startup check, but skips
            // security.json and leaves the offline counter untouched.
            val result = performCheck(activity)
            withContext(Dispatchers.Main) {
                if (activity.isFinishing || activity.isDestroyed) return@withContext

                when (result) {
                    is UpdateCheckResult.UpdateAvailable -> {
                        // The dialog appears for both automatic and manual checks. The up-to-date
                        // and error toasts are shown only when the user asked for the check.
                        showUpdateAvailableDialog(activity, result.info)
                    }
                    is UpdateCheckResult.UpToDate -> {
                        if (isManualCheck) {
                            val vName = getLocalVersionName(activity)
                            Toast.makeText(activity, "Sync Clipboard is up to date (v$vName)", Toast.LENGTH_SHORT).show()
                        }
                    }
                    is UpdateCheckResult.Error -> {
                        if (isManualCheck) {
                            Toast.makeText(activity, "Update check failed: ${result.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // onComplete runs on the main thread with every result. It is skipped along with
                // everything else if the activity is already finishing or destroyed.
                onComplete?.invoke(result)
            }
        }
    }

    /**
     * Parses remote version JSON, compares versionCode,
     * falls back to secondary raw.githubusercontent mirror on failure.
     */
    private fun performCheck(context: Context): UpdateCheckResult {
        // fetchJson either returns a string or throws, so jsonString stays null only when the
        // primary request threw.
        var jsonString: String? = null
        try {
            jsonString = fetchJson(context, PRIMARY_URL)
        } catch (e: Exception) {
            Log.w(TAG, "Primary OTA check failed: ${e.message}, trying fallback")
        }

        if (jsonString == null) {
            try {
                jsonString = fetchJson(context, FALLBACK_URL)
            } catch (e: Exception) {
                Log.e(TAG, "Fallback OTA check failed: ${e.message}")
                // The returned message comes from the fallback's exception; the primary failure is
                // only logged.
                return UpdateCheckResult.Error(e.message ?: "Network error")
            }
        }

        return try {
            val json = JSONObject(jsonString)
            // Missing fields get defaults. A missing versionCode becomes 0, which is not newer
            // than any readable local version, so the result is UpToDate.
            val vCode = json.optInt("versionCode", 0)
            val vName = json.optString("versionName", "")
            val apkUrl = json.optString("apkUrl", "")
            // Falls back to apkUrl when downloadUrl is absent.
            val downloadUrl = json.optString("downloadUrl", apkUrl)
            val changelog = json.optString("changelog", "Bug fixes and improvements.")
            val forceUpdate = json.optBoolean("forceUpdate", false)
            val fileSize = json.optString("fileSize", "")
            val releaseDate = json.optString("releaseDate", "")
            val minSdk = json.optInt("minSdkVersion", 26)

            val updateInfo = AppUpdateInfo(
                versionCode = vCode,
                versionName = vName,
                apkUrl = apkUrl,
                downloadUrl = downloadUrl,
                changelog = changelog,
                forceUpdate = forceUpdate,
                fileSize = fileSize,
                releaseDate = releaseDate,
                minSdkVersion = minSdk
            )

            val localVCode = getLocalVersionCode(context)
            Log.d(TAG, "Local versionCode=$localVCode, Remote versionCode=$vCode")

            // The comparison is strictly greater, so equal codes mean up to date. For example,
            // remote 42 against local 41 gives UpdateAvailable, while remote 41 gives UpToDate.
            if (vCode > localVCode) {
                UpdateCheckResult.UpdateAvailable(updateInfo)
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: Exception) {
            // Reached when the body is not a JSON object, since the JSONObject constructor throws
            // on invalid text.
            Log.e(TAG, "Failed to parse update JSON", e)
            UpdateCheckResult.Error("Invalid update data")
        }
    }

    private fun fetchSecurityConfig(context: Context): SecurityConfig? {
        // Tries the primary security file, then the fallback. Null means both requests failed or
        // the body was not valid JSON, and the startup check treats either case as being offline.
        val jsonString = try {
            fetchJson(context, PRIMARY_SECURITY_URL)
        } catch (e: Exception) {
            try {
                fetchJson(context, FALLBACK_SECURITY_URL)
            } catch (e: Exception) {
                return null
            }
        } ?: return null

        return try {
            val json = JSONObject(jsonString)
            // Each absent key gets a permissive default: not in maintenance, not locked, and a
            // minimum version of 1. A partial file therefore does not block the app.
            SecurityConfig(
                isMaintenance = json.optBoolean("isMaintenance", false),
                isLocked = json.optBoolean("isLocked", false),
                maintenanceTitle = json.optString("maintenanceTitle", "App Under Maintenance 🛠️"),
                maintenanceMessage = json.optString("maintenanceMessage", "Sync Clipboard is currently undergoing scheduled system maintenance. Please check back soon."),
                emergencyContact = json.optString("emergencyContact", "https://t.me/example_support"),
                minAllowedVersionCode = json.optInt("minAllowedVersionCode", 1)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse security JSON", e)
            null
        }
    }

    private fun fetchJson(context: Context, url: String): String {
        val versionName = getLocalVersionName(context)
        // Appends a _t query parameter holding the current time in milliseconds, using & if the
        // URL already has a query, so every request has a distinct URL. Together with the no-cache
        // headers, this keeps caches from serving an old file.
        val uniqueUrl = "$url${if (url.contains("?")) "&" else "?"}_t=${System.currentTimeMillis()}"
        val request = Request.Builder()
            .url(uniqueUrl)
            .header("User-Agent", "MiveVik-OTA/$versionName")
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .build()

        // use closes the response on every path, including the throws below.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Non-2xx status codes become IOExceptions, so callers move on to the fallback URL
                // just as for a network failure.
                throw IOException("HTTP ${response.code}: ${response.message}")
            }
            return response.body?.string() ?: throw IOException("Empty response")
        }
    }

    /**
     * Shows native AlertDialog popup for version update available.
     */
    private fun showUpdateAvailableDialog(activity: Activity, info: AppUpdateInfo) {
        // The title leaves out the version number for mandatory updates.
        val title = if (info.forceUpdate) {
            "⚠️ Mandatory Update Required"
        } else {
            "🚀 New Update Available (v${info.versionName})"
        }

        // If fileSize and releaseDate are both set, the message is a Size line, a Release Date
        // line, a blank line, then the changelog. Empty fields drop their lines.
        val message = StringBuilder()
        if (info.fileSize.isNotEmpty()) {
            message.append("Size: ${info.fileSize}\n")
        }
        if (info.releaseDate.isNotEmpty()) {
            message.append("Release Date: ${info.releaseDate}\n\n")
        }
        message.append("Changelog:\n${info.changelog}")

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message.toString())
            .setPositiveButton("Download APK") { _, _ ->
                val downloadUrl = if (info.downloadUrl.isNotEmpty()) info.downloadUrl else info.apkUrl
                // Prefers downloadUrl and falls back to apkUrl. NEW_TASK lets the browser or store
                // open in its own task.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
            .setNeutralButton("Open App Store") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/app-store/"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }

        // A mandatory update has no Later button and is not cancelable. Back closes the activity
        // rather than the dialog, leaving download or the store as the only way forward.
        if (info.forceUpdate) {
            builder.setCancelable(false)
            builder.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.finish()
                    true
                } else false
            }
        } else {
            builder.setNegativeButton("Later", null)
        }

        builder.show()
    }

    /**
     * Shows persistent Force Update Lockdown Dialog triggered after 3 offline grace period launches.
     */
    fun showForceUpdateLockedDialog(activity: Activity, failCount: Int, onRetry: (() -> Unit)?) {
        // The message is built from the current count, so a fourth failed launch reads 4/3.
        val message = "Server check failed • Offline limit reached (" + failCount + "/" + MAX_OFFLINE_GRACE_LAUNCHES + ")\n\n" +
                "Unable to connect to the server to verify version and security maintenance status.\n\n" +
                "To safeguard the application, offline usage is capped at " + MAX_OFFLINE_GRACE_LAUNCHES + " launches.\n\n" +
                "Please connect to the Internet and update Sync Clipboard to the latest version to proceed."

        // The dialog is not cancelable and back finishes the activity, so the user can only retry
        // or leave.
        AlertDialog.Builder(activity)
            .setTitle("Update Required")
            .setMessage(message)
            .setCancelable(false)
            .setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.finish()
                    true
                } else false
            }
            .setPositiveButton("Retry / Download Update") { dialog, _ ->
                dialog.dismiss()
                // With a callback, the button reruns the caller's check; without one, it opens the
                // fixed APK link in a viewer.
                if (onRetry != null) {
                    onRetry.invoke()
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/app-store/sync-clipboard/MiveVik-latest.apk"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                }
            }
            .create()
            .show()
    }

    private fun showMaintenanceDialog(activity: Activity, config: SecurityConfig) {
        // Exit and back both finish the activity, while Support opens the server-supplied
        // emergencyContact link.
        AlertDialog.Builder(activity)
            .setTitle(config.maintenanceTitle)
            .setMessage(config.maintenanceMessage)
            .setCancelable(false)
            .setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.finish()
                    true
                } else false
            }
            .setPositiveButton("Exit") { _, _ ->
                activity.finish()
            }
            .setNeutralButton("Support") { _, _ ->
                try {
                    // emergencyContact comes from the server, and no installed app may be able to
                    // handle it. startActivity failures are swallowed so the Support button cannot
                    // crash the app.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(config.emergencyContact))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // Ignore
                }
            }
            .show()
    }
}
