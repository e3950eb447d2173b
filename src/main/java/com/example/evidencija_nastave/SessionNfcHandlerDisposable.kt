package com.example.evidencija_nastave

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the stored session NFC handler, if any, when the effect leaves composition. */
internal class SessionNfcHandlerDisposable(
    private val sessionNfcHandlerDelegate: MutableState<
            ((uid: String) -> Unit)?
            >,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a stored handler is cleared; when the state is already null it is not written
        // again.
        if (sessionNfcHandlerDelegate.value != null) {
            sessionNfcHandlerDelegate.value = null
        }
    }
}
