/*
 * Backs OkHttp's cookie storage with the WebView CookieManager, so API responses and WebView pages
 * share cookies in both directions.
 */
package com.example.evidencija_nastave.data.api

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class WebViewCookieJar : CookieJar {
  private val cookieManager = CookieManager.getInstance().apply {
    setAcceptCookie(true)
  }

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    val urlString = url.toString()
    cookies.forEach { cookieManager.setCookie(urlString, it.toString()) }
    // Flushing writes the cookies to persistent storage right away.
    cookieManager.flush()
  }

  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val cookieString = cookieManager.getCookie(url.toString()) ?: return emptyList()
    // getCookie returns only name=value pairs, so parsed cookies carry no expiry or path
    // attributes.
    return cookieString
        .split(";")
        .mapNotNull { rawCookie ->
          val trimmed = rawCookie.trim()
          if (trimmed.isEmpty()) {
            null
          } else {
            Cookie.parse(url, trimmed)
          }
        }
  }
}
