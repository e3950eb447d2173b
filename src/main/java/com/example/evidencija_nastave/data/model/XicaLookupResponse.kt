/*
 * Lookup result whose fields all have defaults, so absent values read as false or null.
 */
package com.example.evidencija_nastave.data.model

data class XicaLookupResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val found: Boolean = false,
    val xica_uid: String? = null,
    val message: String? = null,
    val person: XicaPersonDetailDto? = null,
)
