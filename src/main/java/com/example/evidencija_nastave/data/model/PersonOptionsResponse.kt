/*
 * Returns candidate person options with a success flag and optional error; options default to
 * empty.
 */
package com.example.evidencija_nastave.data.model

data class PersonOptionsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val options: List<CandidatePersonDto> = emptyList(),
)
