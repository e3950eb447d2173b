/*
 * Declares the Retrofit contract for the mobile client: each suspend function maps to one relative
 * server path and returns a Gson-decoded response model. The calls fall into three groups: version
 * and authentication under api/mobile, result views under api/moji-rezultati, and attendance
 * sessions, rows, options and xica endpoints under api/prisustvo. AppContainer.api() builds the
 * implementation and supplies the base URL, while OkHttp adds the bearer token and cookies, so no
 * header is declared here. A non-2xx status reaches callers as a thrown exception rather than a
 * returned value.
 */
package com.example.evidencija_nastave.data.api

import com.example.evidencija_nastave.data.model.AaiExchangeRequest
import com.example.evidencija_nastave.data.model.AaiStartInfoResponse
import com.example.evidencija_nastave.data.model.AttendanceRowsResponse
import com.example.evidencija_nastave.data.model.CandidatesResponse
import com.example.evidencija_nastave.data.model.CreateAttendanceRequest
import com.example.evidencija_nastave.data.model.CreateAttendanceResponse
import com.example.evidencija_nastave.data.model.CreateSessionRequest
import com.example.evidencija_nastave.data.model.CreateSessionResponse
import com.example.evidencija_nastave.data.model.DeleteAttendanceRequest
import com.example.evidencija_nastave.data.model.DeleteAttendanceResponse
import com.example.evidencija_nastave.data.model.LoginRequest
import com.example.evidencija_nastave.data.model.MobileAuthResponse
import com.example.evidencija_nastave.data.model.MobilePredmetiResponse
import com.example.evidencija_nastave.data.model.MobileVersionResponse
import com.example.evidencija_nastave.data.model.MojiRezultatiMetaResponse
import com.example.evidencija_nastave.data.model.MojiRezultatiPregledResponse
import com.example.evidencija_nastave.data.model.MojiRezultatiStudentiResponse
import com.example.evidencija_nastave.data.model.OblikOptionsResponse
import com.example.evidencija_nastave.data.model.OkResponse
import com.example.evidencija_nastave.data.model.PersonOptionsResponse
import com.example.evidencija_nastave.data.model.PredmetOptionsResponse
import com.example.evidencija_nastave.data.model.ProstorijaOptionsResponse
import com.example.evidencija_nastave.data.model.SessionGroupsResponse
import com.example.evidencija_nastave.data.model.SessionsResponse
import com.example.evidencija_nastave.data.model.XicaLinkRequest
import com.example.evidencija_nastave.data.model.XicaLookupResponse
import com.example.evidencija_nastave.data.model.XicaScanRequest
import com.example.evidencija_nastave.data.model.XicaScanResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
  /**
   * Paths carry no leading slash, so Retrofit appends them to the normalized base URL and keeps
   * any path segment that URL already has.
   */
  @GET("api/mobile/version/")
  suspend fun mobileVersion(): MobileVersionResponse

  @GET("api/mobile/aai/start-info/")
  suspend fun aaiStartInfo(): AaiStartInfoResponse

  /**
   * Login-type calls return MobileAuthResponse, the same type me() returns for the current
   * session.
   */
  @POST("api/mobile/aai/exchange/")
  suspend fun aaiExchange(@Body body: AaiExchangeRequest): MobileAuthResponse

  @POST("api/mobile/web-session/")
  suspend fun mobileWebSession(): OkResponse

  @POST("api/mobile/login/")
  suspend fun login(@Body body: LoginRequest): MobileAuthResponse

  @GET("api/mobile/me/")
  suspend fun me(): MobileAuthResponse

  @POST("api/mobile/logout/")
  suspend fun logout(): OkResponse

  @GET("api/mobile/predmeti/")
  suspend fun mobilePredmeti(@Query("scope") scope: String): MobilePredmetiResponse

  @GET("api/moji-rezultati/meta/")
  suspend fun mojiRezultatiMeta(): MojiRezultatiMetaResponse

  /**
   * skGodLabel defaults to an empty string, which is still sent as an empty query parameter, while
   * a null studentId leaves student_id out of the URL.
   */
  @GET("api/moji-rezultati/pregled/")
  suspend fun mojiRezultatiPregled(
      @Query("predmet_br") predmetBr: Int,
      @Query("sk_god_label") skGodLabel: String = "",
      @Query("student_id") studentId: Int? = null,
  ): MojiRezultatiPregledResponse

  @GET("api/moji-rezultati/studenti/")
  suspend fun mojiRezultatiStudenti(
      @Query("predmet_br") predmetBr: Int,
      @Query("sk_god_label") skGodLabel: String = "",
  ): MojiRezultatiStudentiResponse

  @GET("api/prisustvo/predmet-options/")
  suspend fun prisustvoPredmetOptions(): PredmetOptionsResponse

  /**
   * With the default null, predmet_br is omitted and the request carries no predmet_br filter.
   */
  @GET("api/prisustvo/sessions/")
  suspend fun prisustvoSessions(@Query("predmet_br") predmetBr: Int? = null): SessionsResponse

  /**
   * These two endpoints take the predmet as a string under the key predmet, unlike the numeric
   * predmet_br used elsewhere.
   */
  @GET("api/prisustvo/session-groups/")
  suspend fun prisustvoSessionGroups(@Query("predmet") predmet: String): SessionGroupsResponse

  @GET("api/prisustvo/oblik-nastave-options/")
  suspend fun prisustvoOblikOptions(@Query("predmet") predmet: String): OblikOptionsResponse

  @GET("api/prisustvo/prostorija-options/")
  suspend fun prisustvoProstorijaOptions(): ProstorijaOptionsResponse

  /**
   * The defaults fetch only page 1 with up to 300 rows; further rows need calls with a higher page
   * number.
   */
  @GET("api/prisustvo/rows/")
  suspend fun prisustvoRows(
      @Query("filter_session_id") sessionId: Int,
      @Query("page") page: Int = 1,
      @Query("page_size") pageSize: Int = 300,
  ): AttendanceRowsResponse

  /**
   * Lookup is a GET with the UID in the query string, while linking and scanning POST a request
   * body and share XicaScanResponse.
   */
  @GET("api/prisustvo/xica/lookup/")
  suspend fun prisustvoXicaLookup(@Query("xica_uid") xicaUid: String): XicaLookupResponse

  @POST("api/prisustvo/xica/link/")
  suspend fun prisustvoXicaLink(@Body body: XicaLinkRequest): XicaScanResponse

  @POST("api/prisustvo/sessions/create/")
  suspend fun prisustvoSessionCreate(@Body body: CreateSessionRequest): CreateSessionResponse

  @POST("api/prisustvo/xica/scan/")
  suspend fun prisustvoXicaScan(@Body body: XicaScanRequest): XicaScanResponse

  /**
   * exclude_present is sent as the integer 1 by default, and limit caps results at 80 unless the
   * caller overrides it.
   */
  @GET("api/prisustvo/person-options/")
  suspend fun prisustvoPersonOptions(
      @Query("session_id") sessionId: Int,
      @Query("q") query: String = "",
      @Query("exclude_present") excludePresent: Int = 1,
      @Query("limit") limit: Int = 80,
  ): PersonOptionsResponse

  /**
   * mode has no default, so every caller must choose it.
   */
  @GET("api/prisustvo/attendance/candidates/")
  suspend fun prisustvoCandidates(
      @Query("session_id") sessionId: Int,
      @Query("mode") mode: String,
      @Query("q") query: String = "",
  ): CandidatesResponse

  /**
   * Create and delete each POST their own request body and return their own response type.
   */
  @POST("api/prisustvo/attendance/create/")
  suspend fun prisustvoAttendanceCreate(@Body body: CreateAttendanceRequest): CreateAttendanceResponse

  @POST("api/prisustvo/attendance/delete/")
  suspend fun prisustvoAttendanceDelete(@Body body: DeleteAttendanceRequest): DeleteAttendanceResponse
}
