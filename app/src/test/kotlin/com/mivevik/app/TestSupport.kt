package com.mivevik.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.firebase.auth.FirebaseAuth
import com.mivevik.app.service.UpdateManager
import com.mivevik.app.ui.main.MainActivity
import com.mivevik.app.ui.main.MainViewModel
import com.mivevik.stubs.AndroidKeyStoreProvider
import com.mivevik.stubs.PushWorkerServer
import com.mivevik.stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Robolectric with the device's keystore in place before the app starts. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreProvider.install()
    }
}

/**
 * A fresh install's outside world: nobody signed in, the push worker and an update server (saying "up to date")
 * on 127.0.0.1 with the app's settings pointed at them, and activities and view models that end with the test.
 */
class StandIns : ExternalResource() {
    val updateFolder: File = Files.createTempDirectory("updates").toFile()
    lateinit var worker: PushWorkerServer
    lateinit var updateServer: UpdateServer
    private val viewModels = ViewModelStore()
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    val app: MiveVikApp get() = MiveVikApp.instance

    override fun before() {
        FirebaseAuth.getInstance().signOut()
        worker = PushWorkerServer()
        updateServer = UpdateServer(updateFolder)
        serve("primary", version = 1)
        UpdateManager.updateServerFolders = listOf(updateServer.url + "primary/", updateServer.url + "fallback/")
        app.securePreferences.setWorkerUrl(worker.url)
    }

    override fun after() {
        viewModels.clear()
        launched.forEach { it.pause().stop().destroy() }
        idleMain()
        worker.close()
        updateServer.close()
    }

    /** Writes version.json and security.json into one folder of the update server. */
    fun serve(folder: String, version: Int, security: String = "{}") {
        File(updateFolder, folder).mkdirs()
        File(updateFolder, "$folder/version.json").writeText("""{"versionCode": $version, "versionName": "$version.0.0"}""")
        File(updateFolder, "$folder/security.json").writeText(security)
    }

    /** Starts MainActivity as the launcher does; it ends with the test. */
    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()

    fun viewModel(): MainViewModel =
        ViewModelProvider(viewModels, ViewModelProvider.NewInstanceFactory())[UUID.randomUUID().toString(), MainViewModel::class.java]
}

fun newEmail() = "user-${UUID.randomUUID()}@example.com"

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper, its clock kept in step with the real one, until the condition holds; the app's IO and
 * Default work finishes meanwhile.
 */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A view model as the app makes it, signed in to a new account and, given a passphrase, with the vault activated. */
fun StandIns.signedIn(passphrase: String? = "open sesame"): MainViewModel {
    val viewModel = viewModel()
    val email = newEmail()
    viewModel.signUpWithEmail(email, "secret1")
    waitUntil { viewModel.authState.value.firebaseUser?.email == email }
    if (passphrase != null) {
        viewModel.unlockWithPassphrase(passphrase)
        waitUntil { viewModel.cryptoState.value.isUnlocked }
    }
    return viewModel
}
