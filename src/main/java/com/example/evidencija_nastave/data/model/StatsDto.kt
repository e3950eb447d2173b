/*
 * Holds three values typed Any?, each null by default, so readers must check their type before
 * use.
 */
package com.example.evidencija_nastave.data.model

data class StatsDto(
    val ukupno: Any? = null,
    val konacna_ocjena: Any? = null,
    val ocjena: Any? = null
)
