/*
 * Builds the role-specific home screens for teachers and students, which both read
 * HomeViewModel.uiState and embed the same subject picker. Choosing a subject in the picker calls
 * homeViewModel.selectPredmet. The resulting state change recomposes the screens and enables the
 * buttons that depend on state.selected. Navigation and logout are passed up to the caller through
 * callback parameters.
 */
package com.example.evidencija_nastave.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.evidencija_nastave.data.model.AuthSession
import com.example.evidencija_nastave.ui.common.SimpleDropdown

@Composable
fun TeacherHomeScreen(
    session: AuthSession,
    homeViewModel: HomeViewModel,
    onOpenPrisustvo: () -> Unit,
    onOpenMojiRezultati: () -> Unit,
    onOpenNfc: () -> Unit,
    onLogout: () -> Unit
) {
    val state by homeViewModel.uiState.collectAsState()
    // Gates the buttons that need a chosen subject; they stay disabled while state.selected is
    // null.
    val hasPredmet = state.selected != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Nastavnik", style = MaterialTheme.typography.headlineMedium)
        // Falls back to the username when displayName is blank, so an empty or whitespace-only
        // display name still shows an identifier.
        Text(session.displayName.ifBlank { session.username }, style = MaterialTheme.typography.titleMedium)
        Text("Uloga: ${session.role}", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Spacer(Modifier.height(4.dp))

        PredmetPickerSection(homeViewModel = homeViewModel)

        Spacer(Modifier.height(4.dp))

        Button(
            onClick = onOpenPrisustvo,
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPredmet
        ) { Text("Otvori prisustvo") }

        OutlinedButton(
            onClick = onOpenMojiRezultati,
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPredmet
        ) { Text("Moji rezultati (nastavnik)") }

        // Has no enabled condition, so the NFC screen can be opened before any subject is picked.
        OutlinedButton(
            onClick = onOpenNfc,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Ekran za NFC detekciju") }

        // The Column fills the whole screen, so this weighted spacer takes the leftover height and
        // pushes the logout button to the bottom.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onLogout) { Text("Odjava") }
    }
}

/**
 * Mirrors the teacher layout with a fixed description instead of the role line, and offers only
 * the results button besides logout.
 */
@Composable
fun StudentHomeScreen(
    session: AuthSession,
    homeViewModel: HomeViewModel,
    onOpenMojiRezultati: () -> Unit,
    onLogout: () -> Unit
) {
    val state by homeViewModel.uiState.collectAsState()
    val hasPredmet = state.selected != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Student", style = MaterialTheme.typography.headlineMedium)
        Text(session.displayName.ifBlank { session.username }, style = MaterialTheme.typography.titleMedium)
        Text("Možete pregledavati vlastite rezultate i prisutnost.", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Spacer(Modifier.height(4.dp))

        PredmetPickerSection(homeViewModel = homeViewModel)

        Spacer(Modifier.height(4.dp))

        Button(
            onClick = onOpenMojiRezultati,
            modifier = Modifier.fillMaxWidth(),
            enabled = hasPredmet
        ) { Text("Moji rezultati") }

        Spacer(Modifier.weight(1f))
        TextButton(onClick = onLogout) { Text("Odjava") }
    }
}

@Composable
private fun PredmetPickerSection(homeViewModel: HomeViewModel) {
    // Collects the same uiState flow as the parent screen, so a selection change recomposes both
    // the picker and the parent's buttons.
    val state by homeViewModel.uiState.collectAsState()

    // While subjects are loading, only the spinner is shown; the dropdown and any error text are
    // hidden.
    if (state.loadingPredmeti) {
        CircularProgressIndicator()
    } else {
        // With no selection, orEmpty yields "" and ifBlank swaps in the prompt. A selected subject
        // whose displayName is blank also shows the prompt.
        val selectedText = state.selected?.displayName().orEmpty().ifBlank { "Odaberite predmet" }
        // Each item pairs its label with the subject object, and the dropdown stays disabled when
        // the list is empty.
        SimpleDropdown(
            label = "Predmet",
            selectedText = selectedText,
            items = state.predmeti.map { it.displayName() to it },
            enabled = state.predmeti.isNotEmpty(),
            onSelect = homeViewModel::selectPredmet
        )

        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Shows the no-subjects notice only when there is no error, so an error message takes
        // precedence over it.
        if (!state.loadingPredmeti && state.predmeti.isEmpty() && state.error == null) {
            Text("Nema dostupnih predmeta za vaš račun.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
