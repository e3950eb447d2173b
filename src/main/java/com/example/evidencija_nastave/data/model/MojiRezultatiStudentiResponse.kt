/*
 * Carries a success flag, optional error text and a person list that defaults to empty.
 */
package com.example.evidencija_nastave.data.model

data class MojiRezultatiStudentiResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val students: List<MobilePersonDto> = emptyList(),
)
