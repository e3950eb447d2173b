/*
 * Reply with an ok flag, optional error, candidate options and an optional teacher.
 */
package com.example.evidencija_nastave.data.model

data class CandidatesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val options: List<CandidatePersonDto> = emptyList(),
    val teacher: TeacherPickerDto? = null
)
