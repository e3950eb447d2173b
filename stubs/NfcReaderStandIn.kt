// NfcReaderStandIn: a plain stand-in for the NFC card reader, a device that is not here. Robolectric
// plays the phone: [install] makes the host report NFC present and enabled (Robolectric's NfcAdapter
// shadow), [scan] builds the Intent the system delivers for a tapped tag (a Tag with the given id
// bytes and technologies) and hands it to MainActivity as the system does for its foreground dispatch.
package stubs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.evidencija_nastave.MainActivity
import org.robolectric.Shadows.shadowOf

object NfcReaderStandIn {
    /** NFC present and enabled; call before MainActivity is created (it reads the adapter in onCreate). */
    fun install(context: Context = ApplicationProvider.getApplicationContext()) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
    }

    /** The Intent of a tag scan; [techs] are TagTechnology codes (NfcA, as on an X-ica, by default). */
    fun intent(id: ByteArray, techs: IntArray = intArrayOf(TagTechnology.NFC_A)): Intent {
        // The system adds each technology's extras; NfcA's are the card's ATQA and SAK.
        val extras = techs.map {
            if (it == TagTechnology.NFC_A) bundleOf(NfcA.EXTRA_ATQA to byteArrayOf(0x44, 0x03), NfcA.EXTRA_SAK to 0x20.toShort())
            else Bundle()
        }
        val tag = Tag.createMockTag(id, techs, extras.toTypedArray(), 1L)
        return Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag)
            .putExtra(NfcAdapter.EXTRA_ID, id)
    }

    /** Taps a tag with [hexId] (e.g. "04a1b2c3d4") on the phone while MainActivity is open. */
    fun scan(scenario: ActivityScenario<MainActivity>, hexId: String) = scenario.onActivity {
        val id = hexId.chunked(2).map { b -> b.toInt(16).toByte() }.toByteArray()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent(id))
    }
}
