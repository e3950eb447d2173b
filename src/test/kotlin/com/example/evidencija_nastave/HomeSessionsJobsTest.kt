package com.example.evidencija_nastave

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.LocalTime

// Tall enough for the whole new-session form (a wider one sends Robolectric's dialogs into a layout loop).
@Config(qualifiers = "h1600dp")
@RunWith(AndroidJUnit4::class)
class HomeSessionsJobsTest {
    private val stub = StubRule()
    private val rule = appComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    private val store get() = stub.app.container.sessionStore

    private fun pick(label: String, item: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForText(item)
        rule.onAllNodesWithText(item).onLast().performClick()
    }

    private fun openSessions(): androidx.test.core.app.ActivityScenario<MainActivity> {
        runBlocking { stub.login("nastavnik") }
        val scenario = stub.launch()
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Otvori prisustvo").performClick()
        rule.waitForText("2026-10-05", substring = true)
        return scenario
    }

    @Test fun homesPickAndKeepSubject() {
        runBlocking { stub.login("nastavnik") }
        val first = stub.launch()
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Otvori prisustvo").assertIsEnabled()
        pick("Predmet", "Baze podataka")
        rule.waitFor { runBlocking { store.selectedPredmet.first()?.predmetBr } == 2 }
        first.close()
        val second = stub.launch()
        rule.waitForText("Uloga: nastavnik")
        rule.waitForText("Baze podataka")
        rule.onNodeWithText("Programiranje 1").assertDoesNotExist()

        second.close()
        runBlocking { store.clearAuth(); stub.login("student") }
        val student = stub.launch()
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Moji rezultati").assertIsEnabled()
        student.close()

        runBlocking { store.clearAuth(); stub.login("prazan") }
        stub.launch()
        rule.waitForText("Nema dostupnih predmeta za vaš račun.")
        rule.onNodeWithText("Otvori prisustvo").assertIsNotEnabled()
        rule.onNodeWithText("Moji rezultati (nastavnik)").assertIsNotEnabled()
    }

    @Test fun sessionsListRefreshAndOpen() {
        openSessions()
        rule.onNodeWithText("2026-10-05 · 10:00–12:00 · Predavanje · Dvorana A · 3 stud.").assertExists()
        rule.onNodeWithText("Baze podataka", substring = true).assertDoesNotExist()
        rule.onNodeWithText("U tijeku").assertDoesNotExist()

        // A session that started this minute is added on the stub meanwhile.
        val now = LocalTime.now().withSecond(0).withNano(0).toString()
        val values = mapOf("predmet" to "1", "prostorija" to "2", "oblik_nastave" to "2",
            "datum" to LocalDate.now().toString(), "vrijeme" to now, "trajanje" to "2")
        runBlocking { stub.app.container.prisustvoRepository.createSession(values, true).getOrThrow() }
        rule.onNodeWithText("Osvježi").performClick()
        rule.waitForText("U tijeku")
        rule.onNodeWithText("Auditorne vježbe · Laboratorij 1", substring = true).assertExists()

        rule.onNodeWithText("2026-10-07", substring = true).performClick()
        rule.waitForText("Prisutni")
        rule.waitForText("Prostorija: Laboratorij 1", substring = true)
    }

    @Test fun newSessionValidationSaveAndOverlap() {
        openSessions()
        rule.onNodeWithText("Novi termin").performClick()
        rule.waitForText("G2")
        rule.onNodeWithText("Programiranje 1").assertExists()
        rule.onNodeWithText("G2").performClick()
        rule.onNodeWithText("G1").performClick()
        rule.onNodeWithText("G1, G2").assertExists()
        rule.onNodeWithText("Spremi").performClick()
        rule.waitForText("Odaberite prostoriju.")

        fun fill(room: String, date: String, time: String) {
            pick("Prostorija", room)
            pick("Oblik nastave", "Predavanje")
            rule.onNodeWithText("Datum (YYYY-MM-DD)").performTextReplacement(date)
            rule.onNodeWithText("Vrijeme početka", substring = true).performTextReplacement(time)
            rule.onNodeWithText("Spremi").performClick()
        }
        fill("Laboratorij 1", "2026-11-02", "09:00")
        rule.waitForText("2026-11-02 · 09:00–11:00 · Predavanje · Laboratorij 1 · 0 stud.")
        rule.onNodeWithText("Spremi").assertDoesNotExist()

        rule.onNodeWithText("Novi termin").performClick()
        rule.waitForText("G2")
        fill("Dvorana A", "2026-10-05", "11:00")
        rule.waitForText("Prostorija je zauzeta u to vrijeme", substring = true)
        rule.onNodeWithText("Nastavi unatoč kolizijama").performClick()
        rule.waitForText("2026-10-05 · 11:00–13:00 · Predavanje · Dvorana A · 0 stud.")
        assertEquals(5, runBlocking { stub.app.container.prisustvoRepository.sessions(1).getOrThrow().sessions.size })
    }
}
