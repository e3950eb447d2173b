/*
 * Drives a login screen whose fields live in one StateFlow and which offers two ways to sign in:
 * username and password, or an AAI flow split across a browser round trip. Both paths check the
 * current form, run prepareServerUrl to normalize, save and apply the server address, then call
 * AuthRepository and pass the resulting session to a caller-supplied callback. For AAI,
 * startAaiLogin keeps the success callback in pendingSuccess and opens a start URL.
 * completeAaiLogin is later given the returned code, exchanges it, and uses that stored callback.
 * At creation the saved base URL is read once to prefill the address field.
 */
package com.example.evidencija_nastave.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.evidencija_nastave.data.AppContainer
import com.example.evidencija_nastave.data.model.AuthSession
import com.example.evidencija_nastave.data.repo.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository,
    private val invalidateApiClient: () -> Unit
) : ViewModel() {

    companion object {
        /**
         * The constructor takes arguments, so the provider needs this factory; it returns a
         * LoginViewModel whatever modelClass is requested.
         */
        fun factory(
            authRepository: AuthRepository,
            invalidateApiClient: () -> Unit
        ) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LoginViewModel(authRepository, invalidateApiClient) as T
        }
    }

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()
    /**
     * Cleared only after a successful code exchange, so a retried code after a failure still
     * reaches the original callback.
     */
    private var pendingSuccess: ((AuthSession) -> Unit)? = null

    init {
        viewModelScope.launch {
            // Only the first emitted value is taken, so later emissions of baseUrl never overwrite
            // what the user types.
            val saved = authRepository.baseUrl.first()
            _uiState.update { it.copy(serverUrl = saved) }
        }
    }

    fun onServerUrlChange(value: String) {
        // Any edit to a field clears the previous error message.
        _uiState.update { it.copy(serverUrl = value, error = null) }
    }

    fun onUsernameChange(value: String) {
        _uiState.update { it.copy(username = value, error = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, error = null) }
    }

    fun login(onSuccess: (AuthSession) -> Unit) {
        // Values are captured before launching, so edits made while the request runs don't change
        // what is sent.
        val state = _uiState.value
        if (state.serverUrl.isBlank()) {
            _uiState.update { it.copy(error = "Unesite adresu Django servera.") }
            return
        }
        if (state.username.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(error = "Unesite korisničko ime i lozinku.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            // On failure prepareServerUrl has already reset the loading flags and set the error,
            // so ending the coroutine is enough.
            prepareServerUrl(state.serverUrl) ?: return@launch
            val result = authRepository.login(state.username, state.password)
            result.fold(
                onSuccess = { session ->
                    _uiState.update { it.copy(password = "", loading = false) }
                    onSuccess(session)
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(loading = false, error = error.message ?: "Prijava nije uspjela.")
                    }
                }
            )
        }
    }

    fun startAaiLogin(
        openUrl: (String) -> Unit,
        onSuccess: (AuthSession) -> Unit
    ) {
        val state = _uiState.value
        if (state.serverUrl.isBlank()) {
            _uiState.update { it.copy(error = "Unesite adresu Django servera.") }
            return
        }

        // Stored before any async work so completeAaiLogin can find it even if this screen's
        // caller changes.
        pendingSuccess = onSuccess
        viewModelScope.launch {
            _uiState.update { it.copy(aaiLoading = true, error = null) }
            val normalized = prepareServerUrl(state.serverUrl)
            if (normalized == null) {
                _uiState.update { it.copy(aaiLoading = false) }
                return@launch
            }

            val info = authRepository.aaiStartInfo().getOrElse { error ->
                _uiState.update {
                    it.copy(aaiLoading = false, error = error.message ?: "Nije moguće pokrenuti AAI prijavu.")
                }
                return@launch
            }
            if (!info.enabled) {
                _uiState.update {
                    it.copy(aaiLoading = false, error = "AAI prijava nije uključena na ovom serveru.")
                }
                return@launch
            }
            val startPath = info.start_path?.trim().orEmpty().ifBlank { "/auth/aai/mobile/" }
            val fullUrl = normalized.trimEnd('/') + "/" + startPath.trimStart('/')
            // The spinner stops before the browser opens because the flow only resumes when
            // completeAaiLogin is called.
            _uiState.update { it.copy(aaiLoading = false) }
            openUrl(fullUrl)
        }
    }

    fun completeAaiLogin(
        code: String,
        onSuccess: (AuthSession) -> Unit = {}
    ) {
        val trimmed = code.trim()
        // A blank code is ignored without touching the UI state.
        if (trimmed.isEmpty()) return
        // The callback stored by startAaiLogin wins over the argument, whose default does nothing.
        val success = pendingSuccess ?: onSuccess
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, aaiLoading = true, error = null) }
            val result = authRepository.exchangeAaiCode(trimmed)
            result.fold(
                onSuccess = { session ->
                    pendingSuccess = null
                    _uiState.update { it.copy(password = "", loading = false, aaiLoading = false) }
                    success(session)
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(loading = false, aaiLoading = false, error = error.message ?: "AAI prijava nije uspjela.")
                    }
                }
            )
        }
    }

    private suspend fun prepareServerUrl(raw: String): String? {
        return try {
            val normalized = AppContainer.normalizeBaseUrl(raw)
            authRepository.saveBaseUrl(normalized)
            // Runs after the save, so the invalidated client is dropped only once the new address
            // is stored.
            invalidateApiClient()
            _uiState.update { it.copy(serverUrl = normalized) }
            normalized
        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    loading = false,
                    aaiLoading = false,
                    error = error.message ?: "Neispravna adresa servera."
                )
            }
            null
        }
    }
}
