package com.example.evidencija_nastave.ui.results

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.evidencija_nastave.ui.common.SimpleDropdown

/**
 * Subject picker, for teachers a student search and pick, and the results page of the server in
 * a WebView (the session cookies are already in CookieManager).
 */
@Composable
fun MojiRezultatiScreen(
    vm: ResultsViewModel,
    onBack: () -> Unit,
) {
    val state by vm.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Moji rezultati", style = MaterialTheme.typography.headlineMedium)
        if (state.loading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        val meta = state.meta
        if (meta != null) {
            SimpleDropdown(
                label = "Predmet",
                selectedText = state.selectedPredmet?.displayName().orEmpty(),
                items = meta.predmeti.map { it.displayName() to it },
                enabled = meta.predmeti.isNotEmpty(),
                onSelect = vm::selectPredmet,
            )
            if (meta.can_pick_student) {
                OutlinedTextField(
                    value = state.studentQuery,
                    onValueChange = vm::onStudentQueryChange,
                    label = { Text("Student") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                if (state.loadingStudents) CircularProgressIndicator()
                // The list is hidden once a student is picked, until the query changes again.
                if (state.studentQuery != state.selectedStudent?.displayName()) {
                    val query = state.studentQuery.trim()
                    val shown = state.students.filter {
                        query.isEmpty() || it.displayName().contains(query, ignoreCase = true) ||
                            it.JMBAG.orEmpty().contains(query)
                    }
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
                        items(shown) { student ->
                            Text(
                                student.displayName(),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { vm.selectStudent(student) }
                                    .padding(vertical = 6.dp),
                            )
                        }
                    }
                }
            }
        }

        val url = state.webUrl
        if (url != null) {
            AndroidView(
                factory = { context -> WebView(context).apply { webViewClient = WebViewClient() } },
                update = { webView -> if (webView.url != url) webView.loadUrl(url) },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }

        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Nazad") }
    }
}
