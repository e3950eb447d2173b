/*
 * Holds a version-check reply: whether an update exists or is forced, target and minimum version
 * codes, download link, notes or error.
 */
package com.example.evidencija_nastave.data.model

data class MobileVersionResponse(
    val ok: Boolean = false,
    val update_available: Boolean = false,
    val version_code: Int? = null,
    val version_name: String? = null,
    val min_supported_code: Int? = null,
    val force_update: Boolean = false,
    val download_url: String? = null,
    val release_notes: String? = null,
    val error: String? = null,
)
