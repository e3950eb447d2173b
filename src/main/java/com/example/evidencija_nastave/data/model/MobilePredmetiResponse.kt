package com.example.evidencija_nastave.data.model

/**
 * Odgovor s popisom predmeta i opsegom (`scope`) popisa.
 */
data class MobilePredmetiResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val scope: String? = null,
    val predmeti: List<PredmetOptionDto> = emptyList(),
)
