/*
 * Reply with ok, optional error and the deleted count, zero by default.
 */
package com.example.evidencija_nastave.data.model

data class DeleteAttendanceResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val deleted: Int = 0
)
