package com.example.evidencija_nastave.data.model

/**
 * `user` polje u odgovoru na mobilnu prijavu.
 */
data class MobileUserDto(
    val id: Int? = null,
    val username: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
)
