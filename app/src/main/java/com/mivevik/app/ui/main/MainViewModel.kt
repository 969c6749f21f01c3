/*
 * Holds the state behind the main screen: sign-in, the passphrase vault, the clip feed and the
 * device list, each exposed as a StateFlow. Signing in starts per-user work through
 * onUserSignedIn: a profile check, the clip and device listeners, and device registration.
 * onUserSignedOut cancels that work and empties the lists. Raw clips from the feed are decrypted
 * into _decryptedClips by processDecryption. A one-second ticker then counts them down and drops
 * expired ones, and filteredClips applies the search and pin filter to what is left. The vault key
 * lives in securePrefs, and unlock, lock and passphrase changes all go through it.
 */
package com.mivevik.app.ui.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.AuthCredential
import com.mivevik.app.MiveVikApp
import com.mivevik.app.data.crypto.EncryptionManager
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.data.model.DeviceInfo
import com.mivevik.app.data.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import javax.crypto.SecretKey

/**
 * The app parameter defaults to the MiveVikApp singleton, so a no-argument construction reads that
 * instance, and every repository below is taken from it once, at construction.
 */
class MainViewModel(
    private val app: MiveVikApp = MiveVikApp.instance
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private val authRepo = app.authRepository
    /**
     * These are internal rather than private, so code anywhere in the module can reach the
     * repository and preferences through this ViewModel.
     */
    internal val clipboardRepo = app.clipboardRepository
    internal val securePrefs = app.securePreferences
    private val workerPushClient = app.workerPushClient

    // Auth state
    internal val _authState = MutableStateFlow(AuthUiState())
    /**
     * Only read-only views are public; writes go through the internal or private mutable flows.
     */
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    // Crypto & Vault state
    internal val _cryptoState = MutableStateFlow(CryptoUiState())
    val cryptoState: StateFlow<CryptoUiState> = _cryptoState.asStateFlow()

    // Internal clips state (raw & decrypted)
    internal val _rawClips = MutableStateFlow<List<ClipItem>>(emptyList())
    internal val _decryptedClips = MutableStateFlow<List<ClipItem>>(emptyList())

    // Search & Filtering
    val searchQuery = MutableStateFlow("")
    val filterMode = MutableStateFlow(ClipFilterMode.ALL)

    // Devices state
    val devices = MutableStateFlow<List<DeviceInfo>>(emptyList())

    // Snackbar messages
    private val _snackbarMessage = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbarMessage.asStateFlow()

    // Modifiable Settings
    val workerUrl = MutableStateFlow(securePrefs.getWorkerUrl())
    val currentDeviceName = MutableStateFlow(securePrefs.getDeviceName())
    /**
     * currentDeviceId is read once at construction and is a plain value, not a flow.
     */
    val currentDeviceId = securePrefs.getDeviceId()

    /**
     * Each listener job is kept so that starting a new listener, signing out or clearing can
     * cancel the old collector before it writes stale data.
     */
    private var clipsListenerJob: Job? = null
    private var countdownJob: Job? = null
    private var devicesListenerJob: Job? = null
    /** Runs decryption jobs one at a time, in the order they were started. */
    private val decryptionDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Kotlin runs property initializers and init blocks in textual order, so these two stand
     * above init: a signed-in user's feed reaches them while init launches the collectors.
     */
    internal var isInitialClipLoad = true
    /**
     * Ids already seen in the clip feed. A clip raises a notification only the first time its id
     * appears. The set is never cleared here, so ids persist across re-listens in this ViewModel.
     */
    internal val notifiedClipIds = mutableSetOf<String>()

    /**
     * init runs before filteredClips below is initialised, since Kotlin initialises members in
     * textual order.
     */
    init {
        observeAuthState()
        observeLockState()
        startCountdownTicker()
    }

    // Combine decrypted clips + search + filter to output final list
    val filteredClips: StateFlow<List<ClipItem>> = combine(
        _decryptedClips,
        searchQuery,
        filterMode
    ) { clips, query, mode ->
        var list = clips

        // Apply Pinned / Unpinned filter
        when (mode) {
            // PINNED keeps only pinned clips, UNPINNED keeps only unpinned ones, and ALL leaves
            // the list as it is.
            ClipFilterMode.PINNED -> list = list.filter { it.pinned }
            ClipFilterMode.UNPINNED -> list = list.filter { !it.pinned }
            ClipFilterMode.ALL -> {} // keep all
        }

        // Apply search query
        if (query.isNotBlank()) {
            // Both the query and the fields are lowercased, so matching ignores case, and a null
            // decryptedContent counts as empty text. For example, the query "Foo" matches a clip
            // reading "my foo list", or a clip whose sender device is named "FOOPHONE".
            val lowercaseQuery = query.lowercase()
            list = list.filter {
                (it.decryptedContent ?: "").lowercase().contains(lowercaseQuery) ||
                it.senderDeviceName.lowercase().contains(lowercaseQuery)
            }
        }

        // Sort: pinned first, then by createdAt desc
        list.sortedWith(
            compareByDescending<ClipItem> { it.pinned }
                .thenByDescending { it.createdAt }
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * This collector runs for the whole life of the ViewModel and receives every user change from
     * the auth repository.
     */
    private fun observeAuthState() {
        viewModelScope.launch {
            authRepo.currentUserFlow.collect(AuthStateCollector(this@MainViewModel))
        }
    }

    /**
     * The per-user steps run in this order: profile check, clip listener, device listener, FCM
     * token request, then device registration. registerCurrentDevice reads whatever token is
     * stored at the moment its coroutine runs.
     */
    internal fun onUserSignedIn(uid: String) {
        checkUserPassphraseConfigured(uid)
        listenToClips(uid)
        listenToDevices(uid)
        MiveVikApp.instance.fetchFcmToken() // Get FCM token on sign in
        registerCurrentDevice(uid)
    }

    /**
     * The stop steps cancel both listeners, empty all three lists, lock the vault and reset crypto
     * state to defaults. isInitialClipLoad is not reset here; listenToClips resets it on the next
     * sign-in.
     */
    internal fun onUserSignedOut() {
        clipsListenerJob?.cancel()
        devicesListenerJob?.cancel()
        _rawClips.value = emptyList()
        _decryptedClips.value = emptyList()
        devices.value = emptyList()
        securePrefs.lock() // Lock vault on sign out
        _cryptoState.value = CryptoUiState()
    }

    // --- Authentication ---

    fun signInWithEmail(email: String, pass: String) {
        // Blank input is rejected before any coroutine starts. Later the email is trimmed but the
        // password is not.
        if (email.isBlank() || pass.isBlank()) {
            _authState.value = _authState.value.copy(errorMessage = "Please enter both Email and Password")
            return
        }
        viewModelScope.launch {
            // Only the failure branch writes state again, with isLoading back to false and the
            // exception message or a fallback text.
            _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
            val result = authRepo.signInWithEmailAndPassword(email.trim(), pass)
            if (result.isFailure) {
                _authState.value = _authState.value.copy(
                    isLoading = false,
                    errorMessage = result.exceptionOrNull()?.localizedMessage ?: "Sign-in failed"
                )
            }
        }
    }

    fun signUpWithEmail(email: String, pass: String) {
        // The length check counts characters: "abcde" is rejected and "abcdef" passes. A blank
        // email also produces the password message.
        if (email.isBlank() || pass.length < 6) {
            _authState.value = _authState.value.copy(errorMessage = "Password must be at least 6 characters")
            return
        }
        viewModelScope.launch {
            _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
            val result = authRepo.createUserWithEmailAndPassword(email.trim(), pass)
            if (result.isFailure) {
                _authState.value = _authState.value.copy(
                    isLoading = false,
                    errorMessage = result.exceptionOrNull()?.localizedMessage ?: "Sign-up failed"
                )
            }
        }
    }

    fun signInWithCredential(credential: AuthCredential) {
        viewModelScope.launch {
            _authState.value = _authState.value.copy(isLoading = true, errorMessage = null)
            val result = authRepo.signInWithCredential(credential)
            if (result.isFailure) {
                _authState.value = _authState.value.copy(
                    isLoading = false,
                    errorMessage = result.exceptionOrNull()?.localizedMessage ?: "Google Sign-In failed"
                )
            }
        }
    }

    /**
     * clearAll wipes all stored preferences, including the vault key, not only the lock state.
     */
    fun signOut() {
        authRepo.signOut()
        securePrefs.clearAll()
        _snackbarMessage.value = "Signed out"
    }

    fun clearAuthError() {
        _authState.value = _authState.value.copy(errorMessage = null)
    }

    // --- Vault Encryption / Decryption ---

    private fun observeLockState() {
        viewModelScope.launch {
            // processDecryption reads the key itself, so it follows the real lock state rather
            // than the isUnlocked flag that LockStateCollector sets.
            securePrefs.isUnlockedFlow.collect(LockStateCollector(this@MainViewModel))
        }
    }

    private fun checkUserPassphraseConfigured(uid: String) {
        viewModelScope.launch {
            val profile = authRepo.getUserProfile(uid).getOrNull()
            // Both verifier and salt must be non-blank. A null profile makes both isNullOrBlank
            // calls true, so hasConfig is false.
            val hasConfig = !profile?.keyVerifier.isNullOrBlank() && !profile?.encryptionSalt.isNullOrBlank()
            _cryptoState.value = _cryptoState.value.copy(hasPassphrase = hasConfig)
        }
    }

    fun unlockWithPassphrase(passphrase: String) {
        // Four characters is the minimum: "abc" is rejected with an error, while "abcd" goes on to
        // the profile fetch.
        if (passphrase.length < 4) {
            _cryptoState.value = _cryptoState.value.copy(errorMessage = "Passphrase must be at least 4 characters")
            return
        }
        // With no signed-in user the call returns silently, setting no error and no loading flag.
        val uid = authRepo.currentUserId ?: return

        viewModelScope.launch {
            _cryptoState.value = _cryptoState.value.copy(isLoading = true, errorMessage = null)

            // getOrElse separates a failed fetch, which stops here with an error, from a
            // successful fetch that returns null.
            val profile = authRepo.getUserProfile(uid).getOrElse {
                _cryptoState.value = _cryptoState.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to load security profile: ${it.localizedMessage}"
                )
                return@launch
            }
            // A missing profile, or one with a blank salt or verifier, is treated as first-time
            // setup, so the entered passphrase becomes the new one without a check. A failed fetch
            // stops above, so it never counts as a missing profile.
            if (profile == null || profile.encryptionSalt.isBlank() || profile.keyVerifier.isBlank()) {
                // First time configuration! Create profile salt and verifier
                val newSalt = EncryptionManager.generateSalt()
                // Derive the key off the main thread
                val key = withContext(Dispatchers.Default) {
                    unlockSecretKey(passphrase, newSalt)
                }
                // Verification encryption off the main thread
                val encryptedVerifier = withContext(Dispatchers.Default) {
                    unlockVerifier(key)
                }

                // The new profile stores the fresh salt and verifier. The email falls back to an
                // empty string when the auth repository has none.
                val newProfile = UserProfile(
                    uid = uid,
                    email = authRepo.currentUserEmail ?: "",
                    encryptionSalt = newSalt,
                    keyVerifier = encryptedVerifier,
                    updatedAt = System.currentTimeMillis()
                )

                // The key is stored locally only after the profile save succeeds, so a failed save
                // leaves the vault locked and no key on the device.
                val saveRes = authRepo.saveUserProfile(newProfile)
                if (saveRes.isSuccess) {
                    securePrefs.saveSecretKey(key)
                    _cryptoState.value = _cryptoState.value.copy(hasPassphrase = true, isLoading = false, errorMessage = null)
                    _snackbarMessage.value = "🔓 E2EE passphrase initialized successfully!"
                } else {
                    _cryptoState.value = _cryptoState.value.copy(
                        isLoading = false,
                        errorMessage = "Failed to save security profile: ${saveRes.exceptionOrNull()?.localizedMessage}"
                    )
                }
            } else {
                // Existing profile: derive the key and check it against the stored verifier
                val key = withContext(Dispatchers.Default) {
                    unlockDerivedKey(passphrase, profile)
                }
                // Checking the derived key against the stored verifier also runs on Default, as
                // key derivation does.
                val valid = withContext(Dispatchers.Default) {
                    unlockIsCorrect(profile, key)
                }
                
                // A matching key is saved, which unlocks the vault. A mismatch only sets an error
                // and stores nothing.
                if (valid) {
                    securePrefs.saveSecretKey(key)
                    _cryptoState.value = _cryptoState.value.copy(isLoading = false, errorMessage = null)
                    _snackbarMessage.value = "🔓 E2EE unlocked successfully!"
                } else {
                    _cryptoState.value = _cryptoState.value.copy(
                        isLoading = false,
                        errorMessage = "Incorrect passphrase. Please try again."
                    )
                }
            }
        }
    }

    /**
     * Locking only clears the vault through securePrefs and posts a message. Crypto state and clip
     * lists are not touched here.
     */
    fun lock() {
        securePrefs.lock()
        _snackbarMessage.value = "🔒 Vault locked and contents hidden"
    }

    /**
     * The old passphrase is checked only when a profile exists. Without one, the new passphrase is
     * set straight away, and onSuccess runs after the save. A failed profile fetch or save reports
     * an error and changes nothing. Clips under the old key are re-encrypted under the new one.
     */
    fun changePassphrase(oldPass: String, newPass: String, onSuccess: () -> Unit) {
        // The user check comes before the length check, so with no user even a too-short
        // passphrase returns with no error.
        val uid = authRepo.currentUserId ?: return
        if (newPass.length < 4) {
            _cryptoState.value = _cryptoState.value.copy(errorMessage = "New passphrase must be at least 4 characters")
            return
        }

        viewModelScope.launch {
            _cryptoState.value = _cryptoState.value.copy(isLoading = true, errorMessage = null)
            val profile = authRepo.getUserProfile(uid).getOrElse {
                _cryptoState.value = _cryptoState.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to load security profile: ${it.localizedMessage}"
                )
                return@launch
            }
            // oldKey stays null when there is no profile, and in that case the re-encryption step
            // below is skipped.
            var oldKey: SecretKey? = null

            if (profile != null) {
                // Determine if old is correct:
                // Derive the key off the main thread
                oldKey = withContext(Dispatchers.Default) {
                    deriveOldKey(oldPass, profile)
                }
                // Unlike the derivation above it, this verification is not wrapped in withContext,
                // so it runs on the coroutine's own dispatcher.
                val oldVerified = EncryptionManager.verifyPassphrase(profile.keyVerifier, oldKey)

                if (!oldVerified) {
                    _cryptoState.value = _cryptoState.value.copy(
                        isLoading = false,
                        errorMessage = "Current passphrase is incorrect"
                    )
                    return@launch
                }
            }

            // Generate new profile
            val newSalt = EncryptionManager.generateSalt()
            // Derive the key off the main thread
            val newKey = withContext(Dispatchers.Default) {
                deriveNewKey(newPass, newSalt)
            }
            val newEncVerifier = withContext(Dispatchers.Default) {
                createNewVerifier(newKey)
            }

            val newProfile = UserProfile(
                uid = uid,
                email = authRepo.currentUserEmail ?: "",
                encryptionSalt = newSalt,
                keyVerifier = newEncVerifier,
                updatedAt = System.currentTimeMillis()
            )

            // return@launch exits the whole coroutine, so a failed save leaves the old key stored,
            // the clips untouched and onSuccess not called.
            authRepo.saveUserProfile(newProfile).onFailure {
                _cryptoState.value = _cryptoState.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to save security profile: ${it.localizedMessage}"
                )
                return@launch
            }
            // The new key is stored before the clips are re-encrypted, so the vault is already on
            // the new key while the updates are still running.
            securePrefs.saveSecretKey(newKey)
            if (oldKey != null) withContext(Dispatchers.Default) {
                // The loop walks the raw clip list as it stands at this moment. A clip that fails
                // to decrypt under the old key is skipped and left as it was. Each update is its
                // own repository call, and a failed update is not undone.
                for (clip in _rawClips.value) {
                    val text = try { EncryptionManager.decrypt(clip.encryptedContent, oldKey) } catch (e: Exception) { continue }
                    clipboardRepo.updateClipContent(uid, clip.id, encryptText(text, newKey))
                }
            }
            _cryptoState.value = _cryptoState.value.copy(isLoading = false)
            _snackbarMessage.value = "Passphrase updated successfully!"
            // onSuccess runs only after the profile save, the key save and any re-encryption have
            // finished.
            onSuccess()
        }
    }

    fun clearCryptoError() {
        _cryptoState.value = _cryptoState.value.copy(errorMessage = null)
    }

    // --- Clips Feed Listener & Lifecycle ---

    private fun listenToClips(uid: String) {
        // The old collector is cancelled and the flag is reset before the new one starts, so the
        // first emission of the new feed is treated as the initial load.
        clipsListenerJob?.cancel()
        isInitialClipLoad = true
        
        clipsListenerJob = viewModelScope.launch {
            clipboardRepo.getClipsFlow(uid).collect(ListenToClipsCollector(this@MainViewModel))
        }
    }

    /**
     * Snapshots the key, the raw clips and the clock on the calling thread, then maps on Default,
     * one job at a time so the last snapshot is written last, and replaces the whole decrypted list
     * (ProcessDecryption.kt). Locked clips carry the mask in
     * decryptedContent, which the search in filteredClips also matches.
     */
    internal fun processDecryption() {
        val key = securePrefs.getSecretKey()
        val isUnlocked = key != null
        val raw = _rawClips.value
        val now = System.currentTimeMillis()

        viewModelScope.launch(decryptionDispatcher) {
            processDecryption(raw, now, isUnlocked, key)
        }
    }

    /**
     * Once a second, the ticker refreshes the countdown on the decrypted list and removes expired
     * unpinned clips.
     */
    private fun startCountdownTicker() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                val current = _decryptedClips.value
                // An empty list skips the work and the write for that tick.
                if (current.isNotEmpty()) {
                    val now = System.currentTimeMillis()
                    val updated = current.mapNotNull { clip ->
                        if (clip.pinned) {
                            // Pinned clips don't expire
                            clip
                        } else {
                            // A clip with 0 or fewer seconds left is dropped from the local list
                            // at once; it is not kept with a zero countdown.
                            val remaining = clip.calculateRemainingSeconds(now)
                            if (remaining <= 0L) {
                                // Delete on the client side so the expired clip disappears immediately
                                val uid = authRepo.currentUserId
                                // The remote delete is launched as its own coroutine, so the
                                // ticker does not wait for it. With no signed-in user the clip is
                                // only hidden locally.
                                if (!uid.isNullOrBlank()) {
                                    viewModelScope.launch {
                                        deleteClipFromRepo(uid, clip)
                                    }
                                }
                                null
                            } else {
                                // Clips still counting down get a copy carrying the fresh
                                // remainingSeconds, so the list holds new objects each tick.
                                clip.copy(remainingSeconds = remaining)
                            }
                        }
                    }
                    // A list that decryption wrote meanwhile is kept; the next tick maps it.
                    _decryptedClips.compareAndSet(current, updated)
                }
            }
        }
    }

    // --- Actions (Send / Pin / Delete) ---

    fun sendClip(text: String, onComplete: (Boolean) -> Unit = {}) {
        // Blank text returns without calling onComplete. The other early exits report false
        // through it.
        if (text.isBlank()) return
        val uid = authRepo.currentUserId
        if (uid == null) {
            _snackbarMessage.value = "Not signed in"
            onComplete(false)
            return
        }

        // The key is read before launching, so a lock that happens later does not stop a send
        // already in progress.
        val secretKey = securePrefs.getSecretKey()
        if (secretKey == null) {
            _snackbarMessage.value = "Please unlock E2EE to send clips"
            onComplete(false)
            return
        }

        viewModelScope.launch {
            try {
                // The device identity and worker URL are read inside the coroutine, at send time.
                val deviceId = securePrefs.getDeviceId()
                val deviceName = securePrefs.getDeviceName()
                val workerUrlStr = securePrefs.getWorkerUrl()

                // 1. Encrypt Client-Side off-main thread
                val encryptedPayload = withContext(Dispatchers.Default) {
                    encryptText(text, secretKey)
                }

                // 2. Write the encrypted clip to the repository
                val newClip = ClipItem(
                    encryptedContent = encryptedPayload,
                    senderDeviceId = deviceId,
                    senderDeviceName = deviceName,
                    createdAt = System.currentTimeMillis(),
                    pinned = false
                )
                
                // getOrThrow turns a failed write into an exception, which the catch below reports
                // as an error.
                val newClipId = clipboardRepo.addClip(uid, newClip).getOrThrow()

                // 3. Notify other devices via the worker push API
                val token = authRepo.getIdToken().getOrNull()
                // Without an ID token the push is skipped and the send is still reported as a
                // success. The result of sendClipPush is not checked here.
                if (!token.isNullOrBlank()) {
                    workerPushClient.sendClipPush(
                        workerUrl = workerUrlStr,
                        idToken = token,
                        clipId = newClipId,
                        encryptedContent = encryptedPayload,
                        deviceId = deviceId,
                        deviceName = deviceName
                    )
                }

                _snackbarMessage.value = "⚡ Clip sent successfully!"
                onComplete(true)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending clip", e)
                _snackbarMessage.value = "Error: ${e.localizedMessage}"
                onComplete(false)
            }
        }
    }

    fun togglePin(clip: ClipItem) {
        val uid = authRepo.currentUserId ?: return
        viewModelScope.launch {
            // The current pinned value is passed to the repository, and the message is chosen from
            // that pre-toggle state.
            clipboardRepo.togglePin(uid, clip.id, clip.pinned)
            _snackbarMessage.value = if (!clip.pinned) "📌 Pinned this clip" else "Unpinned (expires in 10m)"
        }
    }

    fun deleteClip(clip: ClipItem) {
        val uid = authRepo.currentUserId ?: return
        viewModelScope.launch {
            // Only the repository is asked to delete; this method does not edit the local lists.
            clipboardRepo.deleteClip(uid, clip.id)
            _snackbarMessage.value = "Clip deleted"
        }
    }

    fun cleanExpiredClips() {
        val uid = authRepo.currentUserId ?: return
        viewModelScope.launch {
            // Expired clips are cleaned through the repository, with no message to the user and no
            // local list change.
            clipboardRepo.cleanExpiredClips(uid)
        }
    }

    // --- Devices Management ---

    private fun listenToDevices(uid: String) {
        // This uses the same pattern as listenToClips: cancel any previous device collector, then
        // start one for this user.
        devicesListenerJob?.cancel()
        devicesListenerJob = viewModelScope.launch {
            clipboardRepo.getDevicesFlow(uid).collect(DevicesCollector(this@MainViewModel))
        }
    }

    private fun registerCurrentDevice(uid: String) {
        viewModelScope.launch {
            val deviceId = securePrefs.getDeviceId()
            val deviceName = securePrefs.getDeviceName()
            // A missing FCM token is sent as an empty string, not left out.
            val fcmToken = securePrefs.getFcmToken() ?: ""
            
            val info = DeviceInfo(
                deviceId = deviceId,
                deviceName = deviceName,
                fcmToken = fcmToken,
                lastActiveAt = System.currentTimeMillis()
            )
            clipboardRepo.updateDeviceInfo(uid, info)
        }
    }

    /**
     * Blank names and a missing user return silently.
     */
    fun updateDeviceName(newName: String) {
        if (newName.isBlank()) return
        val uid = authRepo.currentUserId ?: return
        
        // The trimmed name is saved locally and shown before the remote update, so it stays
        // changed even if that update fails.
        securePrefs.setDeviceName(newName.trim())
        currentDeviceName.value = newName.trim()
        
        viewModelScope.launch {
            val deviceId = securePrefs.getDeviceId()
            val fcmToken = securePrefs.getFcmToken() ?: ""
            val info = DeviceInfo(
                deviceId = deviceId,
                deviceName = newName.trim(),
                fcmToken = fcmToken,
                lastActiveAt = System.currentTimeMillis()
            )
            clipboardRepo.updateDeviceInfo(uid, info)
            _snackbarMessage.value = "Device name updated"
        }
    }

    fun deleteDevice(deviceId: String) {
        val uid = authRepo.currentUserId ?: return
        viewModelScope.launch {
            clipboardRepo.deleteDevice(uid, deviceId)
            _snackbarMessage.value = "Device removed"
        }
    }

    // --- Worker URL Settings ---

    fun updateWorkerUrl(url: String) {
        // The URL is trimmed but not validated, so a blank value is saved as it is.
        securePrefs.setWorkerUrl(url.trim())
        workerUrl.value = url.trim()
        _snackbarMessage.value = "Worker URL saved"
    }

    fun clearSnackbarMessage() {
        _snackbarMessage.value = null
    }

    /**
     * All three jobs are cancelled explicitly, along with the viewModelScope cancellation that
     * onCleared brings.
     */
    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
        clipsListenerJob?.cancel()
        devicesListenerJob?.cancel()
    }
}
