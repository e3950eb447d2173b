package com.example.evidencija_nastave.update

/** A newer version of the app that the server offers. */
data class AppUpdateOffer(
    val versionName: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
)
