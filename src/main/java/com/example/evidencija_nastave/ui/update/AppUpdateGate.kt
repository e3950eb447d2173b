/*
 * Shows the app-update flow as a small state machine of dialogs: on first composition it fetches
 * the latest release, and if the helper returns an offer it shows an Offer dialog. Confirming
 * either starts `startDownload`, which moves the state through Downloading to Idle, back to Offer,
 * or to Error, or first sends the user to the unknown-sources settings screen. When that screen
 * returns a result, the launcher callback resumes the download. `state`, `pendingInstall` and
 * `downloadProgress` are shared between the dialogs, the launcher callback and the download
 * coroutine through setter lambdas.
 */
package com.example.evidencija_nastave.ui.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.evidencija_nastave.data.repo.AppUpdateRepository
import com.example.evidencija_nastave.update.AppUpdateHelper
import com.example.evidencija_nastave.update.AppUpdateOffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AppUpdateGate(repository: AppUpdateRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Selects which dialog is rendered; Idle renders nothing.
    var state by remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    // Set when the settings screen is opened from the confirm button; the launcher callback
    // resumes the download only while this is true and clears it on every return.
    var pendingInstall by remember { mutableStateOf(false) }
    // The progress bar reads this value, not the progress carried inside the Downloading state.
    var downloadProgress by remember { mutableFloatStateOf(0f) }

    // Resumes the pending download once the user returns from the unknown-sources settings screen.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // Both conditions are required: the permission must now be granted and the settings screen
        // must have been opened from this flow.
        if (AppUpdateHelper.canInstallPackages(context) && pendingInstall) {
            pendingInstall = false
            // The offer is read from either the Offer or the Error state; if the state is anything
            // else by now, no download starts.
            val offer = (state as? UpdateUiState.Offer)?.offer
                ?: (state as? UpdateUiState.Error)?.offer
            if (offer != null) {
                startDownload(
                    context = context,
                    scope = scope,
                    offer = offer,
                    setState = { state = it },
                    setProgress = { downloadProgress = it }
                )
            }
        } else {
            // Cleared even when the permission was refused, so a later unrelated return from
            // another activity result cannot start a download.
            pendingInstall = false
        }
    }

    // Keyed on the repository, so a new repository instance fetches again; a failed fetch or a
    // null offer leaves the state unchanged.
    LaunchedEffect(repository) {
        repository.fetchLatest().onSuccess { response ->
            val offer = AppUpdateHelper.offerIfNeeded(context, response)
            if (offer != null) {
                state = UpdateUiState.Offer(offer)
            }
        }
    }

    when (val current = state) {
        UpdateUiState.Idle -> Unit
        is UpdateUiState.Offer -> {
            AlertDialog(
                onDismissRequest = {
                    if (!current.offer.forceUpdate) {
                        state = UpdateUiState.Idle
                    }
                },
                title = { Text("Nova verzija aplikacije") },
                text = {
                    Column {
                        Text("Verzija ${current.offer.versionName} je dostupna.")
                        if (current.offer.releaseNotes.isNotBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(current.offer.releaseNotes)
                        }
                        if (current.offer.forceUpdate) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("Ova nadogradnja je obavezna za nastavak rada.")
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (!AppUpdateHelper.canInstallPackages(context)) {
                                // Marked before launching so the callback knows the return belongs
                                // to this flow.
                                pendingInstall = true
                                // Only an Activity context goes through the launcher, where the
                                // return is observed; otherwise the helper opens settings and the
                                // download is not resumed automatically, so the user must tap
                                // again.
                                val activity = context as? Activity
                                if (activity != null) {
                                    val uri = Uri.parse("package:${activity.packageName}")
                                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                                    installPermissionLauncher.launch(intent)
                                } else {
                                    AppUpdateHelper.openUnknownSourcesSettings(context)
                                }
                            } else {
                                startDownload(
                                    context = context,
                                    scope = scope,
                                    offer = current.offer,
                                    setState = { state = it },
                                    setProgress = { downloadProgress = it }
                                )
                            }
                        }
                    ) {
                        Text("Ažuriraj")
                    }
                },
                dismissButton = if (current.offer.forceUpdate) null else {
                    {
                        TextButton(onClick = { state = UpdateUiState.Idle }) {
                            Text("Kasnije")
                        }
                    }
                }
            )
        }

        is UpdateUiState.Downloading -> {
            AlertDialog(
                onDismissRequest = {},
                title = { Text("Preuzimanje nadogradnje") },
                text = {
                    Column {
                        Text("Preuzima se verzija ${current.offer.versionName}.")
                        Spacer(modifier = Modifier.height(12.dp))
                        LinearProgressIndicator(
                            progress = { downloadProgress.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                confirmButton = {}
            )
        }

        is UpdateUiState.Error -> {
            AlertDialog(
                onDismissRequest = {
                    if (current.offer?.forceUpdate != true) {
                        state = UpdateUiState.Idle
                    }
                },
                title = { Text("Nadogradnja nije uspjela") },
                text = { Text(current.message) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val offer = current.offer
                            if (offer != null) {
                                // Returning to the Offer dialog lets the user retry the same
                                // version.
                                state = UpdateUiState.Offer(offer)
                            } else {
                                state = UpdateUiState.Idle
                            }
                        }
                    ) {
                        Text("U redu")
                    }
                }
            )
        }
    }
}

/**
 * Resets progress, shows the Downloading dialog, then downloads and installs on `scope`, reporting
 * each step back through the setters.
 */
private fun startDownload(
    context: Context,
    scope: CoroutineScope,
    offer: AppUpdateOffer,
    setState: (UpdateUiState) -> Unit,
    setProgress: (Float) -> Unit
) {
    // Resets progress so a retry does not start the bar at the previous attempt's value.
    setProgress(0f)
    setState(UpdateUiState.Downloading(offer, 0f))

    // `scope` comes from `rememberCoroutineScope`, so the download is cancelled if the gate leaves
    // composition.
    scope.launch {
        try {
            val apkFile = AppUpdateHelper.downloadApk(
                context = context,
                url = offer.downloadUrl,
                onProgress = { progress ->
                    setProgress(progress)
                    setState(UpdateUiState.Downloading(offer, progress))
                }
            )
            // Only reached when the download finished without throwing; any exception from either
            // step lands in the catch below.
            AppUpdateHelper.installApk(context, apkFile)
            setState(
                if (offer.forceUpdate) {
                    UpdateUiState.Offer(offer)
                } else {
                    UpdateUiState.Idle
                }
            )
        } catch (e: Exception) {
            setState(
                UpdateUiState.Error(
                    message = e.message ?: "Preuzimanje ili instalacija nije uspjela.",
                    offer = offer
                )
            )
        }
    }
}
