/*
 * Holds a start-info reply with ok and enabled flags, an optional start path, a redirect URI and
 * error text, each with a default.
 */
package com.example.evidencija_nastave.data.model

data class AaiStartInfoResponse(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val start_path: String? = null,
    val redirect_uri: String? = null,
    val error: String? = null
)
