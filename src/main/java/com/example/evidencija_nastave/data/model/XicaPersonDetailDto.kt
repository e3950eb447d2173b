/*
 * Holds one person's record, with every field nullable and defaulting to null so an instance can
 * be built from any subset of fields. displayName picks a readable name through a chain of
 * fallbacks. debugLines builds labelled text lines from that name and from each non-blank field,
 * preferring the label or combined-group variant over its raw counterpart.
 */
package com.example.evidencija_nastave.data.model

data class XicaPersonDetailDto(
    val osoba_br: Int? = null,

    val ime: String? = null,
    val prezime: String? = null,

    val full_name: String? = null,

    val osobe_sve: String? = null,

    val JMBAG: String? = null,

    val lokalni_br: String? = null,

    val kategorija: String? = null,
    val kategorija_label: String? = null,

    val email: String? = null,
    val email_vef: String? = null,

    val aaiuid: String? = null,
    val xica_uid: String? = null,

    val godina_trenutna: Int? = null,
    val godina_prvog_upisa: Int? = null,

    val jezik: String? = null,

    val grupa_zimska: String? = null,
    val grupa_ljetna: String? = null,

    val grupa_sve_zimska: String? = null,
    val grupa_sve_ljetna: String? = null
) {

    /**
     * Returns the first non-blank of osobe_sve and full_name; only when both are null or blank
     * does it build a name from the parts.
     */
    fun displayName(): String {
        osobe_sve
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        full_name
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // Surname comes first and null parts are dropped, so prezime "Horvat" with ime "Ana" gives
        // "Horvat Ana", and prezime alone gives just "Horvat".
        val formal = listOfNotNull(prezime, ime)
            .joinToString(" ")

        // With both parts null the joined string is empty, so osoba_br 12 yields "Osoba 12", and a
        // null osoba_br yields "Osoba ?".
        return formal.ifBlank {
            "Osoba ${osoba_br ?: "?"}"
        }
    }

    /**
     * Lines come out in a fixed order, starting with a header and the display name; blank strings
     * are skipped, and numbers appear only when non-null.
     */
    fun debugLines(): List<String> {
        val result = mutableListOf<String>()

        result.add("--- Osoba iz baze ---")
        result.add("Ime i prezime: ${displayName()}")

        osoba_br?.let {
            result.add("osoba_br: $it")
        }

        // When the label is non-blank, let returns add's true, so the elvis is not taken and at
        // most one Kategorija line is written; a null or blank label falls through to kategorija.
        kategorija_label
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Kategorija: $it")
            } ?: kategorija
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Kategorija: $it")
            }

        JMBAG
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("JMBAG: $it")
            }

        lokalni_br
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Lokalni br: $it")
            }

        email_vef
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Email VEF: $it")
            }

        email
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Email: $it")
            }

        aaiuid
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("AAI UID: $it")
            }

        xica_uid
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("X-ica UID: $it")
            }

        // Zero is still printed, since only null is skipped here.
        godina_trenutna?.let {
            result.add("Godina (trenutna): $it")
        }

        godina_prvog_upisa?.let {
            result.add("Godina (prvi upis): $it")
        }

        jezik
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Jezik: $it")
            }

        // Same preference as Kategorija: grupa_sve_zimska wins, and grupa_zimska is used only when
        // it is null or blank.
        grupa_sve_zimska
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Grupa zimska: $it")
            } ?: grupa_zimska
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Grupa zimska: $it")
            }

        grupa_sve_ljetna
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Grupa ljetna: $it")
            } ?: grupa_ljetna
            ?.takeIf { it.isNotBlank() }
            ?.let {
                result.add("Grupa ljetna: $it")
            }

        return result
    }
}
