package com.example.evidencija_nastave.data.model

/**
 * Profil osobe; sva polja mogu izostati.
 */
data class MobilePersonDto(
    val osoba_br: Int? = null,
    val ime: String? = null,
    val prezime: String? = null,
    val full_name: String? = null,
    val student: String? = null,
    val JMBAG: String? = null,
    val lokalni_br: String? = null,
    val kategorija: String? = null,
    val aaiuid: String? = null,
) {
    /**
     * Ime za prikaz iz dostupnih polja, redom: `student` -> `full_name`
     * -> prezime+ime -> `Osoba {osoba_br}`.
     */
    fun displayName(): String {
        // A blank value falls through to the next source instead of being shown.
        student?.takeIf { it.isNotBlank() }?.let { return it }
        full_name?.takeIf { it.isNotBlank() }?.let { return it }
        // Surname comes first, e.g. "Horvat Ana". Blank joins fall back, and a null osoba_br gives
        // "Osoba " with a trailing space.
        return listOfNotNull(prezime, ime).joinToString(" ").ifBlank {
            "Osoba ${osoba_br ?: ""}"
        }
    }
}
