/*
 * Holds a reply with role, student flags, the caller's own MobilePersonDto, PredmetOptionDto
 * options and label lists; defaults give false flags, empty lists and nulls.
 */
package com.example.evidencija_nastave.data.model

data class MojiRezultatiMetaResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val role: String? = null,
    val is_student: Boolean = false,
    val can_pick_student: Boolean = false,
    val self: MobilePersonDto? = null,
    val predmeti: List<PredmetOptionDto> = emptyList(),
    val sk_god_labels: List<String> = emptyList(),
    val current_sk_god_label: String? = null,
)
