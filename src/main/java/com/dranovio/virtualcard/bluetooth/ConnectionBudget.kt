/*
 * Sliding-window rate limit: allow records now and returns true, unless maximum attempts already
 * fall within the last windowMillis.
 */
package com.dranovio.virtualcard.bluetooth

import java.util.ArrayDeque

class ConnectionBudget(
    private val maximum: Int = 40,
    private val windowMillis: Long = 60_000L
) {
    private val attempts = ArrayDeque<Long>()

    @Synchronized
    fun allow(now: Long): Boolean {
        while (attempts.isNotEmpty() && now - attempts.first >= windowMillis) {
            attempts.removeFirst()
        }
        // Refused attempts are not recorded.
        if (attempts.size >= maximum) return false
        attempts.addLast(now)
        return true
    }
}
