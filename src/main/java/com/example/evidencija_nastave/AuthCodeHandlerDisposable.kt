package com.example.evidencija_nastave

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the stored auth-code handler, if any, when the effect leaves composition. */
internal class AuthCodeHandlerDisposable(
    private val authCodeHandlerDelegate: MutableState<AuthCodeListener?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Writes only when a handler is stored; an already-null state is left untouched, so
        // repeated disposal is harmless.
        if (authCodeHandlerDelegate.value != null) {
            authCodeHandlerDelegate.value = null
        }
    }
}
