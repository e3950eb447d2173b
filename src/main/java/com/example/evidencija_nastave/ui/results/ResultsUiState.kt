/*
 * Immutable view state for picking a subject, searching students and showing a web view; changes
 * are made with copy.
 */
package com.example.evidencija_nastave.ui.results

import com.example.evidencija_nastave.data.model.MobilePersonDto
import com.example.evidencija_nastave.data.model.MojiRezultatiMetaResponse
import com.example.evidencija_nastave.data.model.PredmetOptionDto

/**
 * Starts in loading with an empty query and no selection, and webUrl stays null until set.
 */
data class ResultsUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val meta: MojiRezultatiMetaResponse? = null,
    val selectedPredmet: PredmetOptionDto? = null,
    val studentQuery: String = "",
    val students: List<MobilePersonDto> = emptyList(),
    val selectedStudent: MobilePersonDto? = null,
    val loadingStudents: Boolean = false,
    val webSessionReady: Boolean = false,
    val webUrl: String? = null,
    val baseUrl: String = "https://attendance.example/",
)
