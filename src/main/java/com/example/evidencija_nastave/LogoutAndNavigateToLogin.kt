/*
 * Signs the user out, then opens login once the suspending logout returns.
 */
package com.example.evidencija_nastave

import androidx.navigation.NavHostController

private suspend fun logoutAndNavigateToLogin(app: EvidencijaApp, navController: NavHostController) {
    app.container.authRepository.logout()
    // Back cannot return to earlier screens after this.
    navController.navigate("login") { popUpTo(0) { inclusive = true } }
}
