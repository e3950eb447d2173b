/*
 * Holds a candidate person keyed by osoba_br, with optional name, category, label and jmbag text.
 */
package com.example.evidencija_nastave.data.model

data class CandidatePersonDto(
    val osoba_br: Int,
    val naziv: String? = null,
    val kategorija: String? = null,
    val kategorija_label: String? = null,
    val label: String? = null,
    val jmbag: String? = null
) {
    /**
     * A blank label or naziv counts as missing, so with both missing and osoba_br 12 the result is
     * "Osoba 12".
     */
    fun displayName(): String =
        label?.takeIf { it.isNotBlank() }
            ?: naziv?.takeIf { it.isNotBlank() }
            ?: "Osoba $osoba_br"
}
