package com.example.evidencija_nastave.data.model

/**
 * Odgovor na mobilnu prijavu: token, uloga i zastavice pristupa uz korisnika i osobu.
 */
data class MobileAuthResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val token: String? = null,
    val role: String? = null,
    val is_student: Boolean = false,
    val can_teacher: Boolean = false,
    val can_student_portal: Boolean = false,
    val user: MobileUserDto? = null,
    val person: MobilePersonDto? = null,
)
