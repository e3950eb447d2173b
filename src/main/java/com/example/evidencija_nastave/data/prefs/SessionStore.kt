/*
 * Keeps the signed-in session, a selected predmet and the server base URL in one Preferences
 * DataStore file named "session". It exposes them both as Flows that re-emit on every change and
 * as one-shot reads. Each writer runs a single edit transaction, so observers see all of a save or
 * none of it. A session exists only while a non-blank token is stored. clearAuth removes the
 * session together with the selected predmet but keeps the base URL.
 */
package com.example.evidencija_nastave.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.evidencija_nastave.data.model.AuthSession
import com.example.evidencija_nastave.data.model.SelectedPredmet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The top-level delegate yields one DataStore per process for this file name, so every
 * SessionStore instance reads and writes the same data.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("token")
    private val usernameKey = stringPreferencesKey("username")
    private val displayNameKey = stringPreferencesKey("display_name")
    private val roleKey = stringPreferencesKey("role")
    private val isStudentKey = booleanPreferencesKey("is_student")
    private val canTeacherKey = booleanPreferencesKey("can_teacher")
    private val canStudentPortalKey = booleanPreferencesKey("can_student_portal")
    private val baseUrlKey = stringPreferencesKey("api_base_url")
    private val selectedPredmetBrKey = intPreferencesKey("selected_predmet_br")
    private val selectedPredmetNazivKey = stringPreferencesKey("selected_predmet_naziv")

    val session: Flow<AuthSession?> = context.dataStore.data.map { prefs ->
        val t = prefs[tokenKey]
        // A missing or blank token means signed out, so the flow emits null even if other fields
        // remain; otherwise missing fields default to "" or false.
        if (t.isNullOrBlank()) null
        else AuthSession(
            token = t,
            username = prefs[usernameKey] ?: "",
            displayName = prefs[displayNameKey] ?: "",
            role = prefs[roleKey] ?: "",
            isStudent = prefs[isStudentKey] ?: false,
            canTeacher = prefs[canTeacherKey] ?: false,
            canStudentPortal = prefs[canStudentPortalKey] ?: false
        )
    }

    val selectedPredmet: Flow<SelectedPredmet?> = context.dataStore.data.map { prefs ->
        prefs[selectedPredmetBrKey]?.let {
            SelectedPredmet(
                predmetBr = it,
                naziv = prefs[selectedPredmetNazivKey] ?: ""
            )
        }
    }

    // Falls back to the default server when no URL has been saved.
    val baseUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[baseUrlKey]?.takeIf { it.isNotBlank() } ?: "https://attendance.example/"
    }

    // runBlocking blocks the calling thread until the first snapshot is read; a missing or blank
    // token returns null.
    fun tokenBlocking(): String? = runBlocking {
        context.dataStore.data.first()[tokenKey]?.takeIf { it.isNotBlank() }
    }

    // Unlike the baseUrl flow, this returns null instead of the default server when nothing usable
    // is stored, so the caller chooses its own fallback.
    fun baseUrlBlocking(): String? = runBlocking {
        context.dataStore.data.first()[baseUrlKey]?.takeIf { it.isNotBlank() }
    }

    /**
     * Reads one snapshot and does not keep observing.
     */
    suspend fun currentSelectedPredmet(): SelectedPredmet? {
        val prefs = context.dataStore.data.first()
        val br = prefs[selectedPredmetBrKey] ?: return null
        return SelectedPredmet(
            predmetBr = br,
            naziv = prefs[selectedPredmetNazivKey] ?: ""
        )
    }

    // The URL is trimmed before storing; a blank result is still written, which baseUrl then maps
    // to the default and baseUrlBlocking to null.
    suspend fun saveBaseUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[baseUrlKey] = url.trim()
        }
    }

    // Passing null removes both keys in the same edit, so the number and the name are cleared
    // together.
    suspend fun saveSelectedPredmet(predmet: SelectedPredmet?) {
        context.dataStore.edit { prefs ->
            if (predmet == null) {
                prefs.remove(selectedPredmetBrKey)
                prefs.remove(selectedPredmetNazivKey)
            } else {
                prefs[selectedPredmetBrKey] = predmet.predmetBr
                prefs[selectedPredmetNazivKey] = predmet.naziv
            }
        }
    }

    // Overwrites every session field in one transaction; saving a blank token makes session emit
    // null.
    suspend fun save(session: AuthSession) {
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = session.token
            prefs[usernameKey] = session.username
            prefs[displayNameKey] = session.displayName
            prefs[roleKey] = session.role
            prefs[isStudentKey] = session.isStudent
            prefs[canTeacherKey] = session.canTeacher
            prefs[canStudentPortalKey] = session.canStudentPortal
        }
    }

    // Also removes the selected predmet, so the next sign-in starts with nothing selected; the
    // base URL key is left untouched.
    suspend fun clearAuth() {
        context.dataStore.edit { prefs ->
            prefs.remove(tokenKey)
            prefs.remove(usernameKey)
            prefs.remove(displayNameKey)
            prefs.remove(roleKey)
            prefs.remove(isStudentKey)
            prefs.remove(canTeacherKey)
            prefs.remove(canStudentPortalKey)
            prefs.remove(selectedPredmetBrKey)
            prefs.remove(selectedPredmetNazivKey)
        }
    }
}
