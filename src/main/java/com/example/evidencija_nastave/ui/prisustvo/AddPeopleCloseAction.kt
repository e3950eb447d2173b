/*
 * Wraps the view model's closeAdd call as a reusable no-argument callback object.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class AddPeopleCloseAction(
    private val viewModel: SessionDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.closeAdd()
}
