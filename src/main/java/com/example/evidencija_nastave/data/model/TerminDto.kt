package com.example.evidencija_nastave.data.model

/**
 * Termin nastave; prisutnost se veže uz `session_id`.
 */
data class TerminDto(
    val session_id: Int,
    val label: String? = null,
    val predmet_br: Int? = null,
    val predmet: String? = null,
    val datum: String? = null,
    val vrijeme: String? = null,
    val trajanje: Any? = null,
    val prostorija: String? = null,
    val oblik_nastave: String? = null,
    val nacin_unosa: String? = null,
    val sk_god_label: String? = null,
    val grupe: String? = null,
    val napomena: String? = null,
    val has_attendance: Boolean = false,
    val attendance_count: Int = 0,
    val is_current: Boolean = false,
) {
    /** Naslov kartice. */
    fun title(): String =
        label?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(predmet, datum, vrijeme).joinToString(" · ").ifBlank { "Termin $session_id" }

    /** Detaljni opis (subtitle ispod naslova). */
    fun subtitle(): String = listOfNotNull(
        prostorija?.takeIf { it.isNotBlank() }?.let { "Prostorija: $it" },
        oblik_nastave?.takeIf { it.isNotBlank() },
        grupe?.takeIf { it.isNotBlank() }?.let { "Grupe: $it" },
        "Prisutnih: $attendance_count",
    ).joinToString(" · ")

    /**
     * Sažetak u jednom retku:
     * `datum` · `vrijeme–kraj` · oblik · prostor · napomena · broj prisutnih.
     */
    fun listSummary(): String {
        // A blank range is dropped below, so a missing time leaves no empty slot.
        val range = timeRange()
        return listOfNotNull(
            datum?.takeIf { it.isNotBlank() },
            range.takeIf { it.isNotBlank() },
            oblik_nastave?.takeIf { it.isNotBlank() },
            prostorija?.takeIf { it.isNotBlank() },
            napomena?.takeIf { it.isNotBlank() },
            "$attendance_count stud.",
        ).joinToString(" · ")
    }

    /**
     * Raspon termina u formatu `HH:mm–HH:mm`: početak `vrijeme`, trajanje `trajanje` u satima.
     * Ako trajanja nema ili nije broj, vraća samo početak; bez `vrijeme` vraća prazan niz.
     */
    fun timeRange(): String {
        val start = vrijeme?.trim()?.takeIf { it.isNotBlank() } ?: return ""
        val hours = trajanjeHours() ?: return start
        val end = addHoursToHm(start, hours) ?: return start
        // A duration under one minute, or a whole number of days, gives end equal to start, so
        // only the start is shown.
        return if (end == start) start else "$start–$end"
    }

    /** Trajanje kao decimalan broj sati (`2`, `2.5`, `"2"` ili `"2,5"`); `null` ako nije parsabilno ili ≤ 0. */
    private fun trajanjeHours(): Double? {
        val raw = trajanje ?: return null
        val value = when (raw) {
            is Number -> raw.toDouble()
            else -> raw.toString().trim().replace(',', '.').toDoubleOrNull() ?: return null
        }
        return value.takeIf { it > 0.0 }
    }

    /** `HH:mm` + `hours` → `HH:mm` (ciklično unutar jednog dana ako prijeđe ponoć). */
    private fun addHoursToHm(hm: String, hours: Double): String? {
        val parts = hm.split(':')
        // A value without ':' such as "14" is rejected; anything after the second part is ignored.
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Minutes are truncated, not rounded: 1.75 h adds 105 min, but 0.01 h adds 0, leaving end
        // equal to start.
        val totalMinutes = h * 60 + m + (hours * 60).toInt()
        // The double modulo keeps the hour in 0..23, so 23:30 plus 2 h gives 1530 min, hour 25 %
        // 24 = 1, "01:30".
        val endH = ((totalMinutes / 60) % 24 + 24) % 24
        val endM = totalMinutes % 60
        return "%02d:%02d".format(endH, endM)
    }
}
