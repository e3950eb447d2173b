/*
 * Reply with ok, optional error and created and skipped counts, both zero by default.
 */
package com.example.evidencija_nastave.data.model

data class CreateAttendanceResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val created: Int = 0,
    val skipped: Int = 0
)
