// AppStart: the start command's host part, not app code. Robolectric plays the Android device: this
// starts the stub server (StubServer.kt), points the app at it through its stored server address,
// launches MainActivity and prints the stub's address and the text of the screen that shows.
// Run: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.EvidencijaApp
import com.example.evidencija_nastave.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStart {
  @get:Rule val compose = createEmptyComposeRule()

  @Test fun start() {
    val stub = StubServer.start(System.getProperty("stub.port")?.toIntOrNull() ?: 0)
    println("Stub server: ${stub.url}")
    val app = ApplicationProvider.getApplicationContext<EvidencijaApp>()
    runBlocking { app.container.sessionStore.saveBaseUrl(stub.url) }
    ActivityScenario.launch(MainActivity::class.java).use {
      val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
      compose.waitUntil(20_000) { compose.onAllNodes(hasText).fetchSemanticsNodes().size > 1 }
      compose.waitForIdle()
      println("--- screen ---")
      compose.onAllNodes(hasText).fetchSemanticsNodes().forEach { node ->
        val field = if (SemanticsProperties.EditableText in node.config) ": ${node.config[SemanticsProperties.EditableText]}" else ""
        println(node.config[SemanticsProperties.Text].joinToString(" ") + field)
      }
    }
    stub.stop()
  }
}
