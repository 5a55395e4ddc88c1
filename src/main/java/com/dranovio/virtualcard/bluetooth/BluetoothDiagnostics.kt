/*
 * Sends Bluetooth diagnostic events to logcat at once and appends them to a rotating file through
 * the given executor. It also reads the recent tail back as shareable text. event is the single
 * write path; failure and environment only build details and pass them to it.
 */
package com.dranovio.virtualcard.bluetooth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.Executor

class BluetoothDiagnostics(private val context: Context, private val io: Executor) {
    /**
     * Recomputed on every access, so the directory is recreated if it was deleted.
     */
    private val directory: File
        get() = File(context.filesDir, "bluetooth_logs").apply { mkdirs() }

    fun event(code: String, details: String = "") {
        // Line breaks become spaces so each event stays on one line, and details are cut to 300
        // characters.
        val line = "${Instant.now()} $code ${details.replace(Regex("[\\r\\n]"), " ").take(300)}"
        Log.i("EDVC_BT", line)
        io.execute {
            runCatching {
                val log = File(directory, "events.log")
                // Once events.log exceeds 64 KiB, it is renamed to previous.log, replacing the
                // older copy, so at most two logs are kept.
                if (log.length() > 64 * 1024) {
                    File(directory, "previous.log").apply { delete() }.also { log.renameTo(it) }
                }
                log.appendText(line + "\n", Charsets.UTF_8)
            }
        }
    }

    fun failure(phase: String, error: Throwable) = event(
        "FAIL",
        "phase=$phase type=${error.javaClass.simpleName} " +
            "detail=${if (error is IOException || error is SecurityException)
                BluetoothErrors.systemDetail(error.message) else "validation-or-state"}",
    )

    fun environment() {
        event(
            "ENV",
            "sdk=${Build.VERSION.SDK_INT} manufacturer=${Build.MANUFACTURER.take(40)} " +
                "model=${Build.MODEL.take(60)} direct=v1 offer=v1",
        )
        event(
            "PERMISSIONS",
            BluetoothPermissionPlan.required(
                Build.VERSION.SDK_INT,
                true,
                true,
                true,
            ).joinToString(" ") { it.substringAfterLast('.') + "=" +
                (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) },
        )
    }

    /**
     * Keeps the last 180 lines and adds a header, then trims the result to its final 48,000
     * characters, which can cut off the header.
     */
    fun text(): String = File(directory, "events.log")
        .takeIf(File::isFile)
        ?.readLines(Charsets.UTF_8)
        ?.takeLast(180)
        .orEmpty()
        .joinToString("\n")
        .let { "ED Visit Card • diagnóstico Bluetooth\n$it" }
        .takeLast(48_000)
}
