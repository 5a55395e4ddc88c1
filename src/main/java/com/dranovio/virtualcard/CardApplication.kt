/*
 * Holds the app-wide services: one shared single-thread executor for background file work, the
 * availability state, and stores and repositories that are built lazily on first access. At
 * startup it queues stale-file cleanup onto that executor, so this work stays off the main thread.
 */
package com.dranovio.virtualcard

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.dranovio.virtualcard.bluetooth.AvailabilityState
import com.dranovio.virtualcard.bluetooth.BluetoothDiagnostics
import com.dranovio.virtualcard.bluetooth.CardTransferStore
import com.dranovio.virtualcard.data.CardRepository
import com.dranovio.virtualcard.data.DocumentRepository
import com.dranovio.virtualcard.data.ImageStore
import com.dranovio.virtualcard.platform.PdfImportStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CardApplication : Application() {

    /**
     * Tasks queued here run one at a time, in the order they were submitted, because the executor
     * has a single thread; the diagnostics logger writes through it too.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor()
    val bluetoothLog: BluetoothDiagnostics by lazy { BluetoothDiagnostics(this, io) }
    val availability = AvailabilityState()
    val images by lazy { ImageStore(this) }
    val cards by lazy { CardRepository(this, images) }
    val documents by lazy { DocumentRepository(this) }
    val preferences: SharedPreferences by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        io.execute {
            // Remove arquivos temporários antigos; falhas são ignoradas.
            runCatching { CardTransferStore.cleanupStale(cacheDir) }
            runCatching { PdfImportStore.cleanupStale(this) }
            // Each step is wrapped on its own, so if one cleanup throws, the later ones still run.
            // The documents repository is first built here, on the executor thread.
            runCatching { documents.cleanupStale() }
        }
    }
}
