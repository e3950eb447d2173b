/*
 * Wraps each attendance-related ApiService call in a Kotlin Result, so callers get either the
 * parsed response or a failure whose message comes from the server. Most methods run through
 * safeApi, which catches Retrofit's HttpException and passes it to httpFailure; that reads the
 * body with errorBody, pulls out its "error" field with parseError, and falls back to a message
 * built from the status code. Many methods also throw inside the safeApi block when a response has
 * ok false, which turns that response into a failure. createSession has its own try/catch because
 * a 409 conflict is a confirmable result rather than an error.
 */
package com.example.evidencija_nastave.data.repo

import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.model.AttendanceRowsResponse
import com.example.evidencija_nastave.data.model.CandidatesResponse
import com.example.evidencija_nastave.data.model.CreateAttendanceRequest
import com.example.evidencija_nastave.data.model.CreateAttendanceResponse
import com.example.evidencija_nastave.data.model.CreateSessionRequest
import com.example.evidencija_nastave.data.model.CreateSessionResponse
import com.example.evidencija_nastave.data.model.DeleteAttendanceRequest
import com.example.evidencija_nastave.data.model.DeleteAttendanceResponse
import com.example.evidencija_nastave.data.model.OblikOptionsResponse
import com.example.evidencija_nastave.data.model.PersonOptionsResponse
import com.example.evidencija_nastave.data.model.PredmetOptionsResponse
import com.example.evidencija_nastave.data.model.ProstorijaOptionsResponse
import com.example.evidencija_nastave.data.model.SessionGroupsResponse
import com.example.evidencija_nastave.data.model.SessionsResponse
import com.example.evidencija_nastave.data.model.XicaLinkRequest
import com.example.evidencija_nastave.data.model.XicaLookupResponse
import com.example.evidencija_nastave.data.model.XicaScanRequest
import com.example.evidencija_nastave.data.model.XicaScanResponse
import com.google.gson.Gson
import retrofit2.HttpException

/**
 * Attendance (prisustvo) API calls wrapped in Result; HTTP errors are
 * turned into failures carrying the server's error message.
 */
