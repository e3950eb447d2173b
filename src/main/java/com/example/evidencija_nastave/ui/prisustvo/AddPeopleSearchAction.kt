/*
 * Wraps the view model's searchCandidates call as a reusable no-argument callback object.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class AddPeopleSearchAction(
    private val viewModel: SessionDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.searchCandidates()
}
