/*
 * Lists three card origin states: NEW, RECEIVED and OWN.
 */
package com.dranovio.virtualcard.data

enum class IncomingState {
    NEW,
    RECEIVED,
    OWN,
}
