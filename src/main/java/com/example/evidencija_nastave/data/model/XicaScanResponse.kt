/*
 * Holds a scan reply; every field has a default of false, null or zero, so any subset can be
 * supplied.
 */
package com.example.evidencija_nastave.data.model

data class XicaScanResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val status: String? = null,
    val xica_uid: String? = null,
    val message: String? = null,
    val created: Int = 0,
    val linked: Boolean = false,
    val person: CandidatePersonDto? = null
)
