/*
 * Turns an NFC intent into a readable diagnostic report: the tag's ID, its technology list, any
 * NDEF messages carried in the intent extras, and properties read live from each technology the
 * tag supports. parse is the only entry point and drives everything. Each technology block
 * connects, appends a header and its fields, and always closes in finally. A failure is recorded
 * as an error line, so one bad technology never stops the rest. The private helpers pull typed
 * extras across API levels, format NDEF records (decoding Text records or guessing UTF-8), and
 * render bytes as hex.
 */
package com.example.evidencija_nastave.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Build
import java.nio.charset.Charset
import kotlin.text.Charsets

object NfcTagParser {

    /**
     * Returns null only when the intent carries no Tag extra; otherwise it always returns a
     * result, even if every technology read fails.
     */
    fun parse(intent: Intent): NfcScanResult? {
        val tag = extractTag(intent) ?: return null

        val lines = mutableListOf<String>()

        // Basic tag info
        val id = tag.id?.toHexCanonical()
        lines.add("Tag ID (hex): ${id ?: "(nema)"}")
        // Masking with 0xFF turns Kotlin's signed bytes into 0..255, so byte -1 prints as 255
        // rather than -1.
        val idDecimalBytes = tag.id?.joinToString(" ") { (it.toInt() and 0xFF).toString() } ?: "(nema)"
        lines.add("Tag ID (dec bytes): $idDecimalBytes")
        lines.add("Tehnologije: ${tag.techList.joinToString(", ")}")

        // The action line is added only for the three NFC discovery actions; any other action adds
        // nothing.
        when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED -> lines.add("Intent action: ${intent.action}")
        }

        // NDEF messages delivered with the intent extras.
        val ndefMsgsFromIntent = parseNdefFromIntent(intent)
        // Null means the extra was absent; an empty list still adds the section header, followed
        // by no messages.
        if (ndefMsgsFromIntent != null) {
            lines.add("--- NDEF (iz intenta) ---")
            ndefMsgsFromIntent.forEachIndexed { msgIdx, msg ->
                lines.add("Poruka #$msgIdx (${msg.records.size} zapisa)")
                msg.records.forEachIndexed { recIdx, rec ->
                    lines.add(formatNdefRecord(recIdx, rec))
                }
            }
        }

        // Technology-specific details (best-effort; errors are reported per technology).
        Ndef.get(tag)?.let { ndef ->
            try {
                // Android allows only one TagTechnology to be connected to a tag at a time, so
                // each block closes in finally before the next one connects. A tag moved out of
                // range makes connect or a read throw, which becomes an error line.
                ndef.connect()
                lines.add("--- NDEF (s taga) ---")
                lines.add("Type: ${ndef.type}")
                lines.add("Max size: ${ndef.maxSize}")
                lines.add("Writable: ${ndef.isWritable}")
                lines.add("Can make read-only: ${ndef.canMakeReadOnly()}")

                // A formatted tag with no stored message returns null here, which is reported as
                // empty rather than as an error.
                val msg = ndef.ndefMessage
                if (msg == null) {
                    lines.add("NDEF message: (prazno)")
                } else {
                    msg.records.forEachIndexed { idx, rec ->
                        lines.add(formatNdefRecord(idx, rec))
                    }
                }
            } catch (e: Exception) {
                lines.add("NDEF read error: ${e.message}")
            } finally {
                // runCatching drops exceptions from close, so a failing close neither hides the
                // lines already added nor aborts later technologies.
                runCatching { ndef.close() }
            }
        }

        NfcA.get(tag)?.let { a ->
            try {
                a.connect()
                lines.add("--- NfcA ---")
                lines.add("atqa: ${a.atqa.toHex()}")
                // sak is a Short; the mask keeps only its low byte as an unsigned 0..255 value.
                lines.add("sak: ${a.sak.toInt() and 0xFF}")
                lines.add("maxTransceiveLength: ${a.maxTransceiveLength}")
            } catch (e: Exception) {
                lines.add("NfcA error: ${e.message}")
            } finally {
                runCatching { a.close() }
            }
        }

        NfcB.get(tag)?.let { b ->
            try {
                b.connect()
                lines.add("--- NfcB ---")
                lines.add("applicationData: ${b.applicationData?.toHex() ?: "(nema)"}")
                lines.add("protocolInfo: ${b.protocolInfo?.toHex() ?: "(nema)"}")
            } catch (e: Exception) {
                lines.add("NfcB error: ${e.message}")
            } finally {
                runCatching { b.close() }
            }
        }

        NfcF.get(tag)?.let { f ->
            try {
                f.connect()
                lines.add("--- NfcF ---")
                lines.add("manufacturer: ${f.manufacturer.toHex()}")
                lines.add("systemCode: ${f.systemCode.toHex()}")
            } catch (e: Exception) {
                lines.add("NfcF error: ${e.message}")
            } finally {
                runCatching { f.close() }
            }
        }

        NfcV.get(tag)?.let { v ->
            try {
                v.connect()
                lines.add("--- NfcV ---")
                lines.add("dsfId: ${v.dsfId.toInt() and 0xFF}")
                lines.add("responseFlags: ${v.responseFlags.toInt() and 0xFF}")
            } catch (e: Exception) {
                lines.add("NfcV error: ${e.message}")
            } finally {
                runCatching { v.close() }
            }
        }

