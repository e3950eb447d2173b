/*
 * Holds one subject option; displayName falls back to "Predmet <predmet_br>" when naziv is null or
 * blank.
 */
package com.example.evidencija_nastave.data.model

data class PredmetOptionDto(
    val predmet_br: Int,
    val naziv: String? = null,
    val bodovi_napomena: String? = null
) {
    fun displayName(): String {
        return if (naziv.isNullOrBlank()) "Predmet $predmet_br" else naziv
    }
}
