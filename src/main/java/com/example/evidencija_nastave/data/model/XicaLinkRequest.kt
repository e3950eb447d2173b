/*
 * Bundles session_id, osoba_br and xica_uid into one immutable request value.
 */
package com.example.evidencija_nastave.data.model

data class XicaLinkRequest(
    val session_id: Int,
    val osoba_br: Int,
    val xica_uid: String,
)
