package com.example.evidencija_nastave

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * Starts the stub server and points the app's stored server address at it; with [user], logs in
 * through the app's own AuthRepository. [launch] starts MainActivity as the launcher does.
 */
class StubRule(private val user: String? = null) : ExternalResource() {
    lateinit var stub: StubServer
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    val app: EvidencijaApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        stub = StubServer.start()
        runBlocking {
            app.container.sessionStore.clearAuth()
            app.container.sessionStore.saveBaseUrl(stub.url)
            if (user != null) login(user)
        }
    }

    suspend fun login(username: String) = app.container.authRepository.login(username, "lozinka").getOrThrow()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    override fun after() {
        scenarios.forEach { it.close() }
        stub.stop()
    }
}

/**
 * The test rule's default effect dispatcher is unconfined, so a composition coroutine would go on
 * on whatever thread resumed it (OkHttp's, DataStore's); a standard one keeps it on the main
 * thread, as the app's own dispatcher does.
 */
fun appComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** Waits for [condition], letting the main looper run what the app posts to it meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    ShadowLooper.idleMainLooper()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Hands [intent] to the running MainActivity as the system does for a singleTop activity. */
fun ActivityScenario<MainActivity>.deliver(intent: Intent) = onActivity {
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
}
