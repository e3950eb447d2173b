/*
 * Room list result; omitted fields default to ok false and no entries.
 */
package com.example.evidencija_nastave.data.model

data class ProstorijaOptionsResponse(
    val ok: Boolean = false,
    val prostorije: List<IdNameDto> = emptyList()
)
