/*
 * Lets code that expects a plain no-argument function drop the container's cached API client on
 * call.
 */
package com.example.evidencija_nastave

import com.example.evidencija_nastave.data.AppContainer

/**
 * Function reference to [AppContainer.invalidateApiClient].
 */
internal class InvalidateApiClientRef(
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        container.invalidateApiClient()
    }
}
