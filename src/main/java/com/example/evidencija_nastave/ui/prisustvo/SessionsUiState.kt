/*
 * Immutable view state for listing sessions and creating one; every property is a val, so changes
 * are made with copy.
 */
package com.example.evidencija_nastave.ui.prisustvo

import com.example.evidencija_nastave.data.model.IdNameDto
import com.example.evidencija_nastave.data.model.OblikOptionDto
import com.example.evidencija_nastave.data.model.TerminDto

/**
 * Defaults give the first frame: loading is true with an empty list and the create dialog hidden.
 */
data class SessionsUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val sessions: List<TerminDto> = emptyList(),
    val showCreate: Boolean = false,
    val creating: Boolean = false,
    val createError: String? = null,
    val overlapConfirm: String? = null,
    val form: CreateTerminForm = CreateTerminForm(),
    val predmeti: List<IdNameDto> = emptyList(),
    val prostorije: List<IdNameDto> = emptyList(),
    val oblici: List<OblikOptionDto> = emptyList(),
    val loadingOptions: Boolean = false,
)
