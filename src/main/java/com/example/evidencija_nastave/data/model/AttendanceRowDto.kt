/*
 * Holds one attendance row and builds its list id, title and subtitle, falling back when fields
 * are null or blank.
 */
package com.example.evidencija_nastave.data.model

data class AttendanceRowDto(
    val id: Int? = null,
    val prisutnost_br: Int? = null,
    val session_id: Int? = null,
    val osoba_br: Int? = null,
    val osoba: String? = null,
    val kategorija: String? = null,
    val kategorija_label: String? = null,
    val grupa: String? = null,
    val is_present: Boolean = true
) {
    /**
     * Prefers id, then prisutnost_br, and returns 0 when both are null, so such rows share the id
     * 0.
     */
    fun rowId(): Int = id ?: prisutnost_br ?: 0

    /**
     * A blank osoba counts as null, so with no name and osoba_br 7 the title is "Osoba 7", and
     * with neither it is "Osoba ?".
     */
    fun displayName(): String {
        osoba?.takeIf { it.isNotBlank() }?.let { return it }
        return "Osoba ${osoba_br ?: "?"}"
    }

    /**
     * Second line of the row: category and group, or null when neither is set.
     */
    fun displaySubtitle(): String? = listOfNotNull(
        (kategorija_label?.takeIf { it.isNotBlank() } ?: kategorija)?.takeIf { it.isNotBlank() },
        grupa?.takeIf { it.isNotBlank() }?.let { "Grupa: $it" },
    ).joinToString(" · ").ifBlank { null }
}
