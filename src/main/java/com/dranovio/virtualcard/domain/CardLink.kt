/*
 * One contact on a card: a display title, its URL and its LinkKind.
 */
package com.dranovio.virtualcard.domain

data class CardLink(
    val title: String,
    val url: String,
    val kind: LinkKind,
)
