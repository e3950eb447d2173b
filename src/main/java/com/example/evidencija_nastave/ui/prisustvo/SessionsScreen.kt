/*
 * Shows a list of teaching sessions from a view model's state flow and a modal form for creating a
 * new session. SessionsScreen collects uiState and shows one of four things: a spinner, an error,
 * an empty-list message or a lazily built list of cards. Tapping a card passes that card's
 * session_id to onOpenSession. The create dialog is composed while state.showCreate is true;
 * CreateTerminDialog reads the same state and sends each edit back to the view model, either as a
 * form copy or through a dedicated call. While state.creating is true, every input and button in
 * the dialog is disabled and outside dismissal is ignored, so the dialog offers no second submit
 * while one is in progress.
 */
package com.example.evidencija_nastave.ui.prisustvo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import com.example.evidencija_nastave.data.model.IdNameDto
import com.example.evidencija_nastave.data.model.OblikOptionDto
import com.example.evidencija_nastave.data.model.TerminDto
import com.example.evidencija_nastave.ui.common.SimpleDropdown

@Composable
fun SessionsScreen(
    viewModel: SessionsViewModel,
    onOpenSession: (Int) -> Unit,
    onBack: () -> Unit
) {
    // collectAsState turns the flow into Compose state, so each emitted UiState recomposes this
    // screen, and the `by` delegate gives the latest snapshot on every recomposition.
    val state by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Prisutnost — termini", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(12.dp))

        // Both buttons use weight(1f), so they split the row width evenly after the 8 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = viewModel::openCreate,
                modifier = Modifier.weight(1f)
            ) { Text("Novi termin") }
            OutlinedButton(
                onClick = viewModel::refresh,
                modifier = Modifier.weight(1f)
            ) { Text("Osvježi") }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Loading takes precedence: while it is true, neither the error text nor the list is
        // shown, even if sessions already holds items.
        if (state.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            // This weighted spacer takes the leftover height so the back button stays at the
            // bottom; the LazyColumn's and the empty branch's weight(1f) do the same in the other
            // branches.
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // The error is drawn above the list or empty message rather than replacing it, so
            // sessions already held in state stay visible next to an error. The !! reads the same
            // snapshot that was checked just above.
            if (state.error != null) {
                Text(text = state.error!!, color = MaterialTheme.colorScheme.error)
                Spacer(modifier = Modifier.height(8.dp))
            }

            if (state.sessions.isEmpty()) {
                Text(
                    text = "Nema termina za trenutni opseg (šk. godina / predmeti).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.weight(1f))
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    contentPadding = PaddingValues(bottom = 8.dp)
                ) {
                    // Keying by session_id keeps each item's identity across refreshes and
                    // reorderings. LazyColumn requires unique keys, so two sessions with the same
                    // session_id in one list would throw.
                    items(state.sessions, key = { t -> t.session_id }) { t ->
                        TerminCard(t) { onOpenSession(t.session_id) }
                    }
                }
            }
        }

        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Nazad")
        }
    }

    // The dialog is composed outside the Column so it overlays the whole screen. It is composed
    // only while showCreate is true, so closing it depends on the view model clearing that flag.
    if (state.showCreate) {
        CreateTerminDialog(viewModel = viewModel)
    }
}

/**
 * Draws one session as a full-width clickable card. The card shows the one-line text from
 * listSummary and, only when is_current is true, an extra "U tijeku" label in the primary colour.
 */
