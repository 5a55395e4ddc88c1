package com.dranovio.virtualcard.bluetooth

import java.util.UUID

/**
 * Accumulates the independent facts delivered by Bluetooth discovery.
 *
 * Classic inquiry and the public SDP request can arrive in either order and may
 * repeat. Keeping the flags monotonic prevents a second, partial broadcast from
 * erasing an already-observed connectable service.
 */
class BluetoothDiscoveryIndex {
    /**
     * paired, direct and offer only ever go from false to true.
     */
    data class Entry(
        val id: String,
        val paired: Boolean,
        val direct: Boolean = false,
        val offer: Boolean = false
    )

    /**
     * Linked map, so all() returns entries in first-seen order.
     */
    private val entries = linkedMapOf<String, Entry>()

    fun found(id: String, paired: Boolean): Entry {
        val previous = entries[id] ?: Entry(id, paired)
        /**
         * A later report of "not paired" never clears an earlier true.
         */
        return previous.copy(paired = previous.paired || paired).also { entries[id] = it }
    }

    fun services(id: String, uuids: Set<UUID>): Entry? {
        // Services are recorded only for ids first added through found. Otherwise the result is
        // null.
        val previous = entries[id] ?: return null
        return previous.copy(
            direct = previous.direct || CardProtocol.SERVICE_UUID in uuids,
            offer = previous.offer || CardOfferProtocol.SERVICE_UUID in uuids
        ).also { entries[id] = it }
    }

    fun get(id: String): Entry? = entries[id]
    fun all(): List<Entry> = entries.values.toList()
}
