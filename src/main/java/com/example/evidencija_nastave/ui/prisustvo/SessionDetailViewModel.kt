/*
 * Drives the screen for one class session's attendance: it loads the session and its attendance
 * rows, deletes selected rows, adds people through a candidate dialog, and records attendance from
 * NFC tag scans. When a scanned tag's UID needs linking, it also links that UID to a chosen
 * person. All screen state lives in one immutable SessionDetailUiState held in a StateFlow, and
 * each action replaces it with copy inside update. Repository calls run in viewModelScope, and
 * after most successful writes refresh() reloads the rows. Three job fields let a newer candidate
 * or person search cancel the one still running.
 */
package com.example.evidencija_nastave.ui.prisustvo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.evidencija_nastave.data.model.AttendanceRowDto
import com.example.evidencija_nastave.data.model.CreateAttendanceRequest
import com.example.evidencija_nastave.data.repo.PredmetScopeRepository
import com.example.evidencija_nastave.data.repo.PrisustvoRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes its session id and repositories through the constructor, so instances are built with the
 * companion factory and not the default provider.
 */
class SessionDetailViewModel(
    private val sessionId: Int,
    private val repository: PrisustvoRepository,
    private val predmetScopeRepository: PredmetScopeRepository,
) : ViewModel() {

    /**
     * Starts with only sessionId set. The init block immediately starts the first load, which
     * flips loading to true.
     */
    private val _uiState = MutableStateFlow(SessionDetailUiState(sessionId = sessionId))
    val uiState: StateFlow<SessionDetailUiState> = _uiState.asStateFlow()

    /**
     * linkSearchJob is the debounce timer for typed link queries, linkRequestJob is the in-flight
     * person search, and candidatesJob is the in-flight candidate load. Each is kept only so the
     * next call can cancel it.
     */
    private var linkSearchJob: Job? = null
    private var linkRequestJob: Job? = null
    private var candidatesJob: Job? = null

    /**
     * Memory for onNfcTag's duplicate filter. It is written only after a tag passes the busy
     * checks, so scans ignored while busy do not reset the window.
     */
    private var lastHandledUid: String? = null
    private var lastHandledAtMs: Long = 0L

    init {
        refresh()
    }

    /**
     * Reads the selected predmet, looks up this session's termin in that predmet's session list,
     * then loads the rows. Two refreshes started close together run independently, and whichever
     * finishes last writes the state.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            // first() takes the current selection once instead of collecting it, so a later
            // predmet change does not trigger a reload by itself.
            val selected = predmetScopeRepository.selectedPredmet.first()
            val predmetBr = selected?.predmetBr
            // A failed session lookup is tolerated, and termin becomes null. A null predmetBr means
            // no predmet is selected.
            val sessionFromApi = repository.sessions(predmetBr).getOrNull()?.sessions
                ?.firstOrNull { it.session_id == sessionId }
            // On success the selection is cleared, because selected row ids may no longer exist in
            // the reloaded list.
            repository.rows(sessionId).fold(
                onSuccess = { r ->
                    _uiState.update {
                        it.copy(
                            loading = false,
                            termin = sessionFromApi,
                            rows = r.rows,
                            selectedIds = emptySet(),
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        // On failure the old rows are kept, but termin is still overwritten.
                        it.copy(loading = false, termin = sessionFromApi, error = e.message ?: "Greška.")
                    }
                },
            )
        }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    /**
     * Set.add returns false when the id is already there, and then the id is removed instead. For
     * example, toggling 5 on {3, 5} gives {3}, and toggling 7 gives {3, 5, 7}.
     */
    fun toggleRow(id: Int) {
        _uiState.update {
            val s = it.selectedIds.toMutableSet()
            if (!s.add(id)) s.remove(id)
            it.copy(selectedIds = s)
        }
    }

    fun clearSelection() {
        _uiState.update { it.copy(selectedIds = emptySet()) }
    }

    /**
     * Takes a snapshot of the selection at call time and does nothing when it is empty, so no
     * request is sent for zero ids.
     */
    fun deleteSelected() {
        val ids = _uiState.value.selectedIds.toList()
        if (ids.isEmpty()) return
        deleteIds(ids)
    }

    /** Deletes one row, as [deleteSelected] does for the selection. */
    fun deleteRow(row: AttendanceRowDto) = deleteIds(listOf(row.rowId()))

    /**
     * On success it clears the selection and reloads. On failure the selection is kept, so the
     * same rows can be deleted again.
     */
    private fun deleteIds(ids: List<Int>) {
        viewModelScope.launch {
            _uiState.update { it.copy(deleting = true, error = null) }
            repository.deleteAttendance(ids).fold(
                onSuccess = {
                    _uiState.update { it.copy(deleting = false, selectedIds = emptySet()) }
                    refresh()
                },
                onFailure = { e ->
                    _uiState.update { it.copy(deleting = false, error = e.message ?: "Brisanje nije uspjelo.") }
                },
            )
        }
    }

    /**
     * Resets the query, candidates, selection and error before opening, so a reopened dialog never
     * shows the previous search. The mode defaults to AddMode.GRUPE.
     */
    fun openAdd(mode: AddMode = AddMode.GRUPE) {
        _uiState.update {
            it.copy(
                showAdd = true,
                addMode = mode,
                addQuery = "",
                candidates = emptyList(),
                selectedCandidateIds = emptySet(),
                addError = null,
            )
        }
        // Runs after the update above, so loadCandidates reads the new mode and the empty query.
        loadCandidates()
    }

    /**
     * Only hides the dialog and clears its busy flags. Candidates and their selection stay in
     * state until the next openAdd or setAddMode resets them.
     */
    fun closeAdd() {
        _uiState.update {
            it.copy(showAdd = false, loadingCandidates = false, savingAdd = false, addError = null)
        }
    }

    /**
     * Changing mode drops the old query and results, because candidates from one mode are not
     * reused in another, and then loads the new mode's list.
     */
    fun setAddMode(mode: AddMode) {
        _uiState.update {
            it.copy(
                addMode = mode,
                addQuery = "",
                candidates = emptyList(),
                selectedCandidateIds = emptySet(),
                addError = null,
            )
        }
        loadCandidates()
    }

    /**
     * Only stores the text. No request is made until searchCandidates is called.
     */
    fun setAddQuery(query: String) {
        _uiState.update { it.copy(addQuery = query) }
    }

    fun searchCandidates() = loadCandidates()

    fun toggleCandidate(osobaBr: Int) {
        _uiState.update {
            val s = it.selectedCandidateIds.toMutableSet()
            if (!s.add(osobaBr)) s.remove(osobaBr)
            it.copy(selectedCandidateIds = s)
        }
    }

    /**
     * Selecting all takes the osoba_br of every candidate currently shown, and deselecting empties
     * the set.
     */
    fun selectAllCandidates(selected: Boolean) {
        _uiState.update {
            it.copy(
                selectedCandidateIds = if (selected) it.candidates.map { c -> c.osoba_br }.toSet() else emptySet(),
            )
        }
    }

    fun selectTeacher(osobaBr: Int) {
        _uiState.update { it.copy(selectedTeacherId = osobaBr) }
    }

    /**
     * Validation order: nobody selected and no usable teacher gives the first error; a needed but
     * unset teacher gives the second. With no people selected, teacherNeeded true and a teacher
     * chosen, the request is still sent with only the teacher.
     */
    fun saveAdd() {
        val s = _uiState.value
        val ids = s.selectedCandidateIds.toList()
        if (ids.isEmpty() && !(s.teacherNeeded && s.selectedTeacherId != null)) {
            _uiState.update { it.copy(addError = "Odaberite barem jednu osobu.") }
            return
        }
        if (s.teacherNeeded && s.selectedTeacherId == null) {
            _uiState.update { it.copy(addError = "Odaberite nastavnika.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(savingAdd = true, addError = null) }
            // Empty people become null rather than an empty list. nastavnik_br is sent only when
            // the candidate load reported that a teacher is needed.
            repository.createAttendance(
                CreateAttendanceRequest(
                    session_id = sessionId,
                    osobe = ids.takeIf { it.isNotEmpty() },
                    nastavnik_br = if (s.teacherNeeded) s.selectedTeacherId else null,
                ),
            ).fold(
                onSuccess = {
                    _uiState.update { it.copy(savingAdd = false, showAdd = false) }
                    refresh()
                },
                onFailure = { e ->
                    _uiState.update { it.copy(savingAdd = false, addError = e.message ?: "Spremanje nije uspjelo.") }
                },
            )
        }
    }

    /**
     * Normalizes the UID to lowercase hex with separators removed, so "04:A1:B2" becomes "04a1b2".
     * Input with no hex digits is ignored.
     */
    fun onNfcTag(tagIdHex: String) {
        val uid = tagIdHex.trim().lowercase().replace("[^0-9a-f]".toRegex(), "")
        if (uid.isBlank()) return
        val now = System.currentTimeMillis()
        // Ignore the same tag read again within 2.5 s.
        if (uid == lastHandledUid && now - lastHandledAtMs < 2500L) return
        // Scans are dropped while a scan or link save is running or while the link dialog is open,
        // so only one UID is handled at a time.
        if (_uiState.value.scanningXica || _uiState.value.savingLink || _uiState.value.showLinkXica) return
        lastHandledUid = uid
        lastHandledAtMs = now

        viewModelScope.launch {
            _uiState.update { it.copy(scanningXica = true, error = null, statusMessage = "Očitavam X-icu…") }
            // The result's status string chooses the outcome: "needs_link" opens the link dialog,
            // "already_present" and "matched" show a message, and any other status shows the
            // server message or a generic one and reloads.
            repository.xicaScan(sessionId, uid).fold(
                onSuccess = { r ->
                    when (r.status) {
                        "needs_link" -> {
                            _uiState.update {
                                it.copy(
                                    scanningXica = false,
                                    showLinkXica = true,
                                    pendingXicaUid = r.xica_uid ?: uid,
                                    linkQuery = "",
                                    linkOptions = emptyList(),
                                    selectedLinkOsobaBr = null,
                                    statusMessage = null,
                                    linkError = null,
                                )
                            }
                            searchLinkPeople("")
                        }
                        "already_present", "matched" -> {
                            _uiState.update {
                                it.copy(
                                    scanningXica = false,
                                    statusMessage = r.message
                                        ?: if (r.status == "already_present") "Osoba je već na popisu." else "Prisutnost zabilježena.",
                                )
                            }
                            // A "matched" result with created equal to 0 does not reload the rows,
                            // while "already_present" always does.
                            if (r.created > 0 || r.status == "already_present") {
                                refresh()
                            }
                        }
                        else -> {
                            _uiState.update {
                                it.copy(
                                    scanningXica = false,
                                    statusMessage = r.message ?: "Očitavanje završeno.",
                                )
                            }
                            refresh()
                        }
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(
                            scanningXica = false,
                            error = e.message ?: "Očitavanje X-ice nije uspjelo.",
                            statusMessage = null,
                        )
                    }
                },
            )
        }
    }

    /**
     * Each keystroke restarts a 280 ms timer, so typing "ana" quickly sends one search for "ana"
     * instead of three.
     */
    fun setLinkQuery(query: String) {
        _uiState.update { it.copy(linkQuery = query) }
        // Cancelling stops a search still waiting in its delay; a request already sent is
        // cancelled by the next searchLinkPeople.
        linkSearchJob?.cancel()
        // Debounce the search while the user is typing.
        linkSearchJob = viewModelScope.launch {
            delay(280)
            searchLinkPeople(query)
        }
    }

    /**
     * Cancels the previous request first, so results of an older query cannot overwrite a newer
     * one. It defaults to the query currently in state.
     */
    fun searchLinkPeople(query: String = _uiState.value.linkQuery) {
        linkRequestJob?.cancel()
        linkRequestJob = viewModelScope.launch {
            _uiState.update { it.copy(loadingLinkOptions = true, linkError = null) }
            // Present people are not excluded, and at most 60 options are asked for.
            repository.personOptions(
                sessionId = sessionId,
                query = query.trim(),
                excludePresent = false,
                limit = 60,
            ).also { ensureActive() }.fold(
                onSuccess = { r ->
                    _uiState.update {
                        it.copy(
                            loadingLinkOptions = false,
                            linkOptions = r.options,
                            selectedLinkOsobaBr = it.selectedLinkOsobaBr?.takeIf { id ->
                                r.options.any { o -> o.osoba_br == id }
                            },
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(
                            loadingLinkOptions = false,
                            linkOptions = emptyList(),
                            linkError = e.message ?: "Greška pri traženju osoba.",
                        )
                    }
                },
            )
        }
    }

    fun selectLinkPerson(osobaBr: Int) {
        _uiState.update { it.copy(selectedLinkOsobaBr = osobaBr) }
    }

    fun closeLinkXica() {
        // Stops any pending debounced search or request so it cannot reopen results after closing.
        linkSearchJob?.cancel()
        linkRequestJob?.cancel()
        _uiState.update {
            it.copy(
                showLinkXica = false,
                pendingXicaUid = null,
                linkQuery = "",
                linkOptions = emptyList(),
                selectedLinkOsobaBr = null,
                loadingLinkOptions = false,
                savingLink = false,
                linkError = null,
            )
        }
    }

    /**
     * Both the pending UID and a chosen person are required before any request is sent. Each
     * missing value sets its own error in the dialog.
     */
    fun confirmLinkXica() {
        val s = _uiState.value
        val uid = s.pendingXicaUid
        val osobaBr = s.selectedLinkOsobaBr
        if (uid.isNullOrBlank()) {
            _uiState.update { it.copy(linkError = "Nedostaje UID.") }
            return
        }
        if (osobaBr == null) {
            _uiState.update { it.copy(linkError = "Odaberite osobu iz popisa.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(savingLink = true, linkError = null) }
            // On success it closes the dialog, shows the server message or a default one, and
            // reloads the rows so the newly present person appears.
            repository.xicaLink(sessionId, osobaBr = osobaBr, xicaUid = uid).fold(
                onSuccess = { r ->
                    _uiState.update {
                        it.copy(
                            savingLink = false,
                            showLinkXica = false,
                            pendingXicaUid = null,
                            statusMessage = r.message ?: "UID povezan i prisutnost zabilježena.",
                        )
                    }
                    refresh()
                },
                onFailure = { e ->
                    _uiState.update { it.copy(savingLink = false, linkError = e.message ?: "Povezivanje nije uspjelo.") }
                },
            )
        }
    }

    private fun loadCandidates() {
        // The mode and query are read now, at call time, not when the request runs. A newer call
        // cancels the older request, so only the latest mode and query fill the list.
        val s = _uiState.value
        candidatesJob?.cancel()
        candidatesJob = viewModelScope.launch {
            _uiState.update { it.copy(loadingCandidates = true, addError = null) }
            // ensureActive after the call stops a cancelled, older load from writing its result
            // over a newer one.
            repository.candidates(sessionId, s.addMode.apiValue, s.addQuery.trim()).also { ensureActive() }.fold(
                onSuccess = { r ->
                    _uiState.update {
                        it.copy(
                            loadingCandidates = false,
                            candidates = r.options,
                            selectedCandidateIds = r.options.map { c -> c.osoba_br }.toSet(),
                            teacherNeeded = r.teacher?.needed == true,
                            teacherOptions = r.teacher?.options.orEmpty(),
                            selectedTeacherId = r.teacher?.default_osoba_br ?: r.teacher?.options?.firstOrNull()?.osoba_br,
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(
                            loadingCandidates = false,
                            candidates = emptyList(),
                            selectedCandidateIds = emptySet(),
                            addError = e.message ?: "Greška pri učitavanju.",
                        )
                    }
                },
            )
        }
    }

    /**
     * Supplies the constructor arguments that a default factory cannot. The cast is unchecked
     * because it returns this class whatever modelClass asks for.
     */
    companion object {
        fun factory(
            sessionId: Int,
            repository: PrisustvoRepository,
            predmetScopeRepository: PredmetScopeRepository,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SessionDetailViewModel(sessionId, repository, predmetScopeRepository) as T
            }
    }
}
