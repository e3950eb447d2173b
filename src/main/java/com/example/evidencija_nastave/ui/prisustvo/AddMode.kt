/*
 * Defines the two add modes, each pairing an API string with a display label.
 */
package com.example.evidencija_nastave.ui.prisustvo

enum class AddMode(val apiValue: String, val label: String) {
    GRUPE("grupe", "Putem grupa"),
    POJEDINACNO("pojedinacno", "Pojedinačno"),
}
