/*
 * Drives a results screen that opens a web session, loads metadata listing the predmeti, picks
 * one, optionally loads a student list, and derives the URL of an embedded results page. All state
 * lives in one MutableStateFlow of ResultsUiState. Every method changes it by copying, and the UI
 * reads it through uiState. refresh runs once from init and can be called again. It must set
 * webSessionReady before updateWebUrl will produce a URL. The chosen predmet is written back to
 * PredmetScopeRepository so later refreshes can prefer it.
 */
package com.example.evidencija_nastave.ui.results

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.evidencija_nastave.data.AppContainer
import com.example.evidencija_nastave.data.model.MobilePersonDto
import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet
import com.example.evidencija_nastave.data.prefs.SessionStore
import com.example.evidencija_nastave.data.repo.PredmetScopeRepository
import com.example.evidencija_nastave.data.repo.ResultsRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ResultsViewModel(
    private val resultsRepository: ResultsRepository,
    private val predmetScopeRepository: PredmetScopeRepository,
    private val sessionStore: SessionStore,
) : ViewModel() {
    /**
     * Backing state that only this class writes; callers see the read-only view declared below it.
     */
    private val _uiState = MutableStateFlow(ResultsUiState())
    val uiState: StateFlow<ResultsUiState> = _uiState.asStateFlow()

    init {
        // Loading starts as soon as the ViewModel is created, so the screen never begins idle.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // A blank stored base URL falls back to a fixed default before it is normalized.
            val rawBase = sessionStore.baseUrl.first().ifBlank { "https://attendance-portal.example/" }
            val normalized = AppContainer.normalizeBaseUrl(rawBase)
            // Resets everything derived from a previous load, including webSessionReady, so stale
            // students or URLs are not shown while reloading.
            _uiState.update {
                it.copy(
                    loading = true,
                    error = null,
                    baseUrl = normalized,
                    students = emptyList(),
                    studentQuery = "",
                    selectedStudent = null,
                    webSessionReady = false,
                    webUrl = null,
                )
            }

            // Read before the network calls so that the previously saved predmet can be preferred
            // when resolving the selection.
            val preferredPredmet = predmetScopeRepository.selectedPredmet.first()
            // Meta is requested only after the web session succeeds. On failure, loading stops
            // with the error message or a fixed fallback text.
            resultsRepository.establishWebSession().onFailure { error ->
                _uiState.update {
                    it.copy(loading = false, error = error.message ?: "Web sesija nije uspjela.")
                }
                return@launch
            }

            resultsRepository.meta().fold(
                onSuccess = { meta ->
                    val selected = resolvePredmet(meta.predmeti, preferredPredmet)
                    if (selected != null) {
                        // Persists the resolved choice, which may be a fallback rather than the
                        // saved predmet.
                        predmetScopeRepository.selectPredmet(
                            SelectedPredmet(
                                predmetBr = selected.predmet_br,
                                naziv = selected.displayName(),
                            )
                        )
                    }
                    _uiState.update {
                        // webSessionReady must be set here, before the calls below, because
                        // updateWebUrl returns early while it is false.
                        it.copy(
                            loading = false,
                            meta = meta,
                            selectedPredmet = selected,
                            webSessionReady = true,
                        )
                    }
                    if (selected != null) {
                        // When the user may pick a student, no URL is built until one is chosen.
                        // Otherwise the page is shown for the predmet alone.
                        if (meta.can_pick_student) {
                            loadStudents(selected.predmet_br)
                        } else {
                            updateWebUrl(selected.predmet_br, null)
                        }
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(loading = false, error = error.message ?: "Greška.")
                    }
                },
            )
        }
    }

    fun selectPredmet(predmet: PredmetOptionDto) {
        // Snapshot taken before the update below. Only its meta is used, and that update does not
        // change meta.
        val state = _uiState.value
        viewModelScope.launch {
            // Persisting runs in its own coroutine, so the local state below changes without
            // waiting for it.
            predmetScopeRepository.selectPredmet(
                SelectedPredmet(
                    predmetBr = predmet.predmet_br,
                    naziv = predmet.displayName(),
                )
            )
        }
        _uiState.update {
            it.copy(
                selectedPredmet = predmet,
                selectedStudent = null,
                studentQuery = "",
                students = emptyList(),
                webUrl = null,
                error = null,
            )
        }
        // A null meta, as before a successful refresh, is treated as not allowing student picking.
        if (state.meta?.can_pick_student == true) {
            loadStudents(predmet.predmet_br)
        } else {
            updateWebUrl(predmet.predmet_br, null)
        }
    }

    fun onStudentQueryChange(value: String) {
        // Typing only changes the query text and leaves the selected student and the URL as they
        // are.
        _uiState.update { it.copy(studentQuery = value, error = null) }
    }

    fun selectStudent(student: MobilePersonDto) {
        // Ignored when no predmet is selected, since the URL needs a predmet number.
        val predmet = _uiState.value.selectedPredmet ?: return
        _uiState.update {
            it.copy(
                selectedStudent = student,
                studentQuery = student.displayName(),
                error = null,
            )
        }
        updateWebUrl(predmet.predmet_br, student.osoba_br)
    }

    /**
     * Prefers the saved predmet if it is still offered, else the first option. Example: with
     * options numbered 3 and 5, a saved 5 gives 5, while a saved 9 or no saved choice gives 3. An
     * empty list gives null.
     */
    private fun resolvePredmet(options: List<PredmetOptionDto>, preferred: SelectedPredmet?): PredmetOptionDto? {
        if (options.isEmpty()) return null
        val preferredMatch = preferred?.predmetBr?.let { saved ->
            options.firstOrNull { it.predmet_br == saved }
        }
        return preferredMatch ?: options.first()
    }

    private fun loadStudents(predmetBr: Int) {
        viewModelScope.launch {
            _uiState.update {
                // Clearing webUrl hides the previous student's page while the new list loads.
                it.copy(loadingStudents = true, error = null, selectedStudent = null, webUrl = null)
            }
            resultsRepository.studenti(predmetBr = predmetBr, skGodLabel = "").fold(
                onSuccess = { response ->
                    _uiState.update {
                        it.copy(
                            loadingStudents = false,
                            students = response.students,
                            studentQuery = "",
                            selectedStudent = null,
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(loadingStudents = false, error = error.message ?: "Greška pri učitavanju studenata.")
                    }
                },
            )
        }
    }

    // Builds the embedded results page URL; only once the web session is ready.
    private fun updateWebUrl(predmetBr: Int, studentId: Int?) {
        val state = _uiState.value
        if (!state.webSessionReady) return
        // Example: predmetBr 12 and studentId 7 give
        // embed=1&predmet_br=12&sk_god_label=&student_id=7. With a null studentId, the last pair
        // is left out.
        val query = buildList {
            add("embed=1")
            add("predmet_br=$predmetBr")
            add("sk_god_label=")
            if (studentId != null) add("student_id=$studentId")
        }
        // Trimming trailing slashes keeps exactly one slash before moji-rezultati.
        val base = state.baseUrl.trimEnd('/')
        _uiState.update { it.copy(webUrl = "$base/moji-rezultati/?${query.joinToString("&")}") }
    }

    companion object {
        /**
         * Always builds a ResultsViewModel whatever modelClass is requested, so the cast below is
         * unchecked.
         */
        fun factory(
            resultsRepository: ResultsRepository,
            predmetScopeRepository: PredmetScopeRepository,
            sessionStore: SessionStore,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ResultsViewModel(
                    resultsRepository = resultsRepository,
                    predmetScopeRepository = predmetScopeRepository,
                    sessionStore = sessionStore,
                ) as T
        }
    }
}
