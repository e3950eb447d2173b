package com.example.evidencija_nastave.data.model

/**
 * Carries the one-time code from the AAI redirect.
 */
data class AaiExchangeRequest(
    val code: String,
)
