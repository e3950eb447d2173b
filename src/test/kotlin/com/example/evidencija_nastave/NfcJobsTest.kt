package com.example.evidencija_nastave

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.NfcReaderStandIn
import java.util.concurrent.TimeUnit

// The repeat guard reads System.currentTimeMillis: instrumenting its package lets Robolectric's clock
// drive it (see NfcRulesTest). A tall screen shows every row of the session.
@Config(instrumentedPackages = ["com.example.evidencija_nastave.ui.prisustvo"], qualifiers = "h1000dp")
@RunWith(AndroidJUnit4::class)
class NfcJobsTest {
    private val stub = StubRule("nastavnik")
    private val rule = appComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun present(session: Int) = runBlocking { stub.app.container.prisustvoRepository.rows(session).getOrThrow().rows.map { it.osoba_br } }

    private fun openSession1() {
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Otvori prisustvo").performClick()
        rule.waitForText("2026-10-05", substring = true)
        rule.onAllNodesWithText("2026-10-05", substring = true).onFirst().performClick()
        rule.waitForText("Kovač Ana")
    }

    @Test fun withoutNfcScreensSaySo() {
        stub.launch()
        openSession1()
        rule.onNodeWithText("NFC nije dostupan na uređaju.").assertExists()
        rule.onNodeWithText("Natrag").performClick()
        rule.onNodeWithText("Nazad").performClick()
        rule.onNodeWithText("Ekran za NFC detekciju").performClick()
        rule.waitForText("Ovaj uređaj nema NFC hardver.")
    }

    @Test fun xicaScanInSession() {
        NfcReaderStandIn.install()
        val scenario = stub.launch()
        openSession1()
        rule.onNodeWithText("Prislonite X-icu na telefon za upis prisutnosti.").assertExists()

        NfcReaderStandIn.scan(scenario, "04c9d0e1f2")
        rule.waitForText("Prisutnost zabilježena: Petrović Ivan.")
        rule.waitForText("Petrović Ivan") // the new row
        // The same card again within 2.5 s is ignored: were it handled, its scan would still be
        // running when the unknown card comes, and that one would be dropped.
        NfcReaderStandIn.scan(scenario, "04c9d0e1f2")
        NfcReaderStandIn.scan(scenario, "04deadbeef")
        rule.waitForText("UID 04deadbeef nije u bazi. Odaberite postojeću osobu.")
        rule.onNodeWithText("Nepoznata X-ica").assertExists()
        rule.waitForText("Horvat Ivan")
        rule.onNodeWithText("Pretraga").performTextInput("Jur")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS) // the pause in typing
        rule.waitFor { !has("Horvat Ivan") && has("Jurić Lucija") }
        rule.onNodeWithText("Jurić Lucija", substring = true).performClick()
        rule.onNodeWithText("Poveži i dodaj").performClick()
        rule.waitForText("X-ica povezana: Jurić Lucija.")
        assertEquals(1, present(1).count { it == 203 })

        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS)
        NfcReaderStandIn.scan(scenario, "04c9d0e1f2")
        rule.waitForText("Petrović Ivan je već na popisu.")
        NfcReaderStandIn.scan(scenario, "04DEADBEEF")
        rule.waitForText("Jurić Lucija je već na popisu.")
    }

    @Test fun nfcDebugScreen() {
        NfcReaderStandIn.install()
        val scenario = stub.launch()
        openSession1()
        rule.onNodeWithText("Natrag").performClick()
        rule.onNodeWithText("Nazad").performClick()
        rule.onNodeWithText("Ekran za NFC detekciju").performClick()
        rule.waitForText("Još nema očitanja.")

        NfcReaderStandIn.scan(scenario, "04c9d0e1f2")
        rule.waitForText("Ime i prezime: Ivan Petrović", substring = true)
        listOf("Tag ID (hex): 04c9d0e1f2", "Tag ID (dec bytes): 4 201 208 225 242", "Tehnologije: android.nfc.tech.NfcA",
            "osoba_br: 206", "X-ica UID: 04c9d0e1f2").forEach { assertTrue(it, has(it)) }
        assertFalse(206 in present(1)) // the session screen left behind gets no scans

        NfcReaderStandIn.scan(scenario, "04deadbeef")
        rule.waitForText("UID nije u bazi.", substring = true)
        assertFalse(has("Ivan Petrović"))
        rule.onNodeWithText("Očisti").performClick()
        rule.waitForText("Još nema očitanja.")
    }
}
