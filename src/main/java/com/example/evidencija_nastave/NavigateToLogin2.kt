package com.example.evidencija_nastave

import androidx.navigation.NavHostController

/**
 * Private to this file, so calls in this file resolve to this copy.
 */
private fun navigateToLogin(navController: NavHostController) {
    navController.navigate("login") { popUpTo(0) { inclusive = true } }
}
