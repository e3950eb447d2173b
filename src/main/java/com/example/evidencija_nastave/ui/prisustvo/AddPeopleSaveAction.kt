/*
 * Wraps the view model's saveAdd call as a reusable no-argument callback object.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class AddPeopleSaveAction(
    private val viewModel: SessionDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.saveAdd()
}
