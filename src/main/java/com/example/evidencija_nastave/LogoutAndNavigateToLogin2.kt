/*
 * Awaits repository logout before navigating, so login opens only after sign-out completes without
 * throwing.
 */
package com.example.evidencija_nastave

import androidx.navigation.NavHostController

private suspend fun logoutAndNavigateToLogin(app: EvidencijaApp, navController: NavHostController) {
    app.container.authRepository.logout()
    navController.navigate("login") { popUpTo(0) { inclusive = true } }
}
