/*
 * Turns a per-person content-type function into an index-based one by reading items at that index
 * first. An index outside items throws from the list lookup.
 */
package com.example.evidencija_nastave.ui.prisustvo

import com.example.evidencija_nastave.data.model.CandidatePersonDto

class LinkXicaItemContentType(
    private val contentType: (CandidatePersonDto) -> Any?,
    private val items: List<CandidatePersonDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
