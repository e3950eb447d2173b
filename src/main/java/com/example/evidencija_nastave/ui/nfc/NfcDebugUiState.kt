/*
 * Holds one immutable snapshot of the NFC debug screen: last scan, whether a lookup runs, and its
 * outcome.
 */
package com.example.evidencija_nastave.ui.nfc

import com.example.evidencija_nastave.data.model.XicaPersonDetailDto
import com.example.evidencija_nastave.nfc.NfcScanResult

data class NfcDebugUiState(
    val lastScan: NfcScanResult? = null,
    val lookingUp: Boolean = false,
    val person: XicaPersonDetailDto? = null,
    val lookupMessage: String? = null,
    val lookupError: String? = null,
)
