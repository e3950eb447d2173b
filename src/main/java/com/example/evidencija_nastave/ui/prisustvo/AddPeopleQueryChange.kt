/*
 * Adapts setAddQuery into a one-string callback, passing each received query text straight to the
 * view model.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class AddPeopleQueryChange(
    private val viewModel: SessionDetailViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setAddQuery(query)
    }
}
