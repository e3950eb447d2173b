/*
 * Adds an Authorization Bearer header from the stored token to each request; with no token, the
 * request passes through unchanged.
 */
package com.example.evidencija_nastave.data.api

import com.example.evidencija_nastave.data.prefs.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val sessionStore: SessionStore,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    // Read synchronously once per request, so a token change applies to the next call.
    val token = sessionStore.tokenBlocking()
    val request =
        if (token.isNullOrBlank()) {
          chain.request()
        } else {
          chain.request().newBuilder()
              .header("Authorization", "Bearer $token")
              .build()
        }
    return chain.proceed(request)
  }
}
