/*
 * Drives a screen that lists teaching sessions for the currently selected predmet, plus a dialog
 * for creating a new session. All state reaches the UI through one StateFlow of SessionsUiState,
 * and every method changes it by copying. The init collector calls refresh on each emission of the
 * selected predmet. Creation runs openCreate, then loadCreateOptions, selectPredmet and
 * loadOblikAndGroups; the user then edits the form and calls submitCreate, which may stop at an
 * overlap prompt that confirmOverlap answers. All work runs in viewModelScope, so it is cancelled
 * when the ViewModel is cleared.
 */
package com.example.evidencija_nastave.ui.prisustvo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.evidencija_nastave.data.model.IdNameDto
import com.example.evidencija_nastave.data.repo.PredmetScopeRepository
import com.example.evidencija_nastave.data.repo.PrisustvoRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SessionsViewModel(
    private val repository: PrisustvoRepository,
    private val predmetScopeRepository: PredmetScopeRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SessionsUiState())
    val uiState: StateFlow<SessionsUiState> = _uiState.asStateFlow()
    private var pendingValues: Map<String, String>? = null
    /**
     * Cached by the init collector. It is null before the first emission or when nothing is
     * selected, and refresh then falls back to reading the flow.
     */
    private var activePredmetBr: Int? = null
    /**
     * Handle to the latest options load, so a newer selection can cancel it.
     */
    private var oblikAndGroupsJob: Job? = null

    init {
        viewModelScope.launch {
            // The first emission also triggers refresh, so the list loads when the ViewModel is
            // created without a separate call.
            predmetScopeRepository.selectedPredmet.collect { selected ->
                activePredmetBr = selected?.predmetBr
                refresh()
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            // If the flow's current value is also null, there is no predmet to load sessions for.
            val predmetBr = activePredmetBr ?: predmetScopeRepository.selectedPredmet.first()?.predmetBr
            if (predmetBr == null) {
                // Sessions are cleared so that a list belonging to a previously selected predmet
                // is not left under the error.
                _uiState.update { it.copy(loading = false, error = "Odaberite predmet na naslovnoj strani.", sessions = emptyList()) }
                return@launch
            }
            // On failure the old sessions stay, and the throwable message, or a generic fallback,
            // becomes the error.
            repository.sessions(predmetBr).fold(
                onSuccess = { response -> _uiState.update { it.copy(loading = false, sessions = response.sessions) } },
                onFailure = { throwable -> _uiState.update { it.copy(loading = false, error = throwable.message ?: "Greška.") } },
            )
        }
    }

    fun openCreate() {
        viewModelScope.launch {
            val selectedPredmet = predmetScopeRepository.selectedPredmet.first()
            _uiState.update {
                // The form and oblici are reset before the options load, so values from an earlier
                // dialog cannot carry over.
                it.copy(
                    showCreate = true,
                    createError = null,
                    overlapConfirm = null,
                    form = CreateTerminForm(),
                    oblici = emptyList(),
                )
            }
            // Passes the selected predmet number so the form can start on that predmet if it
            // appears among the options.
            loadCreateOptions(selectedPredmet?.predmetBr)
        }
    }

    fun closeCreate() {
        pendingValues = null
        _uiState.update {
            it.copy(
                showCreate = false,
                creating = false,
                createError = null,
                overlapConfirm = null,
            )
        }
    }

    fun updateForm(transform: (CreateTerminForm) -> CreateTerminForm) {
        // Any edit clears createError, so a validation message disappears once the user changes
        // something.
        _uiState.update { it.copy(form = transform(it.form), createError = null) }
    }

    fun selectPredmet(predmet: IdNameDto) {
        updateForm {
            // Oblik and groups depend on the predmet, so they are wiped before the new predmet's
            // options load.
            it.copy(
                predmet = predmet,
                oblik = null,
                selectedGroups = emptySet(),
                grupe = "",
                groupCodes = emptyList(),
            )
        }
        loadOblikAndGroups(predmet.id().toString())
    }

    fun toggleGroup(code: String) {
        updateForm { form ->
            val next = form.selectedGroups.toMutableSet()
            // add returns false when the code is already present, so the same call both selects
            // and deselects. For example, {"B"} toggled with "A" gives {"A","B"}, and toggling "B"
            // then gives {"A"}.
            if (!next.add(code)) next.remove(code)
            // Sorting makes grupe independent of click order: {"B","A"} becomes "A, B".
            val orderedGroups = next.sorted().joinToString(", ")
            form.copy(
                selectedGroups = next,
                grupe = orderedGroups,
            )
        }
    }

    /**
     * Checks predmet, room, oblik, then date and time in that order. The first missing one sets
     * createError and returns without any request.
     */
    fun submitCreate(acknowledgeOverlap: Boolean = false) {
        val form = _uiState.value.form
        val predmet = form.predmet
        if (predmet == null) {
            _uiState.update { it.copy(createError = "Odaberite predmet.") }
            return
        }
        val room = form.prostorija
        if (room == null) {
            _uiState.update { it.copy(createError = "Odaberite prostoriju.") }
            return
        }
        val oblik = form.oblik
        if (oblik == null) {
            _uiState.update { it.copy(createError = "Odaberite oblik nastave.") }
            return
        }
        if (form.datum.isBlank() || form.vrijeme.isBlank()) {
            _uiState.update { it.copy(createError = "Unesite datum i vrijeme.") }
            return
        }
        // A blank trajanje becomes "2", so "  " is sent as "2" while " 3 " is sent as "3".
        val values = mapOf(
            "predmet" to predmet.id().toString(),
            "prostorija" to room.id().toString(),
            "oblik_nastave" to oblik.oblik_nastave_br.toString(),
            "datum" to form.datum.trim(),
            "vrijeme" to form.vrijeme.trim(),
            "trajanje" to form.trajanje.trim().ifBlank { "2" },
            "grupe" to form.grupe.trim(),
            "napomena" to form.napomena.trim(),
        )
        pendingValues = values
        viewModelScope.launch {
            _uiState.update { it.copy(creating = true, createError = null, overlapConfirm = null) }
            repository.createSession(values, acknowledgeOverlap).fold(
                onSuccess = { response ->
                    if (response.needs_confirm) {
                        _uiState.update {
                            it.copy(
                                creating = false,
                                overlapConfirm = response.error ?: "Preklapanje termina u prostoriji. Potvrdite spremanje.",
                            )
                        }
                    } else {
                        pendingValues = null
                        _uiState.update { it.copy(creating = false, showCreate = false, overlapConfirm = null) }
                        // Reloads the list so the new session appears.
                        refresh()
                    }
                },
                onFailure = { throwable -> _uiState.update { it.copy(creating = false, createError = throwable.message ?: "Greška.") } },
            )
        }
    }

    fun confirmOverlap() {
        // Rereads the current form, so any edits made after the prompt are sent together with the
        // acknowledgement.
        submitCreate(acknowledgeOverlap = true)
    }

    private fun loadCreateOptions(preselectPredmetBr: Int? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(loadingOptions = true) }
            // The two requests run one after the other. A failed request yields an empty list
            // rather than an error message.
            val predmeti = repository.predmetOptions().getOrNull()?.predmeti.orEmpty()
            val prostorije = repository.prostorijaOptions().getOrNull()?.prostorije.orEmpty()
            // A predmet is preselected only if its id matches a loaded option; otherwise
            // form.predmet becomes null.
            val preselect = preselectPredmetBr?.let { target -> predmeti.firstOrNull { it.id() == target } }
            _uiState.update {
                it.copy(
                    predmeti = predmeti,
                    prostorije = prostorije,
                    form = it.form.copy(predmet = preselect),
                    loadingOptions = false,
                )
            }
            // Loads oblik and group options for the preselected predmet as if the user had picked
            // it.
            if (preselect != null) selectPredmet(preselect)
        }
    }

    private fun loadOblikAndGroups(predmetKey: String) {
        // A newer predmet cancels the older one's requests, so its options never overwrite these.
        oblikAndGroupsJob?.cancel()
        oblikAndGroupsJob = viewModelScope.launch {
            val oblicVrste = repository.oblikOptions(predmetKey).getOrNull()?.options.orEmpty()
            val grupe = repository.sessionGroups(predmetKey).getOrNull()?.codes.orEmpty()
            // Throws if this job was cancelled while the requests were suspended, so a superseded
            // load stops before touching state.
            ensureActive()
            _uiState.update { state ->
                // Keep the chosen oblik only if it is still offered for this predmet
                val selectedOblik = state.form.oblik?.takeIf { current ->
                    oblicVrste.any { option -> option.oblik_nastave_br == current.oblik_nastave_br }
                }
                // groupCodes is replaced but selectedGroups is not touched here; selectPredmet
                // already emptied it.
                state.copy(
                    oblici = oblicVrste,
                    form = state.form.copy(
                        oblik = selectedOblik,
                        groupCodes = grupe,
                    ),
                )
            }
        }
    }

    companion object {
        fun factory(
            repository: PrisustvoRepository,
            predmetScopeRepository: PredmetScopeRepository,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because create ignores modelClass and always builds a
                // SessionsViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SessionsViewModel(repository, predmetScopeRepository) as T
            }
    }
}
