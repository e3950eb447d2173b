/*
 * Signs users in with a password or an AAI code, checks the current session, and signs them out,
 * all by wrapping an API service and a session store. Every public call returns a Result instead
 * of throwing. Login and code exchange both go through persistAuthResponse, which saves a session
 * only when the response is ok and carries a non-blank token. An HTTP error becomes a message
 * taken from the body's "error" field, or else a fallback text with the status code.
 */
package com.example.evidencija_nastave.data.repo

import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.model.AaiExchangeRequest
import com.example.evidencija_nastave.data.model.AaiStartInfoResponse
import com.example.evidencija_nastave.data.model.AuthSession
import com.example.evidencija_nastave.data.model.LoginRequest
import com.example.evidencija_nastave.data.model.MobileAuthResponse
import com.example.evidencija_nastave.data.prefs.SessionStore
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException

class AuthRepository(
    private val apiProvider: () -> ApiService,
    private val sessionStore: SessionStore,
) {
    val session: Flow<AuthSession?> = sessionStore.session
    val baseUrl: Flow<String> = sessionStore.baseUrl

    /**
     * Invokes the provider on every request instead of keeping one instance, so each call uses
     * whatever ApiService the provider currently returns.
     */
    private fun api(): ApiService = apiProvider()

    suspend fun saveBaseUrl(url: String) {
        sessionStore.saveBaseUrl(url)
    }

    suspend fun login(username: String, password: String): Result<AuthSession> = try {
        val resp = api().login(LoginRequest(username.trim(), password))
        persistAuthResponse(resp)
    } catch (e: HttpException) {
        // HTTP failures are turned into IllegalStateException with a readable message, while any
        // other exception passes through unchanged.
        Result.failure(IllegalStateException(httpErrorMessage(e, "Prijava nije uspjela.")))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun aaiStartInfo(): Result<AaiStartInfoResponse> = try {
        val resp = api().aaiStartInfo()
        if (!resp.ok) {
            Result.failure(IllegalStateException(resp.error ?: "AAI info nije dostupan."))
        } else {
            Result.success(resp)
        }
    } catch (e: HttpException) {
        Result.failure(IllegalStateException(httpErrorMessage(e, "AAI info nije dostupan.")))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun exchangeAaiCode(code: String): Result<AuthSession> = try {
        val resp = api().aaiExchange(AaiExchangeRequest(code.trim()))
        persistAuthResponse(resp)
    } catch (e: HttpException) {
        Result.failure(IllegalStateException(httpErrorMessage(e, "AAI prijava nije uspjela.")))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun refreshMe(): Result<AuthSession> {
        return try {
            val resp = api().me()
            if (!resp.ok) return Result.failure(IllegalStateException(resp.error ?: "Sesija nije valjana."))
            // toSession needs a token, and here it comes from the store, not from the me response,
            // so the call fails if nothing has been stored yet.
            val token = sessionStore.tokenBlocking()
                ?: return Result.failure(IllegalStateException("Nema tokena."))
            val session = resp.toSession(token)
            sessionStore.save(session)
            Result.success(session)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout() {
        // Errors from the server logout are swallowed, so local auth data is cleared even when the
        // request fails.
        runCatching { api().logout() }
        sessionStore.clearAuth()
    }

    private suspend fun persistAuthResponse(resp: MobileAuthResponse): Result<AuthSession> {
        val token = resp.token
        if (!resp.ok || token.isNullOrBlank()) {
            return Result.failure(IllegalStateException(resp.error ?: "Prijava nije uspjela."))
        }
        val session = resp.toSession(token)
        sessionStore.save(session)
        return Result.success(session)
    }

    private fun MobileAuthResponse.toSession(token: String): AuthSession {
        // The fallback chain is full_name if not blank, then first and last name joined, then
        // username, then an empty string. For example, first "Ana" and last null give "Ana".
        val displayName = person?.full_name?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(user?.first_name, user?.last_name)
                .joinToString(" ")
                .trim()
                .ifBlank { null }
            ?: user?.username
            .orEmpty()
        return AuthSession(
            token,
            user?.username.orEmpty(),
            displayName,
            role.orEmpty(),
            is_student,
            can_teacher,
            can_student_portal,
        )
    }

    private fun httpErrorMessage(e: HttpException, fallback: String): String {
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val parsed = parseError(body)
        // For example, a 401 reply with no "error" field gives "Prijava nije uspjela. (401).".
        return parsed ?: "$fallback (${e.code()})."
    }

    // Pulls the value of the "error" field out of a JSON body without a full parser.
    private fun parseError(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val marker = "\"error\":\""
        val start = raw.indexOf(marker)
        if (start < 0) return null
        val from = start + marker.length
        // The value ends at the next quote character, and escape sequences are not interpreted.
        val end = raw.indexOf('"', from)
        if (end < 0) return null
        return raw.substring(from, end)
    }
}
