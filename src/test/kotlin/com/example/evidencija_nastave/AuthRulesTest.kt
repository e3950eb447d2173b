package com.example.evidencija_nastave

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.data.AppContainer
import com.example.evidencija_nastave.data.model.AuthSession
import com.example.evidencija_nastave.ui.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    @get:Rule val stub = StubRule()

    private fun loginVm() = LoginViewModel.factory(stub.app.container.authRepository, InvalidateApiClientRef(stub.app.container))
        .create(LoginViewModel::class.java)

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test fun passwordLoginGivesSessionOrServerError() {
        val vm = loginVm()
        idleUntil { vm.uiState.value.serverUrl == stub.stub.url } // the stored address is read first
        var session: AuthSession? = null
        vm.onUsernameChange("student")
        vm.login { session = it }
        assertFalse(vm.uiState.value.loading) // a blank password sends nothing

        vm.onPasswordChange("kriva")
        vm.login { session = it }
        idleUntil { vm.uiState.value.error != null }
        assertEquals("Pogrešno korisničko ime ili lozinka.", vm.uiState.value.error)

        vm.onPasswordChange("lozinka")
        vm.login { session = it }
        idleUntil { session != null }
        assertEquals("Ana Kovač", session!!.displayName)
        assertEquals(true, session!!.isStudent)
    }

    private fun loginAgainst(vararg responses: MockResponse): List<Result<AuthSession>> = MockWebServer().use { server ->
        responses.forEach(server::enqueue)
        runBlocking {
            stub.app.container.sessionStore.saveBaseUrl(server.url("/").toString())
            responses.map { stub.app.container.authRepository.login("x", "y") }
        }
    }

    @Test fun displayNameOrderAndErrorBodies() {
        val ok = """"ok":true,"token":"t","user":{"username":"ahorvat","first_name":"Ana","last_name":"Horvat"}"""
        val results = loginAgainst(
            MockResponse().setBody("""{$ok,"person":{"full_name":"Horvat Ana dr."}}"""),
            MockResponse().setBody("""{$ok}"""),
            MockResponse().setBody("""{"ok":true,"token":"t","user":{"username":"ahorvat"}}"""),
            MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"Nema pristupa"}"""),
            MockResponse().setResponseCode(500).setBody("{}"),
            MockResponse().setBody("""{"ok":true}"""),
        )
        assertEquals(listOf("Horvat Ana dr.", "Ana Horvat", "ahorvat"), results.take(3).map { it.getOrThrow().displayName })
        assertEquals(
            listOf("Nema pristupa", "Prijava nije uspjela. (500).", "Prijava nije uspjela."),
            results.drop(3).map { it.exceptionOrNull()!!.message },
        )
    }

    @Test fun baseUrlNormalization() {
        assertEquals("https://127.0.0.1:8000/", AppContainer.normalizeBaseUrl(" 127.0.0.1:8000 "))
        assertEquals("https://fakultet.hr/evidencija/", AppContainer.normalizeBaseUrl("https://fakultet.hr/evidencija"))
        assertEquals("https://attendance.example/", AppContainer.normalizeBaseUrl(""))
        assertThrows(IllegalArgumentException::class.java) { AppContainer.normalizeBaseUrl("http://") }
    }
}
