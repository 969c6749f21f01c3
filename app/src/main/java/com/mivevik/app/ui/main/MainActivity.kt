/*
 * Hosts the main screen. The activity asks for the notification permission, sets the Compose
 * content and starts the update check. MainScreen reads auth, crypto and snackbar state from
 * MainViewModel and chooses between the sign-in form and the clip screen depending on whether a
 * Firebase user is present; the settings sheet is layered on top only while signed in. The clip
 * screen stacks the vault banner, a send row and a lazy list whose header holds search and
 * filters, followed by either an empty placeholder or one row per filtered clip. Every user action
 * is passed on to the view model, which owns the state these composables render.
 */
package com.mivevik.app.ui.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.GoogleAuthProvider
import com.mivevik.app.R
import com.mivevik.app.data.model.ClipItem
import com.mivevik.app.service.UpdateManager
import com.mivevik.app.ui.theme.MiveVikTheme
import com.mivevik.app.ui.theme.brandPrimary
import com.mivevik.app.ui.theme.statusDanger
import com.mivevik.stubs.GoogleAccountStandIn

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the view model to this activity's lifecycle, so it outlives configuration
     * changes such as rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clip notifications need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request code is 0, and the screen is built whether or not the user grants the
            // permission.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { MiveVikTheme { MainScreen(viewModel, this) } }
        // This runs after setContent and uses the activity as its context.
        UpdateManager.checkStartupSecurityAndUpdates(this)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(viewModel: MainViewModel, activity: Activity) {
    val authState by viewModel.authState.collectAsState()
    // This is kept as a State object rather than a delegated value: the badge helper receives the
    // State itself, while the content branch reads its value.
    val cryptoState = viewModel.cryptoState.collectAsState()
    val snackbarMessage by viewModel.snackbarMessage.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    var showSheet by remember { mutableStateOf(false) }
    // The effect is keyed on the message. showSnackbar suspends until the snackbar goes away, and
    // clearing afterwards lets the same text show again later; a new message while one is showing
    // cancels and restarts the effect.
    LaunchedEffect(snackbarMessage) {
        snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbarMessage()
        }
    }
    // A non-null Firebase user decides the top bar, the content, and whether the sheet may open.
    val signedIn = authState.firebaseUser != null
    Scaffold(
        topBar = {
            if (signedIn) TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.app_name))
                        Box(Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp))) {
                            MainScreenEncryptionBadgeText(cryptoState)()
                        }
                        Box(Modifier.background(brandPrimary, RoundedCornerShape(4.dp))) { MainScreenVersionText(activity)() }
                    }
                },
                actions = { IconButton({ showSheet = true }) { Icon(Icons.Filled.Settings, "Settings") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            if (signedIn) ClipboardContent(viewModel, cryptoState.value, activity) else SignInContent(viewModel, authState, activity)
        }
    }
    // The sheet is also gated on signedIn, so it disappears once the user signs out even if
    // showSheet is still true.
    if (showSheet && signedIn) SettingsSheet(viewModel, activity) { showSheet = false }
}

@Composable
private fun SignInContent(viewModel: MainViewModel, authState: AuthUiState, context: Context) {
    // rememberSaveable keeps the typed email and password across configuration changes.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // Every edit clears the shown auth error, so an old message does not stay next to new
        // input.
        OutlinedTextField(
            email, { email = it; viewModel.clearAuthError() }, Modifier.fillMaxWidth(),
            label = { Text("Email") }, singleLine = true
        )
        OutlinedTextField(
            password, { password = it; viewModel.clearAuthError() }, Modifier.fillMaxWidth(),
            label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        authState.errorMessage?.let { Text(it, color = statusDanger) }
        // All three buttons are disabled while an auth request is in progress, which prevents
        // duplicate submissions.
        val enabled = !authState.isLoading
        Button({ viewModel.signInWithEmail(email, password) }, Modifier.fillMaxWidth(), enabled) { Text("Sign in") }
        OutlinedButton({ viewModel.signUpWithEmail(email, password) }, Modifier.fillMaxWidth(), enabled) { Text("Sign up") }
        OutlinedButton({
            // A Web Client ID saved in the settings sheet takes precedence over the
            // default_web_client_id resource.
            val webClientId = viewModel.securePrefs.getWebClientId() ?: context.getString(R.string.default_web_client_id)
            val idToken = GoogleAccountStandIn.requestIdToken(webClientId)
            // The returned ID token becomes a Google credential with a null access token, which
            // then signs in through the view model.
            viewModel.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
        }, Modifier.fillMaxWidth(), enabled) { Text("Continue with Google") }
    }
}

@Composable
private fun ClipboardContent(viewModel: MainViewModel, cryptoState: CryptoUiState, context: Context) {
    val clips = viewModel.filteredClips.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val filterMode = viewModel.filterMode.collectAsState()
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        CryptoStatusBanner(viewModel, cryptoState)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Clip to send") })
            // The send callback clears the field only when the view model reports the clip as
            // sent, so a failed send keeps the text for another try.
            Button({ viewModel.sendClip(text) { sent -> if (sent) text = "" } }, Modifier.padding(start = 8.dp)) { Text("Send") }
        }
        val items = clips.value
        LazyColumn(Modifier.fillMaxSize()) {
            // The search header is the first list item, so it scrolls away together with the
            // clips.
            item(content = SearchAndFilterItem(searchQuery, viewModel, filterMode, clips).content)
            if (items.isEmpty()) {
                item(content = EmptyHistoryItem(searchQuery).content)
            } else {
                // Keys come from clip ids, so rows keep their state when clips move, as they do on
                // pinning; LazyColumn throws on duplicate keys, so ids must be unique within the
                // list. The cast is unchecked because ItemKeyLookup is passed where a key function
                // over indexes is expected.
                @Suppress("UNCHECKED_CAST")
                items(
                    items.size,
                    key = ItemKeyLookup({ (it as ClipItem).id }, items) as (Int) -> Any,
                    contentType = ItemContentTypeLookup({ DefaultItemContentType(it!!) }, items),
                    itemContent = ClipItemRow(items, context, viewModel).content
                )
            }
        }
    }
}

@Composable
private fun CryptoStatusBanner(viewModel: MainViewModel, cryptoState: CryptoUiState) {
    // The passphrase is held with plain remember, so a half-typed passphrase is lost on a
    // configuration change.
    var passphrase by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            if (cryptoState.isUnlocked) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Vault unlocked: clips are end-to-end encrypted", Modifier.weight(1f))
                    TextButton({ viewModel.lock() }) { Text("Lock") }
                }
            } else {
                // hasPassphrase separates unlocking an existing vault from setting one up for the
                // first time; the same field and button serve both cases.
                Text(
                    if (cryptoState.hasPassphrase) "Vault locked: enter your passphrase"
                    else "Choose a vault passphrase to activate end-to-end encryption"
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        passphrase, { passphrase = it; viewModel.clearCryptoError() }, Modifier.weight(1f),
                        label = { Text("Passphrase") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
                    )
                    // The same call serves both setup and unlock; CryptoStatusBannerButtonLabel
                    // builds the button label from the state.
                    Button({ viewModel.unlockWithPassphrase(passphrase) }, Modifier.padding(start = 8.dp)) {
                        CryptoStatusBannerButtonLabel(cryptoState)(this)
                    }
                }
            }
            // The error text animates in and out as cryptoState.errorMessage becomes non-null or
            // null.
            AnimatedVisibility(cryptoState.errorMessage != null) { CryptoStatusBannerErrorText(cryptoState)(this) }
        }
    }
}
