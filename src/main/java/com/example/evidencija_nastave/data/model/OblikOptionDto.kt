/*
 * Pairs a number with an optional name. displayName falls back to "Oblik 3" for number 3 when
 * naziv is null or blank, such as "  ".
 */
package com.example.evidencija_nastave.data.model

data class OblikOptionDto(
    val oblik_nastave_br: Int,
    val naziv: String? = null,
) {
    fun displayName(): String = naziv?.takeIf { it.isNotBlank() } ?: "Oblik $oblik_nastave_br"
}
