/*
 * Wraps the view model's confirmLinkXica call as a reusable no-argument callback object.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class LinkXicaConfirmAction(
    private val viewModel: SessionDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.confirmLinkXica()
}
