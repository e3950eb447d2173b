/*
 * Subject list result; omitted fields default to ok false and no entries.
 */
package com.example.evidencija_nastave.data.model

data class PredmetOptionsResponse(
    val ok: Boolean = false,
    val predmeti: List<IdNameDto> = emptyList()
)
