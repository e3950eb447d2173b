package com.example.evidencija_nastave

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.nfc.NfcTagParser
import com.example.evidencija_nastave.ui.nfc.NfcDebugViewModel
import com.example.evidencija_nastave.ui.prisustvo.SessionDetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.NfcReaderStandIn
import java.util.concurrent.TimeUnit

// The session screen's repeat guard reads System.currentTimeMillis; instrumenting its package lets
// Robolectric's clock drive it, so the test moves time instead of sleeping.
@Config(instrumentedPackages = ["com.example.evidencija_nastave.ui.prisustvo"])
@RunWith(AndroidJUnit4::class)
class NfcRulesTest {
    @get:Rule val stub = StubRule("nastavnik")
    private val repo get() = stub.app.container.prisustvoRepository

    private fun idleUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun sessionVm(id: Int) = SessionDetailViewModel.factory(id, repo, stub.app.container.predmetScopeRepository)
        .create(SessionDetailViewModel::class.java).also { vm -> idleUntil { !vm.uiState.value.loading } }

    private fun present(id: Int) = runBlocking { repo.rows(id).getOrThrow().rows.map { it.osoba_br } }

    @Test fun tagParsingGivesCanonicalIdAndDecodesNdefText() {
        assertNull(NfcTagParser.parse(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)))
        val utf16 = byteArrayOf(0x82.toByte(), 'h'.code.toByte(), 'r'.code.toByte()) + "Čaša".toByteArray(Charsets.UTF_16BE)
        val ndef = NdefMessage(arrayOf(
            NdefRecord.createTextRecord("hr", "Ana Kovač"),
            NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), utf16),
        ))
        val intent = NfcReaderStandIn.intent(byteArrayOf(0x04, 0xA1.toByte(), 0xFE.toByte()))
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(ndef))
        val scan = NfcTagParser.parse(intent)!!
        assertEquals("04a1fe", scan.tagIdHex)
        assertTrue(scan.lines.containsAll(listOf("Tag ID (hex): 04a1fe", "Tag ID (dec bytes): 4 161 254",
            "Tehnologije: android.nfc.tech.NfcA", "--- NDEF (iz intenta) ---", "Poruka #0 (2 zapisa)")))
        val text = scan.asText()
        assertTrue(text, text.contains("payload(text)=Ana Kovač"))
        assertTrue(text, text.contains("payload(text)=Čaša"))
    }

    @Test fun uidIsNormalizedAndRepeatsWithin2500msAreIgnored() {
        val vm = sessionVm(1)
        vm.onNfcTag(" :: ")
        assertFalse(vm.uiState.value.scanningXica)
        vm.onNfcTag("04:C9:D0:E1:F2")
        idleUntil { vm.uiState.value.rows.any { it.osoba_br == 206 } }
        assertEquals("Prisutnost zabilježena: Petrović Ivan.", vm.uiState.value.statusMessage)

        vm.clearStatusMessage()
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS)
        vm.onNfcTag("04c9d0e1f2")
        assertFalse(vm.uiState.value.scanningXica)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        vm.onNfcTag("04c9d0e1f2")
        idleUntil { !vm.uiState.value.scanningXica }
        assertEquals("Petrović Ivan je već na popisu.", vm.uiState.value.statusMessage)
        assertEquals(1, present(1).count { it == 206 })
    }

    @Test fun scanStatusBranchesAndLinking() {
        val vm = sessionVm(4)
        vm.onNfcTag("04deadbeef")
        idleUntil { vm.uiState.value.linkOptions.isNotEmpty() }
        assertTrue(vm.uiState.value.showLinkXica)
        assertEquals("04deadbeef", vm.uiState.value.pendingXicaUid)
        vm.onNfcTag("04a1b2c3d4") // ignored while the link dialog is open
        assertFalse(vm.uiState.value.scanningXica)
        vm.confirmLinkXica()
        assertEquals("Odaberite osobu iz popisa.", vm.uiState.value.linkError)
        vm.setLinkQuery("Kne")
        assertFalse(vm.uiState.value.loadingLinkOptions) // searched only after a pause in typing
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        idleUntil { vm.uiState.value.linkOptions.size == 1 }
        assertEquals(listOf(205), vm.uiState.value.linkOptions.map { it.osoba_br })
        vm.selectLinkPerson(205)
        vm.confirmLinkXica()
        idleUntil { !vm.uiState.value.showLinkXica }
        assertEquals("X-ica povezana: Knežević Ema.", vm.uiState.value.statusMessage)
        assertEquals(listOf(205), present(4))

        val missing = sessionVm(99)
        missing.onNfcTag("04a1b2c3d4")
        idleUntil { !missing.uiState.value.scanningXica }
        assertEquals("Termin 99 ne postoji.", missing.uiState.value.error)
        assertNull(missing.uiState.value.statusMessage)

        val debug = NfcDebugViewModel.factory(repo).create(NfcDebugViewModel::class.java)
        debug.onScan(NfcTagParser.parse(NfcReaderStandIn.intent(ByteArray(0)))!!)
        assertFalse(debug.uiState.value.lookingUp)
        assertEquals("Tag ID nije pročitan — lookup u bazi nije moguć.", debug.uiState.value.lookupMessage)
    }
}
