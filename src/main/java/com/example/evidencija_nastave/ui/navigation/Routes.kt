/*
 * Defines the string routes used for navigation; the detail route carries a sessionId placeholder.
 */
package com.example.evidencija_nastave.ui.navigation

object Routes {
    const val LOGIN = "login"
    const val TEACHER_HOME = "teacher_home"
    const val PRISUSTVO = "prisustvo"
    const val PRISUSTVO_DETAIL = "prisustvo/{sessionId}"
    const val STUDENT_HOME = "student_home"
    const val MOJI_REZULTATI = "moji_rezultati"
    const val NFC_DEBUG = "nfc_debug"

    /**
     * For example, prisustvoDetail(5) gives "prisustvo/5", which matches the PRISUSTVO_DETAIL
     * pattern.
     */
    fun prisustvoDetail(sessionId: Int) = "prisustvo/$sessionId"
}
