/*
 * Builds an ordered list of manifest permission names from the API level and flags. It returns an
 * empty list when no rule applies.
 */
package com.dranovio.virtualcard.bluetooth

import android.Manifest
import android.os.Build

/** Runtime Bluetooth permissions needed for the given API level and features. */
internal object BluetoothPermissionPlan {
    fun required(
        sdk: Int,
        scan: Boolean,
        visible: Boolean,
        notification: Boolean = false
    ): List<String> = buildList {
        // From API 31 on, connect and scan are requested even when scan is false.
        if (sdk >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_SCAN)
            if (visible) add(Manifest.permission.BLUETOOTH_ADVERTISE)
        } else if (scan) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Checked apart from the Bluetooth branches, at API 33 and up.
        if (notification && sdk >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }
}
