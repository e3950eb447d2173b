package com.example.evidencija_nastave

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.data.model.CreateSessionResponse
import com.example.evidencija_nastave.data.model.IdNameDto
import com.example.evidencija_nastave.data.model.OblikOptionDto
import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet
import com.example.evidencija_nastave.data.model.TerminDto
import com.example.evidencija_nastave.ui.prisustvo.CreateTerminForm
import com.example.evidencija_nastave.ui.prisustvo.SessionsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PrisustvoRulesTest {
    @get:Rule val stub = StubRule("nastavnik")

    private val container get() = stub.app.container

    @Test fun storedSubjectKeptOnlyWhileOffered() = runBlocking {
        val repo = container.predmetScopeRepository
        val options = listOf(PredmetOptionDto(1, "Programiranje 1"), PredmetOptionDto(2, "Baze podataka"))
        val stored = suspend { container.sessionStore.selectedPredmet.first() }

        assertEquals(SelectedPredmet(1, "Programiranje 1"), repo.ensureValidSelection(options, null))
        assertEquals(SelectedPredmet(1, "Programiranje 1"), stored())
        // A subject still offered is kept, its name taken from the list.
        assertEquals(SelectedPredmet(2, "Baze podataka"), repo.ensureValidSelection(options, SelectedPredmet(2, "Stari naziv")))
        assertEquals(SelectedPredmet(2, "Baze podataka"), stored())
        // One no longer offered is replaced by the first; an empty list clears the choice.
        assertEquals(SelectedPredmet(1, "Programiranje 1"), repo.ensureValidSelection(options, SelectedPredmet(9, "Fizika")))
        assertEquals(SelectedPredmet(1, "Programiranje 1"), stored())
        assertNull(repo.ensureValidSelection(emptyList(), SelectedPredmet(1, "Programiranje 1")))
        assertNull(stored())
    }

    @Test fun newSessionFormReportsFirstMissingField() {
        val vm = SessionsViewModel.factory(container.prisustvoRepository, container.predmetScopeRepository)
            .create(SessionsViewModel::class.java)
        val errors = mutableListOf<String?>()
        fun submit(form: CreateTerminForm) {
            vm.updateForm { form }
            vm.submitCreate()
            errors += vm.uiState.value.createError
        }
        val full = CreateTerminForm(
            predmet = IdNameDto(predmet_br = 1), prostorija = IdNameDto(prostorija_br = 1),
            oblik = OblikOptionDto(1), datum = "2026-11-02", vrijeme = "09:00",
        )
        submit(full.copy(predmet = null, prostorija = null, oblik = null, datum = ""))
        submit(full.copy(prostorija = null, oblik = null, vrijeme = ""))
        submit(full.copy(oblik = null, datum = ""))
        submit(full.copy(vrijeme = " "))
        assertEquals(
            listOf("Odaberite predmet.", "Odaberite prostoriju.", "Odaberite oblik nastave.", "Unesite datum i vrijeme."),
            errors,
        )
    }

    @Test fun overlapAnswerAsksForConfirmation() {
        val bodies = listOf(
            MockResponse().setResponseCode(409).setBody("""{"ok":false,"error":"Prostorija je zauzeta.","needs_confirm":true}"""),
            MockResponse().setResponseCode(409).setBody("""{"ok":false}"""),
            MockResponse().setResponseCode(409),
            MockResponse().setResponseCode(409).setBody("zauzeto"),
            MockResponse().setResponseCode(400).setBody("""{"ok":false,"error":"Neispravan datum."}"""),
            MockResponse().setBody("""{"ok":false}"""),
        )
        val results = MockWebServer().use { server ->
            bodies.forEach(server::enqueue)
            runBlocking {
                container.sessionStore.saveBaseUrl(server.url("/").toString())
                bodies.map { container.prisustvoRepository.createSession(mapOf("predmet" to "1")) }
            }
        }
        assertEquals(
            listOf(CreateSessionResponse(error = "Prostorija je zauzeta.", needs_confirm = true), CreateSessionResponse(needs_confirm = true)),
            results.take(2).map { it.getOrThrow() },
        )
        assertEquals(
            listOf("Preklapanje termina u prostoriji.", "Preklapanje termina u prostoriji.", "Neispravan datum.", "Kreiranje termina nije uspjelo."),
            results.drop(2).map { it.exceptionOrNull()!!.message },
        )
    }

    @Test fun sessionTimeRange() {
        fun range(vrijeme: String?, trajanje: Any?) = TerminDto(1, vrijeme = vrijeme, trajanje = trajanje).timeRange()
        assertEquals("10:00–12:00", range("10:00", 2.0))
        assertEquals("08:15–09:45", range("08:15", "1,5"))
        assertEquals("23:30–01:30", range("23:30", 2))
        assertEquals(listOf("10:00", "10:00", "10:00", "10:00", ""),
            listOf(range("10:00", null), range("10:00", "dva"), range("10:00", 0), range("10:00", 24), range(null, 2)))
    }
}
