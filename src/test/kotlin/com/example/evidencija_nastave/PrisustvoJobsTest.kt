package com.example.evidencija_nastave

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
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

// Tall enough for the whole dialogs (a wider one sends Robolectric's dialogs into a layout loop).
@Config(qualifiers = "h1600dp")
@RunWith(AndroidJUnit4::class)
class PrisustvoJobsTest {
    private val stub = StubRule()
    private val rule = appComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    private val store get() = stub.app.container.sessionStore
    private val repo get() = stub.app.container.prisustvoRepository
    // The add dialog's checkboxes; the first is "Odaberi sve".
    private val selectAll = isToggleable() and hasAnySibling(hasText("Odaberi sve", substring = true))

    private fun presentInSession1() = runBlocking { repo.rows(1).getOrThrow().rows.mapNotNull { it.osoba_br } }

    private fun pick(label: String, item: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForText(item)
        rule.onAllNodesWithText(item).onLast().performClick()
    }

    private fun openSessions() {
        runBlocking { stub.login("nastavnik") }
        stub.launch()
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Otvori prisustvo").performClick()
        rule.waitForText("2026-10-05", substring = true)
    }

    private fun openSession1() {
        openSessions()
        rule.onNodeWithText("2026-10-05", substring = true).performClick()
        rule.waitForText("Kovač Ana")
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
    }

    @Test fun sessionsListRefreshAndOpen() {
        openSessions()
        rule.onNodeWithText("2026-10-05 · 10:00–12:00 · Predavanje · Dvorana A · 3 stud.").assertExists()
        rule.onNodeWithText("U tijeku").assertDoesNotExist()

        // A session started this minute is added meanwhile.
        val now = LocalTime.now().withSecond(0).withNano(0).toString()
        val values = mapOf("predmet" to "1", "prostorija" to "2", "oblik_nastave" to "2", "datum" to LocalDate.now().toString(), "vrijeme" to now)
        runBlocking { repo.createSession(values, true).getOrThrow() }
        rule.onNodeWithText("Osvježi").performClick()
        rule.waitForText("U tijeku")

        rule.onNodeWithText("2026-10-07", substring = true).performClick()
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

        rule.onNodeWithText("Novi termin").performClick()
        rule.waitForText("G2")
        fill("Dvorana A", "2026-10-05", "11:00")
        rule.waitForText("Prostorija je zauzeta u to vrijeme", substring = true)
        rule.onNodeWithText("Nastavi unatoč kolizijama").performClick()
        rule.waitForText("2026-10-05 · 11:00–13:00 · Predavanje · Dvorana A · 0 stud.")
        assertEquals(5, runBlocking { repo.sessions(1).getOrThrow().sessions.size })
    }

    @Test fun detailSelectClearAndDelete() {
        openSession1()
        rule.onNodeWithText("Programiranje 1 · 2026-10-05 · 10:00").assertExists()
        rule.onNodeWithText("Prostorija: Dvorana A · Predavanje · Grupe: G1, G2 · Prisutnih: 3").assertExists()
        rule.onNodeWithText("Student · Grupa: G2").assertExists()

        rule.onNodeWithText("Kovač Ana").performClick()
        rule.onAllNodes(isToggleable())[0].performClick() // Babić Marko's checkbox
        rule.waitForText("Odabrano: 2")
        rule.onNodeWithText("Poništi").performClick()
        rule.waitFor { rule.onAllNodesWithText("Odabrano", substring = true).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Kovač Ana").performClick()
        rule.onNodeWithText("Babić Marko").performClick()
        rule.onNodeWithText("Obriši").performClick()
        rule.waitFor { rule.onAllNodesWithContentDescription("Ukloni").fetchSemanticsNodes().size == 1 }
        assertEquals(listOf(204), presentInSession1())

        rule.onAllNodesWithContentDescription("Ukloni")[0].performClick()
        rule.waitForText("Nema prisutnih. Dodajte putem grupa, pojedinačno ili X-icom.")
        assertEquals(emptyList<Int>(), presentInSession1())
    }

    @Test fun addAttendeesByGroupsOrSearch() {
        openSession1()
        rule.onNodeWithText("+ Dodaj").performClick()
        rule.waitForText("Odaberi sve (3)")
        listOf("Jurić Lucija (0036500003)", "Knežević Ema (0036500005)", "Petrović Ivan (0036500006)", "Spremi (3)")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Horvat Ivan").assertExists() // the teacher picker's default
        rule.onAllNodes(selectAll)[0].performClick()
        rule.waitForText("Spremi (0)")
        rule.onAllNodes(selectAll)[0].performClick()
        rule.waitForText("Spremi (3)")

        rule.onNodeWithText("Pojedinačno").performClick()
        rule.waitForText("Nema kandidata.")
        rule.onNodeWithText("Ime ili JMBAG").performTextReplacement("Vuk")
        rule.onNodeWithText("Traži").performClick()
        rule.waitForText("Vuković Sara (0036500007)")
        rule.onNodeWithText("Spremi (1)").performClick()
        rule.waitForText("Vuković Sara")
        rule.onNodeWithText("Horvat Ivan").assertExists()
        assertEquals(listOf(100, 201, 202, 204, 207), presentInSession1().sorted())
    }
}
