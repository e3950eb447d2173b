/*
 * Exercises the attendance-session rules through the app's container objects, which StubRule backs
 * with a running server and a login as the given user. Each test gets repositories and view models
 * from the container and drives them directly. Asynchronous state is awaited either with
 * runBlocking or by idling the Robolectric main looper until uiState shows the expected value. One
 * test points the base URL at a MockWebServer to script error answers. Another wraps ApiService to
 * hold one response back, which controls the order in which candidate loads finish.
 */
package com.example.evidencija_nastave

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.model.AttendanceRowDto
import com.example.evidencija_nastave.data.model.CreateSessionResponse
import com.example.evidencija_nastave.data.model.IdNameDto
import com.example.evidencija_nastave.data.model.OblikOptionDto
import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet
import com.example.evidencija_nastave.data.model.TerminDto
import com.example.evidencija_nastave.data.repo.PrisustvoRepository
import com.example.evidencija_nastave.ui.prisustvo.AddMode
import com.example.evidencija_nastave.ui.prisustvo.CreateTerminForm
import com.example.evidencija_nastave.ui.prisustvo.SessionDetailViewModel
import com.example.evidencija_nastave.ui.prisustvo.SessionsViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class PrisustvoRulesTest {
    /**
     * The rule runs around each test, so every test starts with cleared auth, the base URL saved
     * and a fresh login as this user.
     */
    @get:Rule val stub = StubRule("nastavnik")

    /**
     * A getter rather than a stored value, so each access goes through stub.app to the running
     * test's application.
     */
    private val container get() = stub.app.container

    @Test fun storedSubjectKeptOnlyWhileOffered() = runBlocking {
        val repo = container.predmetScopeRepository
        val options = listOf(PredmetOptionDto(1, "Programiranje 1"), PredmetOptionDto(2, "Baze podataka"))
        val first = SelectedPredmet(1, "Programiranje 1")
        suspend fun check(current: SelectedPredmet?, list: List<PredmetOptionDto>) =
            repo.ensureValidSelection(list, current).also { assertEquals(it, container.sessionStore.selectedPredmet.first()) }

        // With nothing stored, the first option (id 1) is chosen.
        assertEquals(first, check(null, options))
        // Kept while offered (named as listed), else the first.
        assertEquals(SelectedPredmet(2, "Baze podataka"), check(SelectedPredmet(2, "Stari naziv"), options))
        // Id 9 is not among the options, so the choice falls back to id 1.
        assertEquals(first, check(SelectedPredmet(9, "Fizika"), options))
        // An empty list yields null, even for a subject that was valid a moment before.
        assertNull(check(first, emptyList()))
    }

    @Test fun newSessionFormReportsFirstMissingField() {
        val vm = SessionsViewModel.factory(container.prisustvoRepository, container.predmetScopeRepository).create(SessionsViewModel::class.java)
        val full = CreateTerminForm(IdNameDto(predmet_br = 1), IdNameDto(prostorija_br = 1), OblikOptionDto(1), "2026-11-02", "09:00")
        // Each form is set with updateForm and then submitted, and only createError is collected.
        // The expected list shows a fixed check order (subject, room, form of teaching, then date
        // and time) with only the first missing field reported. For example, the second form lacks
        // room, oblik and vrijeme but reports only the room. A time of a single space also counts
        // as missing.
        val errors = listOf(
            full.copy(predmet = null, prostorija = null, oblik = null, datum = ""), full.copy(prostorija = null, oblik = null, vrijeme = ""),
            full.copy(oblik = null, datum = ""), full.copy(vrijeme = " "),
        ).map { form -> vm.updateForm { form }; vm.submitCreate(); vm.uiState.value.createError }
        assertEquals(listOf("Odaberite predmet.", "Odaberite prostoriju.", "Odaberite oblik nastave.", "Unesite datum i vrijeme."), errors)
    }

    @Test fun overlapAnswerAsksForConfirmation() {
        // Three 409 answers: a JSON body with an error text, a JSON body without one, and a body
        // that is not JSON.
        val bodies = listOf("""{"ok":false,"error":"Zauzeto."}""", """{"ok":false}""", "zauzeto")
            .map { MockResponse().setResponseCode(409).setBody(it) }
        // use shuts the server down only after runBlocking has waited for all three calls.
        val results = MockWebServer().use { server ->
            bodies.forEach(server::enqueue)
            runBlocking {
                // Saving the server's address as the base URL sends the repository's requests
                // there. There is one createSession call per queued response, answered in order.
                container.sessionStore.saveBaseUrl(server.url("/").toString())
                bodies.map { container.prisustvoRepository.createSession(mapOf("predmet" to "1")) }
            }
        }
        // A 409 with a JSON body becomes a successful result with needs_confirm set, and the
        // server's error text is kept when present.
        assertEquals(listOf(CreateSessionResponse(error = "Zauzeto.", needs_confirm = true), CreateSessionResponse(needs_confirm = true)),
            results.take(2).map { it.getOrThrow() })
        // A body that cannot be parsed becomes a failure with a fixed overlap message instead of a
        // confirmation request.
        assertEquals("Preklapanje termina u prostoriji.", results[2].exceptionOrNull()!!.message)
    }

    @Test fun sessionTimeRange() {
        fun range(vrijeme: String?, trajanje: Any?) = TerminDto(1, vrijeme = vrijeme, trajanje = trajanje).timeRange()
        // trajanje may be a number or a string with a decimal comma. For example, 1,5 hours from
        // 08:15 ends at 09:45, and 2 hours from 23:30 wraps past midnight to 01:30.
        assertEquals(listOf("10:00–12:00", "08:15–09:45", "23:30–01:30"), listOf(range("10:00", 2.0), range("08:15", "1,5"), range("23:30", 2)))
        // A missing, unparseable or zero duration leaves only the start time, and a missing start
        // gives an empty string.
        assertEquals(listOf("10:00", "10:00", "10:00", ""), listOf(range("10:00", null), range("10:00", "dva"), range("10:00", 0), range(null, 2)))
    }

    /**
     * Steps the main looper until done holds, giving up after 10 seconds without failing; the
     * assertions that follow catch a timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The sleep gives work on other threads, such as network calls, time to post results
        // before the next idle.
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    private fun detailVm(sessionId: Int) = SessionDetailViewModel.factory(sessionId, container.prisustvoRepository, container.predmetScopeRepository)
        .create(SessionDetailViewModel::class.java)
    private val SessionDetailViewModel.s get() = uiState.value

    @Test fun rowAndCandidateSelection() {
        val vm = detailVm(1)
        // The view model loads its rows by itself after creation.
        idleUntil { vm.s.rows.isNotEmpty() }
        // Toggling row 1 twice cancels out, which leaves only row 3.
        vm.toggleRow(1); vm.toggleRow(3); vm.toggleRow(1)
        assertEquals(setOf(3), vm.s.selectedIds)
        // Rows are keyed by id, else by prisutnost_br.
        assertEquals(listOf(7, 5, 0), listOf(AttendanceRowDto(7, 5), AttendanceRowDto(prisutnost_br = 5), AttendanceRowDto()).map { it.rowId() })

        // Group candidates come all preselected, with the stub's default teacher.
        vm.openAdd(AddMode.GRUPE)
        idleUntil { !vm.s.loadingCandidates }
        val all = setOf(203, 205, 206)
        assertEquals(all to 100, vm.s.selectedCandidateIds to vm.s.selectedTeacherId)
        // Toggling removes a selected id, and selectAllCandidates(false) then clears the whole
        // set.
        vm.toggleCandidate(205)
        assertEquals(setOf(203, 206), vm.s.selectedCandidateIds)
        vm.selectAllCandidates(false)
        assertEquals(emptySet<Int>(), vm.s.selectedCandidateIds)
    }

    @Test fun latestAddModeFillsCandidates() {
        val api = container.api()
        val groupsHeld = CompletableDeferred<Unit>()
        // Delegates every call to the container's ApiService except prisustvoCandidates.
        val held = object : ApiService by api {
            // The group answer is fetched but not returned until groupsHeld completes, so it
            // arrives after the individual answer.
            override suspend fun prisustvoCandidates(sessionId: Int, mode: String, query: String) =
                api.prisustvoCandidates(sessionId, mode, query).also { if (mode == AddMode.GRUPE.apiValue) groupsHeld.await() }
        }
        val vm = SessionDetailViewModel(1, PrisustvoRepository { held }, container.predmetScopeRepository)
        vm.openAdd(AddMode.GRUPE)
        // Switching mode before the group load returns starts a second, individual load.
        vm.setAddMode(AddMode.POJEDINACNO)
        // Waits for the individual load only, while the group load is still parked.
        idleUntil { !vm.s.loadingCandidates }
        val single = vm.s.candidates.map { it.osoba_br }
        // Releasing the late group answer must leave the candidates unchanged, so only the answer
        // for the latest mode may fill them.
        groupsHeld.complete(Unit)
        ShadowLooper.idleMainLooper()
        assertEquals(single, vm.s.candidates.map { it.osoba_br })
    }

    @Test fun savingNobodyRecordsOnlyANeededTeacher() {
        // The expectations show that session 1 has no teacher row yet and session 2 already has
        // one.
        val (noTeacherYet, withTeacher) = detailVm(1) to detailVm(2)
        listOf(noTeacherYet, withTeacher).forEach { it.openAdd(AddMode.POJEDINACNO) }
        idleUntil { !noTeacherYet.s.loadingCandidates && !withTeacher.s.loadingCandidates }
        // Saving with nobody selected still saves on session 1, adding the default teacher (id
        // 100) next to 201, 202 and 204.
        noTeacherYet.saveAdd()
        idleUntil { !noTeacherYet.s.showAdd && !noTeacherYet.s.loading }
        assertEquals(listOf(100, 201, 202, 204), noTeacherYet.s.rows.mapNotNull { it.osoba_br }.sorted())
        withTeacher.saveAdd()
        // On session 2, where a teacher is already recorded, saving nobody is refused with this
        // message.
        assertEquals("Odaberite barem jednu osobu.", withTeacher.s.addError)
    }
}
