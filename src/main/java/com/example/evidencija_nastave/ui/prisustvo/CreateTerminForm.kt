package com.example.evidencija_nastave.ui.prisustvo

import com.example.evidencija_nastave.data.model.IdNameDto
import com.example.evidencija_nastave.data.model.OblikOptionDto
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Form state for creating a new termin.
 */
data class CreateTerminForm(
    val predmet: IdNameDto? = null,
    val prostorija: IdNameDto? = null,
    val oblik: OblikOptionDto? = null,
    val datum: String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE),
    val vrijeme: String =
        LocalTime.now().withSecond(0).withNano(0)
            .format(DateTimeFormatter.ofPattern("HH:mm")),
    val trajanje: String = "2",
    val grupe: String = "",
    val napomena: String = "",
    /** Group codes available for selection. */
    val groupCodes: List<String> = emptyList(),
    val selectedGroups: Set<String> = emptySet(),
)
