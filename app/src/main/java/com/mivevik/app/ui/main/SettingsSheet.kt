/*
 * Shows the settings bottom sheet and the change-passphrase dialog that opens from it. The sheet
 * copies the current device name, Worker URL and Web Client ID into local edit state once, and
 * each Save button pushes only its own field. The device rows, cleanup, update check and sign-out
 * buttons call straight into the view model or UpdateManager. The dialog collects three
 * passphrases, shows a local error ahead of the view model's crypto error, and passes its states
 * to a separate confirm-button helper.
 */
package com.mivevik.app.ui.main

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivevik.app.service.UpdateManager
import com.mivevik.app.ui.theme.statusDanger
import kotlinx.coroutines.launch

/** Settings and devices: device name, device list, Worker URL, Web Client ID, passphrase, updates, sign out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(viewModel: MainViewModel, activity: Activity, onClosed: () -> Unit) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    val devices by viewModel.devices.collectAsState()
    // The field is filled once from the view model, so later changes in that flow do not overwrite
    // what the user is typing.
    var deviceName by remember { mutableStateOf(viewModel.currentDeviceName.value) }
    var workerUrl by remember { mutableStateOf(viewModel.workerUrl.value) }
    // A missing stored ID shows as an empty field.
    var webClientId by remember { mutableStateOf(viewModel.securePrefs.getWebClientId().orEmpty()) }
    var showDialog by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onClosed, sheetState = sheetState) {
        Column(
            Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SettingField("Device name", deviceName, { deviceName = it }) { viewModel.updateDeviceName(deviceName) }
            Text("Devices", style = MaterialTheme.typography.titleMedium)
            devices.forEach { device ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The current device is labelled as this device and gets no Remove button, so
                    // it cannot be removed from this list.
                    val isThisDevice = device.deviceId == viewModel.currentDeviceId
                    Text(if (isThisDevice) "${device.deviceName} (this device)" else device.deviceName, Modifier.weight(1f))
                    if (!isThisDevice) TextButton({ viewModel.deleteDevice(device.deviceId) }) { Text("Remove") }
                }
            }
            SettingField("Worker URL", workerUrl, { workerUrl = it }) { viewModel.updateWorkerUrl(workerUrl) }
            // The ID is saved straight to securePrefs, where the Google sign-in button reads it
            // the next time it is pressed.
            SettingField("Web Client ID", webClientId, { webClientId = it }) { viewModel.securePrefs.setWebClientId(webClientId) }
            OutlinedButton({ showDialog = true }) { Text("Change passphrase") }
            OutlinedButton({ viewModel.cleanExpiredClips() }) { Text("Clean expired clips") }
            OutlinedButton({ UpdateManager.checkForUpdate(activity, isManualCheck = true) }) { Text("Check for updates") }
            // The sheet animates closed first. invokeOnCompletion runs whether that finished or
            // was cancelled, and then calls onClosed and signs out, in that order.
            Button(
                { scope.launch { hideSheet(sheetState) }.invokeOnCompletion { onClosed(); viewModel.signOut() } },
                colors = ButtonDefaults.buttonColors(containerColor = statusDanger)
            ) { Text("Sign out") }
        }
    }
    if (showDialog) ChangePassphraseDialog(viewModel) { showDialog = false }
}

@Composable
private fun SettingField(label: String, value: String, onValueChange: (String) -> Unit, onSave: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onValueChange, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        TextButton(onSave) { Text("Save") }
    }
}

@Composable
private fun ChangePassphraseDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    // These are plain MutableState objects rather than delegates, so the list below can pass each
    // one to a shared field builder.
    val oldPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val confirmPass = remember { mutableStateOf("") }
    val localError = remember { mutableStateOf("") }
    val cryptoState by viewModel.cryptoState.collectAsState()
    // The confirm button's logic lives in ChangePassphraseDialogButtonContent, which receives all
    // four states and the dismiss callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Change passphrase") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field writes its own state and clears both the local error and the view
                // model's crypto error on every edit.
                listOf("Current passphrase" to oldPass, "New passphrase" to newPass, "Confirm new passphrase" to confirmPass).forEach { (label, state) ->
                    OutlinedTextField(
                        state.value, { state.value = it; localError.value = ""; viewModel.clearCryptoError() },
                        label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation()
                    )
                }
                // The local error takes precedence; when it is empty the view model's crypto error
                // shows, and nothing shows when that is null too.
                localError.value.ifEmpty { cryptoState.errorMessage }?.let { Text(it, color = statusDanger) }
            }
        },
        confirmButton = { ChangePassphraseDialogButtonContent(viewModel, newPass, confirmPass, localError, oldPass, onDismiss)() },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } }
    )
}
