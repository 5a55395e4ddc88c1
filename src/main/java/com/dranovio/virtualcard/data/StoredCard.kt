/*
 * Pairs a stored DigitalCard with an optional slot number.
 */
package com.dranovio.virtualcard.data

import com.dranovio.virtualcard.domain.DigitalCard

data class StoredCard(
    val card: DigitalCard,
    val slot: Int?,
)
