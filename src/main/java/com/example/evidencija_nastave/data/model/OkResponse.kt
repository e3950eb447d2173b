/*
 * Reports only success or failure: ok defaults to false and error may stay null.
 */
package com.example.evidencija_nastave.data.model

data class OkResponse(
    val ok: Boolean = false,
    val error: String? = null,
)
