/*
 * Shows an NFC debug screen that, while visible, receives scan results and passes each one to the
 * view model. It collects the view model's state and renders it as monospaced text. That text
 * joins the last scan's asText output with one lookup section, chosen by priority. The status line
 * depends only on the nfcAvailable and nfcEnabled flags. Two buttons either clear the view model
 * state or call onBack.
 */
package com.example.evidencija_nastave.ui.nfc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState

import com.example.evidencija_nastave.nfc.NfcScanResult

@Composable
fun NfcDebugScreen(
    viewModel: NfcDebugViewModel,
    nfcAvailable: Boolean,
    nfcEnabled: Boolean,
    onRegisterScanHandler: (((NfcScanResult) -> Unit)?) -> Unit,
    onBack: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()

    // Dok je ekran prikazan, očitanja idu u VM; pri izlasku se handler odjavljuje.
    DisposableEffect(viewModel) {
        // The effect is keyed on viewModel, so the handler is registered again only when a
        // different view model instance is passed in.
        onRegisterScanHandler { scan -> viewModel.onScan(scan) }
        onDispose { onRegisterScanHandler(null) }
    }

    // The dump is rebuilt on every recomposition. The blank-line separator is added only if the
    // scan text already wrote something, so a lookup section shown without a scan starts at the
    // top.
    val dumpText = buildString {
        state.lastScan?.let { append(it.asText()) }
        when {
            state.lookingUp -> {
                if (isNotEmpty()) append("\n\n")
                append("Tražim osobu u bazi…")
            }
            state.lookupError != null -> {
                if (isNotEmpty()) append("\n\n")
                append("--- Lookup greška ---\n")
                append(state.lookupError)
            }
            state.person != null -> {
                if (isNotEmpty()) append("\n\n")
                // The !! relies on the branch condition above.
                append(state.person!!.debugLines().joinToString("\n"))
            }
            state.lookupMessage != null && state.lastScan != null -> {
                if (isNotEmpty()) append("\n\n")
                append("--- Osoba iz baze ---\n")
                append(state.lookupMessage)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("NFC očitavanje", style = MaterialTheme.typography.headlineMedium)

        val status = when {
            !nfcAvailable -> "Ovaj uređaj nema NFC hardver."
            !nfcEnabled -> "NFC je isključen — uključite ga u postavkama."
            else ->
                "Prislonite studentsku karticu na mobitel. " +
                    "Na kraju se prikazuju podaci iz baze ako UID postoji."
        }
        Text(
            status,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The placeholder appears only when there is neither a scan nor a running lookup. The
        // weighted Spacer then fills the height, keeping the buttons at the bottom.
        if (state.lastScan == null && !state.lookingUp) {
            Text(
                "Još nema očitanja.",
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.weight(1f))
        } else {
            if (state.lookingUp) {
                CircularProgressIndicator()
            }
            // Weight 1f makes the dump fill the remaining height and scroll on its own, so long
            // output does not push the buttons off screen.
            Text(
                dumpText,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace
                )
            )
        }

        Spacer(Modifier.height(4.dp))

        // Enabled only by a scan or a found person; an error or message alone leaves it disabled.
        OutlinedButton(
            onClick = viewModel::clear,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.lastScan != null || state.person != null
        ) { Text("Očisti") }

        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Nazad") }
    }
}
