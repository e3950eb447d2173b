package com.example.evidencija_nastave

import androidx.navigation.NavHostController

// Navigates to the login screen and clears the whole back stack.
fun navigateToLogin(navController: NavHostController) {
    // Inclusive pop leaves no earlier screen behind login for Back to return to.
    navController.navigate("login") { popUpTo(0) { inclusive = true } }
}
