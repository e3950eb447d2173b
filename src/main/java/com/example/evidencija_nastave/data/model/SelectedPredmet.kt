/*
 * Chosen subject; displayName shows "Predmet <predmetBr>" when naziv is blank.
 */
package com.example.evidencija_nastave.data.model

data class SelectedPredmet(
    val predmetBr: Int,
    val naziv: String
) {
    fun displayName(): String =
        if (naziv.isBlank()) "Predmet $predmetBr" else naziv
}
