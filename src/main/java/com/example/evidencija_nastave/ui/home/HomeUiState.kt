/*
 * Holds one immutable snapshot of the home screen: subject loading flag, loaded options, current
 * selection and error message.
 */
package com.example.evidencija_nastave.ui.home

import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet

data class HomeUiState(
    val loadingPredmeti: Boolean = true,
    val predmeti: List<PredmetOptionDto> = emptyList(),
    val selected: SelectedPredmet? = null,
    val error: String? = null
)
