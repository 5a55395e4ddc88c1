/*
 * Provides permission, location and discovery checks used before Bluetooth work, branching on the
 * API level.
 */
package com.dranovio.virtualcard.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

object BluetoothAccess {

    /**
     * Returns true for an empty list, since all is vacuously true.
     */
    fun granted(context: Context, permissions: List<String>) =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Em Android 12+ a localização não é verificada. */
    fun locationReady(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
        // A missing LocationManager or any exception gives false. Before API 28, either the GPS or
        // the network provider counts as enabled.
        return runCatching {
            val manager = context.getSystemService(LocationManager::class.java) ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
            else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
    }

    fun cancelDiscovery(context: Context, adapter: BluetoothAdapter) {
        // BLUETOOTH_SCAN is a runtime permission only from API 31, so below that cancel is called
        // unchecked. From API 31 on, discovery is left running if the permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        ) {
            adapter.cancelDiscovery()
        }
    }
}
