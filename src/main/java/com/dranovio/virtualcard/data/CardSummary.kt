/*
 * Row projection for card lists. The slot is null for received cards.
 */
package com.dranovio.virtualcard.data

data class CardSummary(
    val id: String,
    val name: String,
    val company: String,
    val slot: Int?
)
