package com.example.evidencija_nastave

import android.app.Application
import com.example.evidencija_nastave.data.AppContainer

/** The Application: holds the one [AppContainer] of the process. */
class EvidencijaApp : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
