/*
 * Shows the attendance list for one session and the dialogs for adding people and linking an
 * unknown X-ica card. The screen keeps no state of its own apart from dialog scroll position. Each
 * composable collects the same `uiState` flow from `SessionDetailViewModel` and sends every click,
 * text change and selection back to that view model. The main column shows the session header, an
 * NFC hint, add and refresh buttons, an optional bulk-selection bar, the attendee list and a back
 * button. The `showAdd` and `showLinkXica` flags in the state decide whether each dialog is drawn
 * on top. Flags such as `deleting`, `savingAdd` and `savingLink` disable controls while an
 * operation is running.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.evidencija_nastave.ui.common.SimpleDropdown
import kotlinx.coroutines.delay

/**
 * Both NFC flags default to false, so a caller that leaves them out always gets the "NFC not
 * available" hint and never the scanning prompt.
 */
@Composable
fun SessionDetailScreen(
    viewModel: SessionDetailViewModel,
    onBack: () -> Unit,
    nfcAvailable: Boolean = false,
    nfcEnabled: Boolean = false,
) {
    // Every new state emitted by the view model recomposes the whole screen. Dialogs read the same
    // flow, so a single state object drives everything shown.
    val state by viewModel.uiState.collectAsState()

    // Status message disappears on its own after a short pause
    LaunchedEffect(state.statusMessage) {
        if (state.statusMessage != null) {
            // The effect is keyed on the message text. A different message arriving within 3.5 s
            // cancels this wait and starts a fresh 3500 ms one. Setting the same string again does
            // not restart the effect. A null message starts no timer.
            delay(3500)
            viewModel.clearStatusMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Text("Prisutni", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        // Until `termin` is available, the header falls back to the session id. For example, id 42
        // gives "Termin #42".
        Text(
            text = state.termin?.title() ?: "Termin #${state.sessionId}",
            style = MaterialTheme.typography.titleMedium,
        )
        // The subtitle line is left out entirely when it is null or only whitespace, so no empty
        // text takes up space.
        state.termin?.subtitle()?.takeIf { it.isNotBlank() }?.let { sub ->
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = when {
                !nfcAvailable -> "NFC nije dostupan na uređaju."
                !nfcEnabled -> "Uključite NFC pa prislonite X-icu."
                state.scanningXica -> "Očitavam X-icu…"
                else -> "Prislonite X-icu na telefon za upis prisutnosti."
            },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        state.statusMessage?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = MaterialTheme.colorScheme.tertiary)
        }

        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The add button always passes `GRUPE` as the starting mode. The user can switch mode
            // later with the chips in the dialog.
            Button(
                onClick = { viewModel.openAdd(AddMode.GRUPE) },
                modifier = Modifier.weight(1f),
            ) { Text("+ Dodaj") }
            OutlinedButton(
                onClick = viewModel::refresh,
                modifier = Modifier.weight(1f),
            ) { Text("Osvježi") }
        }

        Spacer(Modifier.height(8.dp))

        // Bulk selection bar
        if (state.selectedIds.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is the size of `selectedIds`, the same set the row checkboxes test
                // against.
                Text("Odabrano: ${state.selectedIds.size}")
                Spacer(Modifier.weight(1f))
                // Both bulk actions are disabled while `deleting` is true, so a second delete
                // cannot start before the first finishes. The delete label switches to an ellipsis
                // during that time.
                TextButton(onClick = viewModel::clearSelection, enabled = !state.deleting) {
                    Text("Poništi")
                }
                Button(onClick = viewModel::deleteSelected, enabled = !state.deleting) {
                    Text(if (state.deleting) "…" else "Obriši")
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        when {
            // While loading, only the spinner is shown. The error, empty text and list are
            // skipped, and the weighted spacer fills the height so the back button stays at the
            // bottom.
            state.loading -> {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                Spacer(Modifier.weight(1f))
            }
            else -> {
                // An error is drawn above the list or the empty text, so a stale error and
                // existing rows can be visible together.
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                }
                if (state.rows.isEmpty()) {
                    Text(
                        "Nema prisutnih. Dodajte putem grupa, pojedinačno ili X-icom.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The weighted spacer takes the free height so the back button keeps its
                    // bottom position when there are no rows.
                    Spacer(Modifier.weight(1f))
                } else {
                    // `weight(1f)` gives the list all remaining height and makes it scroll inside
                    // it. Without it, a long list could push the back button off screen.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Rows are keyed by `rowId()`. Keys must be unique within the list because
                        // `LazyColumn` rejects duplicate keys. The same id is what the selection
                        // set stores.
                        items(state.rows, key = { it.rowId() }) { row ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { viewModel.toggleRow(row.rowId()) }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Checkbox(
                                        checked = row.rowId() in state.selectedIds,
                                        onCheckedChange = { viewModel.toggleRow(row.rowId()) },
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(row.displayName(), fontWeight = FontWeight.SemiBold)
                                        row.displaySubtitle()?.let {
                                            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                        }
                                        // This label is the same for every row and does not depend
                                        // on any row field.
                                        Text(
                                            "Jeste u bazi",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                    // Single-row delete passes the whole row object rather than
                                    // its id. It works separately from the bulk selection and the
                                    // `deleting` flag.
                                    IconButton(onClick = { viewModel.deleteRow(row) }) {
                                        Icon(Icons.Outlined.Delete, contentDescription = "Ukloni")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The back button is always shown and only calls `onBack`. It does not touch view-model
        // state.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Natrag")
        }
    }

    // The dialogs are drawn after the main column, outside its layout, so they overlay the screen
    // whenever their flags are set.
    if (state.showAdd) {
        AddPeopleDialog(viewModel)
    }
    if (state.showLinkXica) {
        LinkXicaDialog(viewModel)
    }
}

/**
 * Dismissing by tapping outside is ignored while `savingAdd` is true, so the dialog cannot close
 * in the middle of a save. The cancel button is disabled under the same condition.
 */
@Composable
private fun AddPeopleDialog(viewModel: SessionDetailViewModel) {
    val state by viewModel.uiState.collectAsState()
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // The content height is capped at 65% of the screen height in dp, and anything taller scrolls.
    // For example, an 800 dp screen gives 800 × 0.65 = 520 dp.
    val listMaxHeight = (screenHeight * 0.65f).dp
    AlertDialog(
        onDismissRequest = { if (!state.savingAdd) viewModel.closeAdd() },
        confirmButton = {
            Button(
                onClick = viewModel::saveAdd,
                enabled = !state.savingAdd && !state.loadingCandidates,
            ) {
                if (state.savingAdd) {
                    CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp)
                } else {
                    // During a save, the label is replaced by a small spinner. Otherwise it shows
                    // how many candidates are selected, for example "Spremi (3)".
                    Text("Spremi (${state.selectedCandidateIds.size})")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::closeAdd, enabled = !state.savingAdd) {
                Text("Odustani")
            }
        },
        title = { Text("Dodaj prisutne") },
        text = {
            val dialogScroll = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = listMaxHeight)
                    .verticalScroll(dialogScroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip is drawn for each `AddMode` entry, in declaration order. Chips are
                    // disabled while saving or while candidates load, so the mode cannot change
                    // under a running request.
                    AddMode.entries.forEach { mode ->
                        FilterChip(
                            selected = state.addMode == mode,
                            onClick = { viewModel.setAddMode(mode) },
                            label = { Text(mode.label) },
                            enabled = !state.savingAdd && !state.loadingCandidates,
                        )
                    }
                }

                // The name/JMBAG field and search button appear only in `POJEDINACNO` mode. Typing
                // only updates `addQuery`, and a search runs only when the button is pressed.
                if (state.addMode == AddMode.POJEDINACNO) {
                    OutlinedTextField(
                        value = state.addQuery,
                        onValueChange = viewModel::setAddQuery,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.savingAdd,
                        label = { Text("Ime ili JMBAG") },
                        singleLine = true,
                    )
                    OutlinedButton(
                        onClick = viewModel::searchCandidates,
                        enabled = !state.savingAdd && !state.loadingCandidates,
                    ) { Text("Traži") }
                }

                if (state.teacherNeeded) {
                    // The dropdown text is the display name of the option whose `osoba_br` matches
                    // `selectedTeacherId`. It is an empty string when nothing matches.
                    val selectedTeacherLabel = state.teacherOptions
                        .firstOrNull { it.osoba_br == state.selectedTeacherId }
                        ?.displayName()
                        .orEmpty()
                    SimpleDropdown(
                        label = "Nastavnik",
                        selectedText = selectedTeacherLabel,
                        items = state.teacherOptions.map { it.displayName() to it.osoba_br },
                        enabled = !state.savingAdd,
                        onSelect = viewModel::selectTeacher,
                    )
                }

                // The spinner replaces the candidate list while it loads, so stale candidates
                // cannot be ticked during that time.
                if (state.loadingCandidates) {
                    CircularProgressIndicator()
                } else if (state.candidates.isEmpty()) {
                    Text("Nema kandidata.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // "Select all" is ticked only when the counts match. For example, 5
                        // candidates with 5 selected ids shows it ticked, but 4 selected leaves it
                        // unticked. The new checked value is passed straight to
                        // `selectAllCandidates`.
                        Checkbox(
                            checked = state.selectedCandidateIds.size == state.candidates.size &&
                                state.candidates.isNotEmpty(),
                            onCheckedChange = viewModel::selectAllCandidates,
                        )
                        Text("Odaberi sve (${state.candidates.size})")
                    }
                    // Candidates are drawn eagerly inside the scrolling column rather than lazily,
                    // so every candidate is composed at once.
                    state.candidates.forEach { p ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = p.osoba_br in state.selectedCandidateIds,
                                onCheckedChange = { viewModel.toggleCandidate(p.osoba_br) },
                            )
                            Column {
                                Text(p.displayName())
                                // Null parts are dropped before joining. Category "Student" with
                                // JMBAG "12345" gives "Student · JMBAG 12345". A blank JMBAG
                                // leaves just "Student", and if both are missing the line is not
                                // drawn.
                                val sub = listOfNotNull(
                                    p.kategorija_label,
                                    p.jmbag?.takeIf { it.isNotBlank() }?.let { "JMBAG $it" },
                                ).joinToString(" · ")
                                if (sub.isNotBlank()) {
                                    Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }

                // Add errors appear at the bottom of the scrolling content, below the candidates.
                state.addError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * Confirming needs a selected person as well as no save or option load in progress. Outside taps
 * are ignored while `savingLink` is true.
 */
@Composable
private fun LinkXicaDialog(viewModel: SessionDetailViewModel) {
    val state by viewModel.uiState.collectAsState()
    AlertDialog(
        onDismissRequest = { if (!state.savingLink) viewModel.closeLinkXica() },
        confirmButton = {
            Button(
                onClick = viewModel::confirmLinkXica,
                enabled = !state.savingLink && !state.loadingLinkOptions && state.selectedLinkOsobaBr != null,
            ) {
                if (state.savingLink) {
                    CircularProgressIndicator(Modifier.height(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Poveži i dodaj")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::closeLinkXica, enabled = !state.savingLink) {
                Text("Odustani")
            }
        },
        title = { Text("Nepoznata X-ica") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When `pendingXicaUid` is null, the message shows "?" in place of the UID.
                Text(
                    "UID ${state.pendingXicaUid ?: "?"} nije u bazi. Odaberite postojeću osobu.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Every keystroke goes to `setLinkQuery`. This dialog has no separate search
                // button.
                OutlinedTextField(
                    value = state.linkQuery,
                    onValueChange = viewModel::setLinkQuery,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.savingLink,
                    label = { Text("Pretraga") },
                    singleLine = true,
                )
                if (state.loadingLinkOptions) {
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                } else if (state.linkOptions.isEmpty()) {
                    // With no options, the hint depends on the query. A blank query asks the user
                    // to type a name or JMBAG, and a non-blank one reports no results.
                    Text(
                        if (state.linkQuery.isBlank()) "Upišite ime ili JMBAG za pretragu." else "Nema rezultata.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The list is capped at 240 dp inside a column capped at 420 dp. The column
                    // itself does not scroll, so only the list scrolls.
                    LazyColumn(modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)) {
                        items(state.linkOptions, key = { it.osoba_br }) { p ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.selectLinkPerson(p.osoba_br) }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The checkbox works as a single choice. Only the option whose
                                // `osoba_br` equals `selectedLinkOsobaBr` is ticked, and tapping
                                // either the row or the box selects that person.
                                Checkbox(
                                    checked = p.osoba_br == state.selectedLinkOsobaBr,
                                    onCheckedChange = { viewModel.selectLinkPerson(p.osoba_br) },
                                )
                                Column {
                                    Text(p.displayName())
                                    // This uses the same category and JMBAG subtitle format as the
                                    // add dialog, including dropping blank or missing parts.
                                    val sub = listOfNotNull(
                                        p.kategorija_label,
                                        p.jmbag?.takeIf { it.isNotBlank() }?.let { "JMBAG $it" },
                                    ).joinToString(" · ")
                                    if (sub.isNotBlank()) {
                                        Text(
                                            sub,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Link errors appear below the options and stay visible alongside the list.
                state.linkError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
