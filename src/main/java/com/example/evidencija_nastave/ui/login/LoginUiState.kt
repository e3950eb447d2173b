/*
 * Holds one immutable snapshot of the login form plus its loading and error flags.
 */
package com.example.evidencija_nastave.ui.login

data class LoginUiState(
    val serverUrl: String = "https://records.example/",
    val username: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val aaiLoading: Boolean = false,
    val error: String? = null
)
