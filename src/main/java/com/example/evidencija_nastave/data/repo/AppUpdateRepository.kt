/*
 * Fetches the latest mobile version info and wraps it in a Result. A reply with ok false, or any
 * thrown Exception, becomes a failure instead of propagating to the caller.
 */
package com.example.evidencija_nastave.data.repo

import com.example.evidencija_nastave.data.api.ApiService
import com.example.evidencija_nastave.data.model.MobileVersionResponse

class AppUpdateRepository(
    private val apiProvider: () -> ApiService
) {
    /**
     * Resolved through the provider on each access, so a replaced service instance is used.
     */
    private val api: ApiService
        get() = apiProvider()

    suspend fun fetchLatest(): Result<MobileVersionResponse> {
        return try {
            val response = api.mobileVersion()
            if (!response.ok) {
                throw IllegalStateException(response.error ?: "Provjera verzije nije uspjela.")
            }
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