        IsoDep.get(tag)?.let { dep ->
            try {
                dep.connect()
                lines.add("--- IsoDep ---")
                lines.add("historicalBytes: ${dep.historicalBytes?.toHex() ?: "(nema)"}")
                lines.add("hiLayerResponse: ${dep.hiLayerResponse?.toHex() ?: "(nema)"}")
                lines.add("maxTransceiveLength: ${dep.maxTransceiveLength}")
            } catch (e: Exception) {
                lines.add("IsoDep error: ${e.message}")
            } finally {
                runCatching { dep.close() }
            }
        }

        MifareUltralight.get(tag)?.let { ul ->
            try {
                ul.connect()
                lines.add("--- MifareUltralight ---")
                lines.add("type: ${ul.type}")
                // readPages reads four consecutive 4-byte pages starting at page 0, giving 16
                // bytes, hence the label pages[0..3].
                val pages = ul.readPages(0)
                lines.add("pages[0..3]: ${pages.toHex()}")
            } catch (e: Exception) {
                lines.add("MifareUltralight error: ${e.message}")
            } finally {
                runCatching { ul.close() }
            }
        }

        MifareClassic.get(tag)?.let { mc ->
            try {
                mc.connect()
                lines.add("--- MifareClassic ---")
                lines.add("type: ${mc.type}")
                lines.add("size: ${mc.size}")
                lines.add("sectorCount: ${mc.sectorCount}")
                lines.add("blockCount: ${mc.blockCount}")
                // Sector blocks are not read.
            } catch (e: Exception) {
                lines.add("MifareClassic error: ${e.message}")
            } finally {
                runCatching { mc.close() }
            }
        }

        // tagIdHex is the lowercase form from toHexCanonical, the same string shown in the first
        // report line, or null when the tag has no ID.
        return NfcScanResult(tagIdHex = id, lines = lines)
    }

    private fun extractTag(intent: Intent): Tag? {
        // API 33 added the class-typed getParcelableExtra; older releases need the deprecated
        // untyped overload.
        return if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }
    }

    private fun parseNdefFromIntent(intent: Intent): List<NdefMessage>? {
        val raw = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        } ?: return null

        // Entries that are not NdefMessage are dropped, so an empty or mismatched array yields an
        // empty list rather than null.
        return raw.filterIsInstance<NdefMessage>()
    }

    private fun formatNdefRecord(index: Int, record: NdefRecord): String {
        val tnf = record.tnf
        // Type bytes are shown as ASCII; a missing ID prints as an empty string after id=.
        val type = record.type?.toString(Charsets.US_ASCII).orEmpty()
        val idHex = record.id?.toHex() ?: ""

        val payloadHex = record.payload?.toHex().orEmpty()
        // The standard Text record decoder is tried first; for any other record, the raw payload
        // falls back to the UTF-8 guess.
        val payloadText = decodeNdefText(record) ?: decodeUtf8Guess(record.payload)

        return buildString {
            append("  [$index] TNF=${tnf.toInt()} type=\"$type\" id=$idHex")
            append("\n      payload(hex)=$payloadHex")
            // The text line appears only when some decoding produced non-blank text; otherwise
            // just the hex payload is shown.
            if (!payloadText.isNullOrBlank()) append("\n      payload(text)=$payloadText")
        }
    }

    /**
     * Dekodira standardni NDEF Text (TNF_WELL_KNOWN + RTD_TEXT).
     */
    private fun decodeNdefText(record: NdefRecord): String? {
        if (record.tnf != NdefRecord.TNF_WELL_KNOWN) return null
        if (!record.type.contentEquals(NdefRecord.RTD_TEXT)) return null

        val payload = record.payload ?: return null
        if (payload.isEmpty()) return null

        // The first payload byte is the status byte: bit 7 selects UTF-16 over UTF-8, and the low
        // six bits give the length of the language code that follows.
        val status = payload[0].toInt()
        val isUtf16 = (status and 0x80) != 0
        val langLen = status and 0x3F

        // Java's UTF-16 charset honours a byte-order mark and reads big-endian without one.
        val charset = if (isUtf16) Charset.forName("UTF-16") else Charsets.UTF_8
        // This rejects a language length that runs past the payload. When it exactly fills the
        // payload, the text is an empty string. Example: bytes 02 'e' 'n' 'H' 'i' give langLen 2,
        // start 3, length 2, text "Hi".
        if (1 + langLen > payload.size) return null

        val textBytesStart = 1 + langLen
        val textLen = payload.size - textBytesStart
        return String(payload, textBytesStart, textLen, charset)
    }

    private fun decodeUtf8Guess(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) return null
        // Heuristic: try UTF-8 and accept it only if it has no ASCII control characters besides whitespace.
        val s = runCatching { bytes.toString(Charsets.UTF_8) }.getOrNull() ?: return null
        // This accepts tab, CR, LF, printable ASCII and anything above 127. It rejects other
        // control codes below 32 and DEL (127), so binary payloads usually fall through to null.
        val printable = s.all { it == '\n' || it == '\r' || it == '\t' || it.code in 32..126 || it.code > 127 }
        return if (printable && s.isNotBlank()) s else null
    }

    /**
     * This uses uppercase, two digits per byte with no separator: byte -1 formats as FF, so bytes
     * 04 A1 give "04A1".
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { b -> "%02X".format(b) }

    /**
     * This is the lowercase variant used for the tag ID: the same bytes give "04a1".
     */
    private fun ByteArray.toHexCanonical(): String =
        joinToString(separator = "") { b -> "%02x".format(b) }
}