@Composable
private fun TerminCard(termin: TerminDto, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = termin.listSummary(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface
            )
            if (termin.is_current) {
                Text(
                    text = "U tijeku",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * The dialog collects uiState itself instead of taking state as a parameter, so it recomposes on
 * every form edit; f is the form snapshot for this recomposition.
 */
@Composable
private fun CreateTerminDialog(viewModel: SessionsViewModel) {
    val state by viewModel.uiState.collectAsState()
    val f = state.form
    val screenH = LocalConfiguration.current.screenHeightDp
    // The scrollable body is capped at 65% of screen height, so on an 800 dp tall screen the limit
    // is 520 dp. Longer forms scroll inside the dialog instead of pushing the action buttons off
    // screen.
    val dialogMaxH = (screenH * 0.65f).dp
    // A back press or outside tap is ignored while creating is true, so the dialog cannot be
    // closed in the middle of a submission.
    AlertDialog(
        onDismissRequest = {
            if (!state.creating) viewModel.closeCreate()
        },
        title = { Text("Novi termin") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = dialogMaxH)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This spinner does not disable the dropdowns below it; they show whatever option
                // lists the state currently holds.
                if (state.loadingOptions) {
                    CircularProgressIndicator()
                }
                // Subject changes go through selectPredmet, while the other fields copy the form
                // directly with updateForm.
                SimpleDropdown(
                    "Predmet",
                    f.predmet?.displayName() ?: "",
                    state.predmeti.map { it.displayName() to it },
                    !state.creating,
                    viewModel::selectPredmet
                )
                // Each dropdown shows the selected item's displayName, or empty text when nothing
                // is chosen. Each option is paired as label to object, so a selection hands the
                // whole item back to the form.
                SimpleDropdown(
                    "Prostorija",
                    f.prostorija?.displayName() ?: "",
                    state.prostorije.map { it.displayName() to it },
                    !state.creating
                ) { p -> viewModel.updateForm { it.copy(prostorija = p) } }
                // This dropdown is also disabled while its options list is empty, so it cannot be
                // opened with nothing to choose.
                SimpleDropdown(
                    "Oblik nastave",
                    f.oblik?.displayName() ?: "",
                    state.oblici.map { it.displayName() to it },
                    !state.creating && state.oblici.isNotEmpty()
                ) { o -> viewModel.updateForm { it.copy(oblik = o) } }

                // Date, time and duration are kept as raw strings in the form; nothing here parses
                // or checks them, and the labels only hint at the expected format.
                OutlinedTextField(
                    value = f.datum,
                    onValueChange = { v -> viewModel.updateForm { it.copy(datum = v) } },
                    label = { Text("Datum (YYYY-MM-DD)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.creating,
                    singleLine = true
                )
                OutlinedTextField(
                    value = f.vrijeme,
                    onValueChange = { v -> viewModel.updateForm { it.copy(vrijeme = v) } },
                    label = { Text("Vrijeme početka (npr. 08:00 ili 08:15)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.creating,
                    singleLine = true
                )
                OutlinedTextField(
                    value = f.trajanje,
                    onValueChange = { v -> viewModel.updateForm { it.copy(trajanje = v) } },
                    label = { Text("Trajanje (sati)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.creating,
                    singleLine = true
                )

                // The chip block appears only when the form has group codes. chunked(3) lays the
                // chips out three per row, so seven codes give rows of 3, 3 and 1.
                if (f.groupCodes.isNotEmpty()) {
                    Text("Grupe", style = MaterialTheme.typography.labelLarge)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        f.groupCodes.chunked(3).forEach { chunk ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A chip's selected state is read from selectedGroups on each
                                // recomposition. Tapping it only calls toggleGroup, so the chip
                                // changes once the view model emits a new form.
                                chunk.forEach { code ->
                                    FilterChip(
                                        selected = f.selectedGroups.contains(code),
                                        onClick = { viewModel.toggleGroup(code) },
                                        label = { Text(code) },
                                        enabled = !state.creating
                                    )
                                }
                            }
                        }
                    }
                }
                // The chips write their sorted codes into this text, which can also be typed by
                // hand.
                OutlinedTextField(
                    value = f.grupe,
                    onValueChange = { v -> viewModel.updateForm { it.copy(grupe = v) } },
                    label = { Text("Grupe ručno (npr. G1,G2,+P1,+P2)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.creating,
                    singleLine = true
                )
                // Napomena is the only multi-line field, so it can grow taller inside the
                // scrolling column.
                OutlinedTextField(
                    value = f.napomena,
                    onValueChange = { v -> viewModel.updateForm { it.copy(napomena = v) } },
                    label = { Text("Napomena (opcionalno)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.creating,
                    singleLine = false
                )

                // createError is shown inside the dialog, separately from the screen-level error,
                // so a creation failure appears next to the form rather than on the list behind
                // it.
                if (state.createError != null) {
                    Text(
                        text = state.createError!!,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The overlap message stays until the state clears it. Its button sends the same
                // form again through confirmOverlap, which calls submitCreate acknowledging the overlap.
                if (state.overlapConfirm != null) {
                    Text(
                        text = state.overlapConfirm!!,
                        color = MaterialTheme.colorScheme.error
                    )
                    // This button is disabled while creating is true, like the other controls, so
                    // the overlap acknowledgement cannot be sent again while a submission is
                    // running.
                    TextButton(
                        onClick = viewModel::confirmOverlap,
                        enabled = !state.creating
                    ) { Text("Nastavi unatoč kolizijama") }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { viewModel.submitCreate() },
                enabled = !state.creating
            ) {
                // While creating, the Save label is replaced by a spinner 18 dp high with a 2 dp
                // stroke, small enough to fit inside the button.
                if (state.creating) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Spremi")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = viewModel::closeCreate,
                enabled = !state.creating
            ) { Text("Odustani") }
        }
    )
}
