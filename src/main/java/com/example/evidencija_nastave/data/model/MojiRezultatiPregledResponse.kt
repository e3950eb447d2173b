/*
 * Holds one combined result payload: a success flag, error texts, a student, a subject option, a
 * label, a note, statistics and five row lists. Every field has a default, so a bare instance has
 * ok false, null fields and empty lists.
 */
package com.example.evidencija_nastave.data.model

/**
 * The five list fields keep rows as maps from string keys to nullable values, so callers read each
 * column by key and must check its type.
 */
data class MojiRezultatiPregledResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val student: MobilePersonDto? = null,
    val predmet: PredmetOptionDto? = null,
    val sk_god_label: String? = null,
    val napomena: String? = null,
    val stats_error: String? = null,
    val stats: StatsDto? = null,
    val prisutnost_sazetak: List<Map<String, Any?>> = emptyList(),
    val prisutnost_detaljno: List<Map<String, Any?>> = emptyList(),
    val izostanci: List<Map<String, Any?>> = emptyList(),
    val izostanci_datumi: List<Map<String, Any?>> = emptyList(),
    val izostanci_detaljno: List<Map<String, Any?>> = emptyList(),
)
