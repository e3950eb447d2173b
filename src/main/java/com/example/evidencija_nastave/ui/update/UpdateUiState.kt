package com.example.evidencija_nastave.ui.update

import com.example.evidencija_nastave.update.AppUpdateOffer

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data class Offer(val offer: AppUpdateOffer) : UpdateUiState
    data class Downloading(val offer: AppUpdateOffer, val progress: Float) : UpdateUiState
    data class Error(val message: String, val offer: AppUpdateOffer?) : UpdateUiState
}
