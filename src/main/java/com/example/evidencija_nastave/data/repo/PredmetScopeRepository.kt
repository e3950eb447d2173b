/*
 * Loads the subject options for a scope from the API and keeps the chosen subject in SessionStore.
 * API calls return Result, and HTTP error bodies are reduced to the text of their "error" field.
 * ensureValidSelection takes a fresh option list and reconciles the stored choice with it. It
 * keeps a matching choice, falls back to the first option, or clears the choice when the list is
 * empty.
 */
package com.example.evidencija_nastave.data.repo

import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.model.PredmetOptionDto
import com.example.evidencija_nastave.data.model.SelectedPredmet
import com.example.evidencija_nastave.data.prefs.SessionStore
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException

class PredmetScopeRepository(
    private val apiProvider: () -> ApiService,
    private val sessionStore: SessionStore
) {
    /**
     * Exposes the stored selection directly, so writes made by the select methods appear here.
     */
    val selectedPredmet: Flow<SelectedPredmet?> = sessionStore.selectedPredmet

    private val api: ApiService
        get() = apiProvider()

    suspend fun loadPredmeti(scope: String): Result<List<PredmetOptionDto>> {
        return safeApi {
            val resp = api.mobilePredmeti(scope)
            if (!resp.ok) {
                throw IllegalStateException(resp.error ?: "Neuspješno učitavanje predmeta.")
            }
            resp.predmeti
        }
    }

    suspend fun selectPredmet(predmet: PredmetOptionDto?) {
        // A null option clears the stored selection.
        val selected = predmet?.let { SelectedPredmet(it.predmet_br, it.displayName()) }
        sessionStore.saveSelectedPredmet(selected)
    }

    suspend fun selectPredmet(predmet: SelectedPredmet) {
        sessionStore.saveSelectedPredmet(predmet)
    }

    suspend fun ensureValidSelection(options: List<PredmetOptionDto>, current: SelectedPredmet?): SelectedPredmet? {
        if (options.isEmpty()) {
            sessionStore.saveSelectedPredmet(null)
            return null
        }

        // Matches only by predmet_br, so a renamed subject keeps its place but gets its new
        // display name.
        val valid = current?.let { cur -> options.find { it.predmet_br == cur.predmetBr } }
        val next = valid ?: options.first()
        val selected = SelectedPredmet(next.predmet_br, next.displayName())
        // Writes only when the number or name differs, which avoids a redundant store update; a
        // null current always differs.
        if (current?.predmetBr != selected.predmetBr || current.naziv != selected.naziv) {
            sessionStore.saveSelectedPredmet(selected)
        }
        return selected
    }

    private inline fun <T> safeApi(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            // If reading the body throws, the message falls back to the status code, for example
            // "Greška poslužitelja (500).".
            val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            Result.failure(IllegalStateException(parseError(raw) ?: "Greška poslužitelja (${e.code()})."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Extracts the value of the "error" field from a raw JSON error body.
    private fun parseError(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val marker = "\"error\":\""
        val start = raw.indexOf(marker)
        if (start < 0) return null
        // For {"error":"Bad","x":1}, start is 0, the 9-character marker ends at index 9, and the
        // next quote is at 12, giving "Bad".
        val end = raw.indexOf('"', start + marker.length)
        if (end < 0) return null
        return raw.substring(start + marker.length, end)
    }
}
