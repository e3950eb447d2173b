/*
 * Checks the results screen end to end. A teacher or student logs in against the server StubRule
 * starts, MainActivity is launched, and the Compose tree is driven until a WebView loads the
 * embedded results page. RuleChain makes StubRule the outer rule, so the server and login are set
 * up before the compose rule and torn down after it. The loaded URL is read from Robolectric's
 * WebView shadow. The page is fetched with OkHttp using the cookies the app left in CookieManager,
 * which shows a web session was set up. The remaining tests build ResultsViewModel directly to
 * check subject resolution and when a URL is produced.
 */
package com.example.evidencija_nastave

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet
import com.example.evidencija_nastave.ui.results.ResultsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ResultsJobsTest {
    private val stub = StubRule()
    private val rule = appComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    private val http = OkHttpClient()
    private val container get() = stub.app.container

    /**
     * Searches the view tree depth first for the first WebView, returning null if there is none.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findWebView() } }

    private fun ActivityScenario<MainActivity>.loadedUrl(): String? {
        var url: String? = null
        // onActivity runs the block on the main thread before returning, so url is set before it
        // is read.
        onActivity { a -> url = a.window.decorView.findWebView()?.let { shadowOf(it).lastLoadedUrl } }
        return url
    }

    /**
     * Sends the cookies CookieManager holds for url, so the page is served within the session the
     * app set up.
     */
    private fun page(url: String): String = http.newCall(
        Request.Builder().url(url).header("Cookie", CookieManager.getInstance().getCookie(url)).build()
    ).execute().use { it.body!!.string() }

    @Test fun teacherPicksStudentAndSeesTheirPage() {
        runBlocking { stub.login("nastavnik") }
        val scenario = stub.launch()
        rule.waitForText("Uloga: nastavnik")
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Predmet").performClick()
        // onLast picks one match in case the text appears more than once.
        rule.onAllNodesWithText("Baze podataka").onLast().performClick()
        rule.onNodeWithText("Moji rezultati (nastavnik)").performClick()

        rule.waitForText("Sara Vuković")
        // Once the student list shows, CookieManager already holds a sessionid cookie for the
        // server.
        assertTrue(CookieManager.getInstance().getCookie(stub.stub.url).contains("sessionid="))
        rule.onNodeWithText("Student").performTextReplacement("ana")
        // Waiting for the other student to disappear ensures the filter has applied before the
        // click.
        rule.waitFor { rule.onAllNodesWithText("Sara Vuković").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Ana Kovač").performClick()

        // The URL carries the chosen subject (2) and student (201), with sk_god_label left empty.
        val url = "${stub.stub.url}moji-rezultati/?embed=1&predmet_br=2&sk_god_label=&student_id=201"
        rule.waitFor { scenario.loadedUrl() == url }
        assertTrue(page(url).contains("Baze podataka — Kovač Ana"))
        assertTrue(page(url).contains("Prisutan: 1 · Odsutan: 0"))

        // Changing the subject drops the chosen student: the student list shows again and no
        // WebView remains.
        rule.onNodeWithText("Baze podataka").performClick()
        rule.onAllNodesWithText("Programiranje 1").onLast().performClick()
        rule.waitForText("Marko Babić")
        assertNull(scenario.loadedUrl())
        rule.onNodeWithText("Nazad").performClick()
        rule.waitForText("Uloga: nastavnik")
    }

    @Test fun studentSeesOwnPageRightAway() {
        runBlocking { stub.login("student") }
        val scenario = stub.launch()
        rule.waitForText("Programiranje 1")
        rule.onNodeWithText("Moji rezultati").performClick()
        val url = "${stub.stub.url}moji-rezultati/?embed=1&predmet_br=1&sk_god_label="
        rule.waitFor { scenario.loadedUrl() == url }
        // A student gets no student field, and the URL carries no student_id.
        rule.onNodeWithText("Student").assertDoesNotExist()
        assertTrue(page(url).contains("Programiranje 1 — Kovač Ana"))
    }

    private fun resultsVm(): ResultsViewModel = ResultsViewModel.factory(
        container.resultsRepository, container.predmetScopeRepository, container.sessionStore,
    ).create(ResultsViewModel::class.java)

    /**
     * Steps the main looper until done holds, and fails if it still does not hold after 10
     * seconds.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test fun subjectResolution() {
        // Subject 2 is stored before the view model is built.
        runBlocking { stub.login("student"); container.sessionStore.saveSelectedPredmet(SelectedPredmet(2, "Baze podataka")) }
        val kept = resultsVm()
        idleUntil { !kept.uiState.value.loading }
        assertEquals(2, kept.uiState.value.selectedPredmet?.predmet_br)

        // A stored subject no longer offered gives way to the first one, which is stored.
        runBlocking { container.sessionStore.saveSelectedPredmet(SelectedPredmet(99, "Stari")) }
        val fallback = resultsVm()
        idleUntil { !fallback.uiState.value.loading }
        assertEquals(1, fallback.uiState.value.selectedPredmet?.predmet_br)
        // The fallback subject is also written back to the session store.
        assertEquals(1, runBlocking { container.sessionStore.selectedPredmet.first()?.predmetBr })

        // After clearAuth, the login is as prazan, for whom the expectations show no subjects and
        // therefore no URL.
        runBlocking { container.sessionStore.clearAuth(); stub.login("prazan") }
        val none = resultsVm()
        idleUntil { !none.uiState.value.loading }
        assertNull(none.uiState.value.selectedPredmet)
        assertNull(none.uiState.value.webUrl)
    }

    @Test fun urlOnlyOnceWebSessionIsReady() {
        runBlocking { stub.login("student") }
        // The server forgets the token: the web session is refused, and a later pick builds no URL.
        val token = runBlocking { container.sessionStore.session.first()!!.token }
        http.newCall(Request.Builder().url("${stub.stub.url}api/mobile/logout/").header("Authorization", "Bearer $token")
            .post("".toRequestBody()).build()).execute().close()
        val vm = resultsVm()
        idleUntil { !vm.uiState.value.loading }
        assertEquals("Niste prijavljeni ili je prijava istekla.", vm.uiState.value.error)
        vm.selectPredmet(PredmetOptionDto(1, "Programiranje 1"))
        // The pick builds no URL because the web session was refused.
        assertNull(vm.uiState.value.webUrl)

        // Waiting for the pick's save keeps it from racing the login and refresh below.
        idleUntil { runBlocking { container.sessionStore.selectedPredmet.first() } != null } // the pick's save done
        runBlocking { stub.login("student") }
        // After a fresh login, refresh sets up the web session and builds the URL for the subject
        // picked earlier.
        vm.refresh()
        idleUntil { vm.uiState.value.webUrl != null }
        assertEquals("${stub.stub.url}moji-rezultati/?embed=1&predmet_br=1&sk_god_label=", vm.uiState.value.webUrl)
    }
}
