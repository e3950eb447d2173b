/*
 * Loads results metadata and per-subject student results and opens a web session through the API,
 * returning each outcome as a Result. Each public method turns a false ok flag into an
 * IllegalStateException. safeApi converts that exception, and any other, into a failure.
 */
package com.example.evidencija_nastave.data.repo

import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.model.MojiRezultatiMetaResponse
import com.example.evidencija_nastave.data.model.MojiRezultatiStudentiResponse
import com.example.evidencija_nastave.data.model.OkResponse
import retrofit2.HttpException

class ResultsRepository(
    private val apiProvider: () -> ApiService
) {
    /**
     * The provider is called on every access, so each request uses whatever ApiService it returns
     * at that moment.
     */
    private val api: ApiService
        get() = apiProvider()

    suspend fun meta(): Result<MojiRezultatiMetaResponse> = safeApi {
        val res = api.mojiRezultatiMeta()
        if (!res.ok) throw IllegalStateException(res.error ?: "Neuspješno učitavanje meta podataka.")
        res
    }

    suspend fun studenti(predmetBr: Int, skGodLabel: String?): Result<MojiRezultatiStudentiResponse> = safeApi {
        // A null year label is sent as an empty string.
        val res = api.mojiRezultatiStudenti(predmetBr, skGodLabel.orEmpty())
        if (!res.ok) throw IllegalStateException(res.error ?: "Neuspješno učitavanje studenata.")
        res
    }

    suspend fun establishWebSession(): Result<Unit> = safeApi {
        val res: OkResponse = api.mobileWebSession()
        if (!res.ok) throw IllegalStateException(res.error ?: "Web sesija nije uspjela.")
        Unit
    }

    // Wraps the call in a Result; HTTP errors use the server's "error" message when present.
    private inline fun <T> safeApi(block: () -> T): Result<T> {
        // Since safeApi is inline, the block may call the suspend API methods of its suspending
        // callers.
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            // Reading the error body may throw; runCatching yields null then, so the status-code
            // message is used.
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            Result.failure(IllegalStateException(parseError(body) ?: "Greška poslužitelja (${e.code()})."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Pulls the value of the "error" field out of a raw JSON body without full parsing.
    private fun parseError(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val key = "\"error\":\""
        val i = raw.indexOf(key)
        if (i < 0) return null
        val start = i + key.length
        // For {"error":"Nema pristupa"}, start points past the key and end at the next quote,
        // giving Nema pristupa.
        val end = raw.indexOf('"', start)
        if (end < 0) return null
        return raw.substring(start, end)
    }
}
