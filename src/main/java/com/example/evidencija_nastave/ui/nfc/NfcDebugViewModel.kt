/*
 * Turns each NFC scan into a person lookup by tag UID and publishes the outcome as one observable
 * state. onScan resets the lookup fields, skips the lookup for a blank tag ID, and otherwise
 * starts a coroutine whose result fills them. onScan and clear share lookupJob, so a newer scan or
 * a reset cancels the pending lookup.
 */
package com.example.evidencija_nastave.ui.nfc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.evidencija_nastave.data.repo.PrisustvoRepository
import com.example.evidencija_nastave.nfc.NfcScanResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Čuva zadnji NFC scan i rezultat lookup-a osobe po UID-u taga.
 */
class NfcDebugViewModel(
    private val repository: PrisustvoRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(NfcDebugUiState())
    val uiState: StateFlow<NfcDebugUiState> = _uiState.asStateFlow()
    private var lookupJob: Job? = null

    fun onScan(scan: NfcScanResult) {
        lookupJob?.cancel()
        // Postavi scan, podigni lookingUp flag, očisti staro stanje.
        _uiState.update {
            // lookingUp is raised only for a non-blank tag ID, so a scan without an ID never shows
            // a running lookup.
            it.copy(
                lastScan = scan,
                lookingUp = !scan.tagIdHex.isNullOrBlank(),
                person = null,
                lookupMessage = null,
                lookupError = null,
            )
        }
        // A null ID becomes an empty string and takes the blank branch; " 04A1 " is sent as
        // "04A1".
        val uid = scan.tagIdHex?.trim().orEmpty()
        if (uid.isBlank()) {
            _uiState.update { it.copy(lookingUp = false, lookupMessage = "Tag ID nije pročitan — lookup u bazi nije moguć.") }
            return
        }
        // Each scan cancels the earlier lookup, so only the latest tag's result writes the state.
        lookupJob = viewModelScope.launch {
            // ensureActive throws if this job was cancelled while xicaLookup ran, so a superseded
            // lookup skips fold and writes nothing.
            repository.xicaLookup(uid).also { ensureActive() }.fold(
                onSuccess = { response ->
                    _uiState.update {
                        // A server message wins over the defaults, and person stays null when
                        // found is false.
                        it.copy(
                            lookingUp = false,
                            person = if (response.found) response.person else null,
                            lookupMessage = response.message ?: if (response.found) "Pronađena osoba." else "UID nije u bazi.",
                            lookupError = null,
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        // A failure clears any earlier result and uses a fixed text when the
                        // exception has no message.
                        it.copy(
                            lookingUp = false,
                            person = null,
                            lookupMessage = null,
                            lookupError = e.message ?: "Lookup nije uspio.",
                        )
                    }
                },
            )
        }
    }

    fun clear() {
        // A lookup still running is cancelled, so it cannot write its result after this reset.
        lookupJob?.cancel()
        // Unlike onScan, this also drops lastScan.
        _uiState.value = NfcDebugUiState()
    }

    companion object {
        /**
         * Always builds NfcDebugViewModel with the given repository, whatever modelClass is
         * requested.
         */
        fun factory(repository: PrisustvoRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NfcDebugViewModel(repository) as T
            }
    }
}
