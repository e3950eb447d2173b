/*
 * Pairs a name with one of two optional id fields.
 */
package com.example.evidencija_nastave.data.model

data class IdNameDto(
    val predmet_br: Int? = null,
    val prostorija_br: Int? = null,
    val naziv: String? = null
) {
    fun id(): Int = predmet_br ?: prostorija_br ?: 0
    /**
     * For example, a blank naziv with null predmet_br and prostorija_br 3 gives "#3".
     */
    fun displayName(): String = naziv?.takeIf { it.isNotBlank() } ?: "#${id()}"
}
