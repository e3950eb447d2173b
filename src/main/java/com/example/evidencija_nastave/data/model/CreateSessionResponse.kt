/*
 * Reply with ok, optional error, optional session_id and a needs_confirm flag.
 */
package com.example.evidencija_nastave.data.model

data class CreateSessionResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val session_id: Int? = null,
    val needs_confirm: Boolean = false
)
