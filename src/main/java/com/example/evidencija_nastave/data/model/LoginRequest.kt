package com.example.evidencija_nastave.data.model

data class LoginRequest(
    val username: String,
    val password: String,
)
