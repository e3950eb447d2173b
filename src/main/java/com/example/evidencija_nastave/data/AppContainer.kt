/*
 * Builds the shared networking and data objects: one OkHttp client with WebView-shared cookies, a
 * bearer-token header and basic logging, plus a Retrofit ApiService rebuilt whenever the stored
 * server address changes. Repositories receive the api function itself rather than an instance.
 * Each call they make therefore resolves the current base URL and gets a new client after the
 * address changes or invalidateApiClient runs.
 */
package com.example.evidencija_nastave.data

import android.content.Context
import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.api.AuthInterceptor
import com.example.evidencija_nastave.data.api.WebViewCookieJar
import com.example.evidencija_nastave.data.prefs.SessionStore
import com.example.evidencija_nastave.data.repo.AppUpdateRepository
import com.example.evidencija_nastave.data.repo.AuthRepository
import com.example.evidencija_nastave.data.repo.PredmetScopeRepository
import com.example.evidencija_nastave.data.repo.PrisustvoRepository
import com.example.evidencija_nastave.data.repo.ResultsRepository
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppContainer(context: Context) {
  /**
   * Uses the application context, so the store keeps no reference to whichever context was passed
   * in.
   */
  val sessionStore = SessionStore(context.applicationContext)

  private val okHttpClient: OkHttpClient =
      OkHttpClient.Builder()
          .connectTimeout(20, TimeUnit.SECONDS)
          .readTimeout(30, TimeUnit.SECONDS)
          .cookieJar(WebViewCookieJar())
          .addInterceptor(AuthInterceptor(sessionStore))
          .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
          .build()

  @Volatile private var cachedApi: ApiService? = null
  @Volatile private var cachedBaseUrl: String? = null

  fun api(): ApiService {
    // Read on every call, so a blank or missing stored address falls back to the default host
    // before it is normalized.
    val baseUrl =
        normalizeBaseUrl(
            sessionStore.baseUrlBlocking()?.takeIf { it.isNotBlank() } ?: "https://attendance.example/")
    synchronized(this) {
      val existing = cachedApi
      // Both fields are checked under the same lock, so a client is reused only when it was built
      // for exactly this normalized URL.
      if (existing != null && cachedBaseUrl == baseUrl) {
        return existing
      }
      val created =
          Retrofit.Builder()
              .baseUrl(baseUrl)
              .client(okHttpClient)
              .addConverterFactory(GsonConverterFactory.create())
              .build()
              .create(ApiService::class.java)
      cachedBaseUrl = baseUrl
      cachedApi = created
      return created
    }
  }

  /**
   * Clearing both fields forces the next api() call to build a fresh Retrofit instance, even if
   * the address is unchanged.
   */
  fun invalidateApiClient() = synchronized(this) {
    cachedBaseUrl = null
    cachedApi = null
  }

  /**
   * Passing ::api rather than its result lets repositories follow base-URL changes without being
   * recreated.
   */
  val authRepository = AuthRepository(::api, sessionStore)
  val appUpdateRepository = AppUpdateRepository(::api)
  val resultsRepository = ResultsRepository(::api)
  val prisustvoRepository = PrisustvoRepository(::api)
  val predmetScopeRepository = PredmetScopeRepository(::api, sessionStore)

  companion object {
    fun normalizeBaseUrl(raw: String): String {
      var value = raw.trim()
      if (value.isEmpty()) value = "https://attendance.example/"
      if (!value.contains("://")) value = "https://$value"
      if (!value.endsWith("/")) value += "/"
      return value.toHttpUrlOrNull()?.toString()
          ?: throw IllegalArgumentException("Neispravna adresa servera: $raw")
    }
  }
}
