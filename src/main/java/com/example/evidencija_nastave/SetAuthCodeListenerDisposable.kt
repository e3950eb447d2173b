package com.example.evidencija_nastave

import androidx.compose.runtime.DisposableEffectResult

/** Clears the auth-code listener when the effect leaves composition. */
internal class SetAuthCodeListenerDisposable(
    private val setAuthCodeListener: (AuthCodeListener?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Null is passed so nothing from the disposed composition stays registered as listener.
        setAuthCodeListener(null)
    }
}
