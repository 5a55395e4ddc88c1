/*
 * Holds one transfer's cancel reason, deadline and open resources. own registers Closeables,
 * release closes one early, and check throws InterruptedIOException once the scope is cancelled.
 * cancel keeps the first reason and closes every registered resource, newest first.
 */
package com.dranovio.virtualcard.bluetooth

import java.io.Closeable
import java.io.InterruptedIOException
import java.util.concurrent.atomic.AtomicReference

class TransferScope : Closeable {
    enum class Reason { USER, TIMEOUT, BLUETOOTH_OFF, SERVICE_STOPPED, COMPLETE }

    private val stopped = AtomicReference<Reason?>(null)
    private val resources = mutableListOf<Closeable>()

    @Volatile
    var deadline = System.nanoTime() + 120_000_000_000L
        private set

    val reason: Reason?
        get() = stopped.get()

    val isCancelled: Boolean
        get() = reason != null

    fun phase(seconds: Int) {
        check()
        deadline = System.nanoTime() + seconds * 1_000_000_000L
    }

    @Synchronized
    fun <T : Closeable> own(resource: T): T {
        // A resource offered after cancel is closed at once, and check then throws, so it is never
        // added.
        if (isCancelled) {
            runCatching { resource.close() }
            check()
        }
        resources.add(resource)
        return resource
    }

    fun release(resource: Closeable) {
        val remove = synchronized(this) { resources.remove(resource) }
        if (remove) runCatching { resource.close() }
    }

    fun check() {
        if (isCancelled) throw InterruptedIOException("Fluxo Bluetooth encerrado: ${reason?.name}.")
    }

    fun cancel(reason: Reason) {
        // compareAndSet keeps only the first reason, but later calls still close resources
        // registered since.
        stopped.compareAndSet(null, reason)
        val current = synchronized(this) { resources.toList().also { resources.clear() } }
        current.asReversed().forEach { runCatching { it.close() } }
    }

    override fun close() = cancel(Reason.USER)
}
