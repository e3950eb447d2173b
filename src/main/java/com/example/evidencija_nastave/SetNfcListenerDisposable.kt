package com.example.evidencija_nastave

import androidx.compose.runtime.DisposableEffectResult

/** Clears the NFC listener when the effect leaves composition. */
internal class SetNfcListenerDisposable(
    private val setNfcListener: (NfcScanListener?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Null is passed so nothing from the disposed composition stays registered as listener.
        setNfcListener(null)
    }
}
