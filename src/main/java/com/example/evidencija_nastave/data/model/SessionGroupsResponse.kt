/*
 * Group codes result; omitted fields default to ok false, no codes and null error.
 */
package com.example.evidencija_nastave.data.model

data class SessionGroupsResponse(
    val ok: Boolean = false,
    val codes: List<String> = emptyList(),
    val error: String? = null
)
