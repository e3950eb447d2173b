package com.example.evidencija_nastave

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun noSessionShowsLogin() {
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Prijava putem AAI@EduHR").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Adresa poslužitelja").assertIsDisplayed()
    }
}
