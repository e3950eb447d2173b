/*
 * Turns a per-person key function into an index-based one by reading items at that index first. An
 * index outside items throws from the list lookup.
 */
package com.example.evidencija_nastave.ui.prisustvo

import com.example.evidencija_nastave.data.model.CandidatePersonDto

class LinkXicaItemKey(
    private val key: (CandidatePersonDto) -> Any,
    private val items: List<CandidatePersonDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
