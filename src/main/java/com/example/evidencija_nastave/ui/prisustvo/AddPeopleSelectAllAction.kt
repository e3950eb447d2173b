/*
 * Adapts selectAllCandidates into a Boolean callback, passing the received flag unchanged to the
 * view model.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class AddPeopleSelectAllAction(
    private val viewModel: SessionDetailViewModel,
) : (Boolean) -> Unit {
    override fun invoke(selectAll: Boolean) {
        viewModel.selectAllCandidates(selectAll)
    }
}
