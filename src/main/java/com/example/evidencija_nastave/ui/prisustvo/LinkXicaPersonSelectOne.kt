/*
 * Binds one candidate person to a no-argument callback. Each call passes that person's osoba_br to
 * selectLinkPerson on the view model.
 */
package com.example.evidencija_nastave.ui.prisustvo

import com.example.evidencija_nastave.data.model.CandidatePersonDto

private class LinkXicaPersonSelectOne(
    private val viewModel: SessionDetailViewModel,
    private val person: CandidatePersonDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectLinkPerson(person.osoba_br)
    }
}
