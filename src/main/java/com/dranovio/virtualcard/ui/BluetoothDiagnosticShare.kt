/*
 * Shares the Bluetooth diagnostic log as plain text through the system chooser. It reads the log
 * on the io executor, then posts the chooser to the main thread.
 */
package com.dranovio.virtualcard.ui

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.dranovio.virtualcard.CardApplication

object BluetoothDiagnosticShare {
    fun share(activity: Activity) {
        val application = activity.application as CardApplication
        application.io.execute {
            val report = application.bluetoothLog.text()
            Handler(Looper.getMainLooper()).post {
                // The activity may have closed while the log was read; in that case nothing is
                // shown.
                if (activity.isDestroyed) return@post
                activity.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, report)
                        putExtra(Intent.EXTRA_SUBJECT, "ED Visit Card • diagnóstico Bluetooth")
                    }, "Compartilhar diagnóstico técnico"))
            }
        }
    }
}
