/*
 * Wraps a list of TerminDto sessions, empty when built without arguments.
 */
package com.example.evidencija_nastave.data.model

data class SessionsResponse(
    val sessions: List<TerminDto> = emptyList()
)
