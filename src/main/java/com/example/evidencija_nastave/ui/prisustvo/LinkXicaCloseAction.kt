/*
 * Wraps the view model's closeLinkXica call as a reusable no-argument callback object.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class LinkXicaCloseAction(
    private val viewModel: SessionDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.closeLinkXica()
}
