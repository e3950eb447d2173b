/*
 * Draws the login screen from the view model's uiState and sends user actions back to it. The
 * sign-in button gives the view model a callback that opens a URL in a Custom Tab, plus the
 * caller's onLoggedIn for success. The server field writes through onServerUrlChange.
 */
package com.example.evidencija_nastave.ui.login

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.evidencija_nastave.data.model.AuthSession

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoggedIn: (AuthSession) -> Unit
) {
    // Collecting here recomposes the screen on each new LoginUiState, so every widget below reads
    // the latest snapshot.
    val ui by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Evidencija nastave", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))

        // Either flag disables both the button and the server field, so the address can't be
        // edited while one is set.
        val anyLoading = ui.loading || ui.aaiLoading
        // The openUrl lambda captures the composition's context and opens each URL it receives in
        // a Custom Tab with its title shown. onLoggedIn passes through unchanged as onSuccess.
        OutlinedButton(
            onClick = {
                viewModel.startAaiLogin(
                    openUrl = { url ->
                        CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .build()
                            .launchUrl(context, Uri.parse(url))
                    },
                    onSuccess = onLoggedIn
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !anyLoading
        ) {
            // The spinner shows only for aaiLoading. With just loading set, the button is disabled
            // but keeps its label.
            if (ui.aaiLoading) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Prijava putem AAI@EduHR")
            }
        }

        // Null, empty and whitespace-only errors all hide both the message and its spacer.
        if (!ui.error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(ui.error ?: "", color = MaterialTheme.colorScheme.error)
        }

        // The weighted spacer takes the leftover height, pushing the server field to the bottom
        // despite Arrangement.Top.
        Spacer(Modifier.weight(1f))

        OutlinedTextField(
            value = ui.serverUrl,
            onValueChange = viewModel::onServerUrlChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !anyLoading,
            label = { Text("Adresa poslužitelja") },
            placeholder = { Text("https://records.example/") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            singleLine = true
        )
    }
}
