/*
 * Holds a session id and an X-ica UID, and neither field may be null.
 */
package com.example.evidencija_nastave.data.model

data class XicaScanRequest(
    val session_id: Int,
    val xica_uid: String
)