class PrisustvoRepository(
    private val apiProvider: () -> ApiService
) {
    /**
     * The service is fetched from apiProvider on every access, so each call uses whatever instance
     * the provider returns at that moment.
     */
    private val api: ApiService
        get() = apiProvider()

    // --- Sessions ---

    suspend fun sessions(predmetBr: Int? = null): Result<SessionsResponse> =
        safeApi { api.prisustvoSessions(predmetBr) }

    suspend fun createSession(
        values: Map<String, String>,
        acknowledgeOverlap: Boolean = false
    ): Result<CreateSessionResponse> = try {
        val resp = api.prisustvoSessionCreate(
            CreateSessionRequest(values = values, acknowledge_room_overlap = acknowledgeOverlap)
        )
        // needs_confirm counts as success even when ok is false, so the caller can show the
        // overlap prompt and call again with acknowledgeOverlap true.
        if (resp.ok || resp.needs_confirm) Result.success(resp)
        else Result.failure(IllegalStateException(resp.error ?: "Kreiranje termina nije uspjelo."))
    } catch (e: HttpException) {
        // A 409 (room overlap) body is returned as a success flagged
        // needs_confirm so the caller can ask for confirmation.
        if (e.code() == 409) {
            // A missing body becomes "", which Gson parses to null, so the code reaches
            // parseError; that returns null for blank input, and the fixed overlap message is
            // used.
            val body = errorBody(e) ?: ""
            val parsed = runCatching {
                Gson().fromJson(body, CreateSessionResponse::class.java)
            }.getOrNull()
            // copy sets needs_confirm to true whatever the 409 body contained.
            if (parsed != null) Result.success(parsed.copy(needs_confirm = true))
            else Result.failure(IllegalStateException(parseError(body) ?: "Preklapanje termina u prostoriji."))
        } else httpFailure(e)
    } catch (e: Exception) {
        // Reached for errors that are not HTTP statuses, for example I/O failures; HttpException
        // is caught first because it is the more specific type.
        Result.failure(e)
    }

    // --- Attendance ---

    suspend fun rows(sessionId: Int): Result<AttendanceRowsResponse> =
        safeApi { api.prisustvoRows(sessionId) }

    suspend fun candidates(
        sessionId: Int,
        mode: String,
        query: String = ""
    ): Result<CandidatesResponse> = safeApi {
        val resp = api.prisustvoCandidates(sessionId, mode, query)
        // Throwing here inside safeApi turns an ok false response into Result.failure carrying the
        // server's error text, or this fixed message when error is null.
        if (!resp.ok) throw IllegalStateException(resp.error ?: "Neuspješno učitavanje kandidata.")
        resp
    }

    suspend fun personOptions(
        sessionId: Int,
        query: String = "",
        excludePresent: Boolean = true,
        limit: Int = 80
    ): Result<PersonOptionsResponse> = safeApi {
        val resp = api.prisustvoPersonOptions(
            sessionId = sessionId,
            query = query,
            excludePresent = if (excludePresent) 1 else 0,
            limit = limit
        )
        if (!resp.ok) throw IllegalStateException(resp.error ?: "Neuspješno učitavanje osoba.")
        resp
    }

    /**
     * Looks up an X-ica card UID on the server.
     */
    suspend fun xicaLookup(xicaUid: String): Result<XicaLookupResponse> = safeApi {
        val resp = api.prisustvoXicaLookup(xicaUid)
        if (!resp.ok) throw IllegalStateException(resp.error ?: "Lookup X-ice nije uspio.")
        resp
    }

    /**
     * Sends a scanned X-ica UID for the given session.
     */
    suspend fun xicaScan(
        sessionId: Int,
        xicaUid: String
    ): Result<XicaScanResponse> = safeApi {
        val resp = api.prisustvoXicaScan(
            body = XicaScanRequest(session_id = sessionId, xica_uid = xicaUid)
        )
        if (!resp.ok) throw IllegalStateException(resp.error ?: "Očitavanje X-ice nije uspjelo.")
        resp
    }

    /**
     * Links an X-ica UID to a person within the given session.
     */
    suspend fun xicaLink(
        sessionId: Int,
        osobaBr: Int,
        xicaUid: String
    ): Result<XicaScanResponse> = safeApi {
        val resp = api.prisustvoXicaLink(
            body = XicaLinkRequest(
                session_id = sessionId,
                osoba_br = osobaBr,
                xica_uid = xicaUid
            )
        )
        if (!resp.ok) throw IllegalStateException(resp.error ?: "Povezivanje X-ice nije uspjelo.")
        resp
    }

    suspend fun createAttendance(
        body: CreateAttendanceRequest
    ): Result<CreateAttendanceResponse> = safeApi {
        val resp = api.prisustvoAttendanceCreate(body)
        if (!resp.ok) throw IllegalStateException(resp.error ?: "Dodavanje nije uspjelo.")
        resp
    }

    suspend fun deleteAttendance(ids: List<Int>): Result<DeleteAttendanceResponse> =
        safeApi {
            // All ids go in one request; an empty list is sent unchanged.
            val resp = api.prisustvoAttendanceDelete(DeleteAttendanceRequest(ids))
            if (!resp.ok) throw IllegalStateException(resp.error ?: "Brisanje nije uspjelo.")
            resp
        }

    // --- Options ---

    suspend fun predmetOptions(): Result<PredmetOptionsResponse> =
        safeApi { api.prisustvoPredmetOptions() }

    suspend fun prostorijaOptions(): Result<ProstorijaOptionsResponse> =
        safeApi { api.prisustvoProstorijaOptions() }

    suspend fun oblikOptions(predmet: String): Result<OblikOptionsResponse> =
        safeApi { api.prisustvoOblikOptions(predmet) }

    suspend fun sessionGroups(predmet: String): Result<SessionGroupsResponse> =
        safeApi { api.prisustvoSessionGroups(predmet) }

    // --- Internal: HTTP errors → Result.failure with the server's error message ---

    private inline fun <T> safeApi(block: () -> T): Result<T> = try {
        // Because safeApi is inline, block can call suspend API functions even though safeApi
        // itself is not suspend.
        Result.success(block())
    } catch (e: HttpException) {
        httpFailure<T>(e)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Every HTTP failure becomes an IllegalStateException; for example, a 500 with body
     * {"error":"Zauzeto"} gives the message "Zauzeto", while a 500 body without that key gives
     * "Greška poslužitelja (500).".
     */
    private fun <T> httpFailure(e: HttpException): Result<T> {
        val body = errorBody(e)
        return Result.failure(
            IllegalStateException(parseError(body) ?: "Greška poslužitelja (${e.code()}).")
        )
    }

    private fun errorBody(e: HttpException): String? = try {
        // Reading the error body consumes it, so it is read once here and the string is passed on;
        // any exception during the read yields null.
        e.response()?.errorBody()?.string()
    } catch (t: Throwable) { null }

    // Pulls the "error" string value out of a JSON body without a full parse.
    private fun parseError(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val marker = "\"error\":\""
        // Example: for {"ok":false,"error":"Zauzeto"} the marker is 9 characters long, so from
        // points just past its opening quote, end is the next quote, and the result is Zauzeto.
        val start = raw.indexOf(marker)
        if (start < 0) return null
        val from = start + marker.length
        // The value ends at the first quote after the marker, so an escaped quote in the message
        // cuts it short there; a body with spaces around the colon does not match the marker and
        // yields null.
        val end = raw.indexOf('"', from)
        if (end < 0) return null
        return raw.substring(from, end)
    }
}
