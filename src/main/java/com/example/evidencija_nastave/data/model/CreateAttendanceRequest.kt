/*
 * Request body for session_id, where osobe, osoba_br and nastavnik_br may each be null.
 */
package com.example.evidencija_nastave.data.model

data class CreateAttendanceRequest(
    val session_id: Int,
    val osobe: List<Int>? = null,
    val osoba_br: Int? = null,
    val nastavnik_br: Int? = null
)
