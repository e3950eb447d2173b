/*
 * Holds the immutable state for one session's detail screen in groups of fields: the session's
 * termin and attendance rows with a selection for deleting, an add dialog with a candidate search
 * and an optional teacher pick, and a flow that keeps a pending Xica UID while a person is chosen
 * to link it to.
 */
package com.example.evidencija_nastave.ui.prisustvo

import com.example.evidencija_nastave.data.model.AttendanceRowDto
import com.example.evidencija_nastave.data.model.CandidatePersonDto
import com.example.evidencija_nastave.data.model.TerminDto

/**
 * Only sessionId must be given. A new state therefore starts with loading true, no termin, empty
 * lists and selections, addMode GRUPE and every dialog closed.
 */
data class SessionDetailUiState(
    val sessionId: Int,
    val termin: TerminDto? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val statusMessage: String? = null,

    val rows: List<AttendanceRowDto> = emptyList(),
    val selectedIds: Set<Int> = emptySet(),
    val deleting: Boolean = false,

    val showAdd: Boolean = false,
    val addMode: AddMode = AddMode.GRUPE,
    val addQuery: String = "",
    val candidates: List<CandidatePersonDto> = emptyList(),
    val selectedCandidateIds: Set<Int> = emptySet(),
    val teacherNeeded: Boolean = false,
    val teacherOptions: List<CandidatePersonDto> = emptyList(),
    val selectedTeacherId: Int? = null,
    val loadingCandidates: Boolean = false,
    val savingAdd: Boolean = false,
    val addError: String? = null,

    val scanningXica: Boolean = false,
    val showLinkXica: Boolean = false,
    val pendingXicaUid: String? = null,
    val linkQuery: String = "",
    val linkOptions: List<CandidatePersonDto> = emptyList(),
    val selectedLinkOsobaBr: Int? = null,
    val loadingLinkOptions: Boolean = false,
    val savingLink: Boolean = false,
    val linkError: String? = null,
)
