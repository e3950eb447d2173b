/*
 * Tests the in-app update flow. The app asks a version endpoint about newer builds and offers one
 * in a dialog. When installs are not allowed, it opens the unknown-sources settings; it then
 * downloads the APK into files/updates and starts the package installer. Robolectric shadows set
 * the install permission and record started activities, so tests can grant or refuse it and answer
 * the settings screen with a result. Most tests set the version answer on StubRule's server. One
 * uses a throttled MockWebServer to see progress, and offerDecisions calls
 * AppUpdateHelper.offerIfNeeded directly.
 */
package com.example.evidencija_nastave

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.evidencija_nastave.data.model.MobileVersionResponse
import com.example.evidencija_nastave.update.AppUpdateHelper
import com.example.evidencija_nastave.update.AppUpdateOffer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateJobsTest {
    private val stub = StubRule()
    private val rule = appComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * Sets the install permission the package manager reports when the app checks it.
     */
    private fun allowInstalls(allowed: Boolean) = shadowOf(stub.app.packageManager).setCanRequestPackageInstalls(allowed)

    /** "Ažuriraj" without permission: the settings screen for this package is started for a result. */
    private fun updateAskingPermission(scenario: ActivityScenario<MainActivity>, grant: Boolean) {
        rule.onNodeWithText("Ažuriraj").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.action)
            assertEquals("package:com.example.evidencija_nastave", started.intent.dataString)
            // Popping the copy recorded on the application shadow leaves later checks seeing only
            // the installer intent.
            assertEquals(started.intent, shadowOf(stub.app).nextStartedActivity)
            // The permission changes before the result arrives, and the result code is
            // RESULT_CANCELED either way. The app therefore has to re-check the permission itself.
            allowInstalls(grant)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        }
    }

    @Test fun offerPermissionDownloadAndInstall() {
        // Code 2 is newer than the installed build, which offerDecisions shows to be code 1.
        stub.stub.versionCode = 2
        stub.stub.versionName = "2.0"
        val scenario = stub.launch()
        rule.waitForText("Nova verzija aplikacije")
        rule.onNodeWithText("Verzija 2.0 je dostupna.").assertExists()
        rule.onNodeWithText("Ispravci pogrešaka.").assertExists()
        rule.onNodeWithText("Kasnije").assertExists()

        allowInstalls(false)
        updateAskingPermission(scenario, grant = true)
        // The download runs asynchronously, so the test waits for the installer intent to be
        // recorded.
        rule.waitFor { shadowOf(stub.app).peekNextStartedActivity() != null }
        val install = shadowOf(stub.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through the FileProvider authority as a content URI, with a read
        // grant so the installer can open it.
        assertEquals("content://com.example.evidencija_nastave.fileprovider/updates/update.apk", install.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The saved file must match the served bytes exactly.
        assertArrayEquals(stub.stub.apkBytes, File(stub.app.filesDir, "updates/update.apk").readBytes())
        rule.waitFor { rule.onAllNodes(hasText("Nova verzija aplikacije")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun downloadShowsProgressWhenPermissionIsThere() = MockWebServer().use { server ->
        // A slow server, so the dialog's progress is seen part way. The activity is closed before the
        // download ends: only one test may reach the installer, FileProvider keeps its first files dir.
        server.dispatcher = object : Dispatcher() {
            // Version requests get an offer whose download_url points back at this server. Every
            // other path serves the APK at 16384 bytes per 2 seconds.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/api/mobile/version/"))
                MockResponse().setBody("""{"ok":true,"version_code":2,"version_name":"2.0","download_url":"${server.url("/u.apk")}"}""")
            else MockResponse().setBody(Buffer().write(stub.stub.apkBytes)).throttleBody(16384, 2, TimeUnit.SECONDS)
        }
        runBlocking { stub.app.container.sessionStore.saveBaseUrl(server.url("/").toString()) }
        allowInstalls(true)
        val scenario = stub.launch()
        rule.waitForText("Nova verzija aplikacije")
        rule.onNodeWithText("Ažuriraj").performClick()
        // A value strictly between 0 and 1 shows that progress is reported during the download,
        // not only at its ends.
        rule.waitFor { rule.onAllNodes(partialProgress).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Preuzima se verzija 2.0.").assertExists()
        scenario.close()
    }

    /**
     * Declared below its use, but as a property it is set when the test instance is built, before
     * any test runs.
     */
    private val partialProgress = SemanticsMatcher("progress between 0 and 1") { node ->
        node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current?.let { it > 0f && it < 1f } == true
    }

    @Test fun offerDecisions() {
        val app = stub.app
        // Builds a version answer and asks whether it should be offered to the installed build.
        fun offer(code: Int, min: Int = 1, force: Boolean = false, url: String? = "http://x/a.apk") =
            AppUpdateHelper.offerIfNeeded(app, MobileVersionResponse(ok = true, version_code = code, version_name = "v$code",
                min_supported_code = min, force_update = force, download_url = url, release_notes = "n"))
        assertEquals(AppUpdateOffer("v2", "n", forceUpdate = false, downloadUrl = "http://x/a.apk"), offer(2))
        assertEquals(true, offer(2, force = true)?.forceUpdate)
        // A minimum supported code above the installed one forces the update even without
        // force_update.
        assertEquals(true, offer(3, min = 2)?.forceUpdate)
        assertNull(offer(1))
        // Without a newer version there is no offer, whatever min and force say.
        assertNull(offer(1, min = 2, force = true))
        // An empty download URL gives no offer.
        assertNull(offer(2, url = ""))
    }

    @Test fun forcedOfferRefusedPermissionAndFailedDownload() {
        stub.stub.versionCode = 2
        stub.stub.forceUpdate = true
        // With the APK unavailable, the download fails with HTTP 404.
        stub.stub.apkAvailable = false
        val scenario = stub.launch()
        rule.waitForText("Ova nadogradnja je obavezna za nastavak rada.")
        // A forced offer has no Kasnije button, and pressing Back leaves the dialog open.
        rule.onNodeWithText("Kasnije").assertDoesNotExist()
        Espresso.pressBack()
        rule.waitForText("Nova verzija aplikacije")

        // Back from settings without permission: no download.
        allowInstalls(false)
        updateAskingPermission(scenario, grant = false)
        // A refused permission keeps the dialog open and starts no download.
        rule.onNodeWithText("Nova verzija aplikacije").assertExists()

        allowInstalls(true)
        rule.onNodeWithText("Ažuriraj").performClick()
        rule.waitForText("Nadogradnja nije uspjela")
        rule.onNodeWithText("Preuzimanje nije uspjelo (HTTP 404).").assertExists()
        // No installer intent was started after the failure.
        assertNull(shadowOf(stub.app).peekNextStartedActivity())
        rule.onNodeWithText("U redu").performClick()
        // Dismissing the error brings the forced offer back.
        rule.waitForText("Ova nadogradnja je obavezna za nastavak rada.")
    }
}
