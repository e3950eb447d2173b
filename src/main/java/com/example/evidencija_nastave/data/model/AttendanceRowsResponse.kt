/*
 * Holds one page of attendance rows with its paging counts, and the defaults describe one empty
 * page of size 150.
 */
package com.example.evidencija_nastave.data.model

data class AttendanceRowsResponse(
    val rows: List<AttendanceRowDto> = emptyList(),
    val page: Int = 1,
    val page_size: Int = 150,
    val total_rows: Int = 0,
    val total_pages: Int = 1
)
