/*
 * Loads the subject options for one scope through the repository and publishes them as a single
 * state flow. Each load checks the stored selection against the new list. Construction starts the
 * first load, and each refresh clears the previous error and raises the loading flag before
 * fetching. Picking a subject saves it in the repository and then copies it into the state.
 */
package com.example.evidencija_nastave.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet
import com.example.evidencija_nastave.data.repo.PredmetScopeRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class HomeViewModel(
    private val scope: String,
    private val predmetScopeRepository: PredmetScopeRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(loadingPredmeti = true, error = null) }

            // Reads the stored selection once, before the load, so ensureValidSelection is checked
            // against the value current when this refresh began.
            val selectedNow = predmetScopeRepository.selectedPredmet.first()

            predmetScopeRepository.loadPredmeti(scope).fold(
                onSuccess = { list ->
                    val validSelection = predmetScopeRepository.ensureValidSelection(list, selectedNow)
                    _uiState.update {
                        // The new list replaces the old one, and the selection becomes whatever
                        // ensureValidSelection returns, which may differ from the stored value.
                        it.copy(
                            loadingPredmeti = false,
                            predmeti = list,
                            selected = validSelection
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        // The earlier list and selection stay as they were; only the loading flag
                        // and the message change, with a fixed fallback text when the exception
                        // has none.
                        it.copy(
                            loadingPredmeti = false,
                            error = e.message ?: "Greška pri učitavanju predmeta."
                        )
                    }
                }
            )
        }
    }

    fun selectPredmet(predmet: PredmetOptionDto) {
        viewModelScope.launch {
            val newSelected = SelectedPredmet(
                predmetBr = predmet.predmet_br,
                naziv = predmet.displayName()
            )
            // Saving runs first, so if this call throws, the update below is skipped and the shown
            // selection stays unchanged.
            predmetScopeRepository.selectPredmet(newSelected)
            _uiState.update { it.copy(selected = newSelected) }
        }
    }

    companion object {
        fun factory(
            scope: String,
            repository: PredmetScopeRepository
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Builds a HomeViewModel whatever class is requested, which is why the
                    // unchecked cast is suppressed.
                    return HomeViewModel(scope = scope, predmetScopeRepository = repository) as T
                }
            }
        }
    }
}
