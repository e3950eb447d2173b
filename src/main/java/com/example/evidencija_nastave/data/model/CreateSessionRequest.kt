/*
 * Sends session values keyed by field name; the room-overlap acknowledgement defaults to false.
 */
package com.example.evidencija_nastave.data.model

data class CreateSessionRequest(
    val values: Map<String, String>,
    val acknowledge_room_overlap: Boolean = false
)
