/*
 * Request body listing the ids of attendance records to delete.
 */
package com.example.evidencija_nastave.data.model

data class DeleteAttendanceRequest(
    val ids: List<Int>
)
