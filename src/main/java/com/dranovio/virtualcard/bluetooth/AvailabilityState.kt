/*
 * Tracks at most one card-availability session as an immutable State snapshot, which readers can
 * take without locking. begin opens a session and returns a random token. update and stop act only
 * when given the current token, so calls from an older session are ignored. failure records an
 * error only while no session is active.
 */
package com.dranovio.virtualcard.bluetooth

import java.util.UUID

class AvailabilityState {
    data class State(
        val token: String? = null,
        val cardId: String? = null,
        val active: Boolean = false,
        val phase: String = "Desativado",
        val listening: Boolean = false,
        val discoverable: Boolean = false,
        val delivered: Int = 0,
        val error: String? = null,
    )

    @Volatile
    var value = State()
        private set

    @Synchronized
    fun begin(cardId: String): String? {
        // cardId must be a UUID in canonical lowercase form. fromString throws on malformed text,
        // and require fails when the text differs from its canonical form, for example uppercase
        // hex.
        require(UUID.fromString(cardId).toString() == cardId)
        // A running session is never replaced; the caller gets null instead.
        if (value.active) return null
        return UUID.randomUUID().toString().also {
            value = State(it, cardId, true, "Preparando disponibilização…", false, false, 0, null)
        }
    }

    @Synchronized
    fun update(
        token: String,
        phase: String? = null,
        visible: Boolean? = null,
        delivered: Boolean = false,
        ready: Boolean? = null,
    ): Boolean {
        val current = value
        if (!current.active || current.token != token) return false
        value = current.copy(
            phase = phase ?: current.phase,
            discoverable = visible ?: current.discoverable,
            delivered = current.delivered + if (delivered) 1 else 0,
            listening = ready ?: current.listening,
        )
        return true
    }

    @Synchronized
    fun failure(message: String) {
        if (!value.active) value = value.copy(error = message)
    }

    @Synchronized
    fun stop(token: String, error: String? = null) {
        val current = value
        // Only the token is checked here, not active. After a stop the token is null, so repeating
        // stop with the same token changes nothing.
        if (current.token == token) {
            value = current.copy(
                token = null,
                active = false,
                phase = "Desativado",
                listening = false,
                discoverable = false,
                error = error,
            )
        }
    }
}
