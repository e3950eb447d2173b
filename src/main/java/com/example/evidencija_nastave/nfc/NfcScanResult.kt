package com.example.evidencija_nastave.nfc

/**
 * One scanned tag: its canonical lowercase hex id (null when the tag exposes none) and the dump
 * lines built by [NfcTagParser].
 */
data class NfcScanResult(
    val tagIdHex: String?,
    val lines: List<String>,
) {
    fun asText(): String = lines.joinToString("\n")
}
