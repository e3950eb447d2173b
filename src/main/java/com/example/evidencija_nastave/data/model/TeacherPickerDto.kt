/*
 * Teacher choice data; omitted fields give needed false, no options and no default_osoba_br.
 */
package com.example.evidencija_nastave.data.model

data class TeacherPickerDto(
    val needed: Boolean = false,
    val options: List<CandidatePersonDto> = emptyList(),
    val default_osoba_br: Int? = null
)
