package com.example.evidencija_nastave

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginJobsTest {
    private val stub = StubRule()
    private val rule = appComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    private val http = OkHttpClient.Builder().followRedirects(false).build()
    private val store get() = stub.app.container.sessionStore

    private fun startAai(address: String) {
        rule.waitForText("Prijava putem AAI@EduHR")
        rule.onNodeWithText("Adresa poslužitelja").performTextReplacement(address)
        rule.onNodeWithText("Prijava putem AAI@EduHR").performClick()
    }

    @Test fun storedSessionDecidesStartScreen() {
        val first = stub.launch()
        rule.waitForText("Prijava putem AAI@EduHR")
        first.close()
        runBlocking { stub.login("nastavnik") }
        val second = stub.launch()
        rule.waitForText("Uloga: nastavnik")
        second.close()
        runBlocking { store.clearAuth(); stub.login("student") }
        stub.launch()
        rule.waitForText("Možete pregledavati vlastite rezultate i prisutnost.")
    }

    @Test fun aaiLoginThroughBrowserAndDeepLink() {
        val scenario = stub.launch()
        startAai(stub.stub.url.trimEnd('/'))
        rule.waitFor { shadowOf(stub.app).peekNextStartedActivity() != null }
        val browser = shadowOf(stub.app).nextStartedActivity
        assertEquals("${stub.stub.url}auth/aai/mobile/", browser.data.toString())
        assertEquals(stub.stub.url, runBlocking { store.baseUrl.first() })

        // Playing the browser: follow the sign-in page to its redirect and hand it to the app.
        val location = http.newCall(Request.Builder().url(browser.data.toString()).build()).execute()
            .use { it.header("Location")!! }
        scenario.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(location)))

        rule.waitForText("Uloga: nastavnik")
        rule.onNodeWithText("Ivan Horvat").assertExists()
        assertTrue(runBlocking { store.session.first()!!.canTeacher })
    }

    @Test fun loginErrorsShowOnLoginScreen() {
        val scenario = stub.launch()
        startAai(" ")
        rule.waitForText("Unesite adresu Django servera.")
        startAai("http://")
        rule.waitForText("Neispravna adresa servera", substring = true)

        stub.stub.aaiEnabled = false
        startAai(stub.stub.url)
        rule.waitForText("AAI prijava nije uključena na ovom serveru.")

        scenario.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("evidencija://aai-callback?code=nepoznat")))
        rule.waitForText("Neispravan ili istekao AAI kod.")
    }

    @Test fun logoutEndsServerSessionAndClearsBackStack() {
        runBlocking { stub.login("nastavnik") }
        val scenario = stub.launch()
        rule.waitForText("Odjava")
        val token = runBlocking { store.session.first()!!.token }
        rule.onNodeWithText("Odjava").performClick()
        rule.waitForText("Prijava putem AAI@EduHR")

        assertNull(runBlocking { store.session.first() })
        val me = Request.Builder().url("${stub.stub.url}api/mobile/me/").header("Authorization", "Bearer $token").build()
        assertEquals(401, http.newCall(me).execute().use { it.code })
        // Nothing is left behind login, so Back goes to the system and leaves the app.
        scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
    }
}
