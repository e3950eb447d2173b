/*
 * Holds a signed-in user's token, names and role, plus three permission flags, and every field is
 * required.
 */
package com.example.evidencija_nastave.data.model

data class AuthSession(
    val token: String,
    val username: String,
    val displayName: String,
    val role: String,
    val isStudent: Boolean,
    val canTeacher: Boolean,
    val canStudentPortal: Boolean
)
