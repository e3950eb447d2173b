/*
 * Wraps a success flag and a list of options; the list defaults to empty.
 */
package com.example.evidencija_nastave.data.model

data class OblikOptionsResponse(
    val ok: Boolean = false,
    val options: List<OblikOptionDto> = emptyList(),
)
