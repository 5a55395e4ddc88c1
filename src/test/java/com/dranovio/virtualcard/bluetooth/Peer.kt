package com.dranovio.virtualcard.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.dranovio.virtualcard.Screens
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/** Keeps the server sockets the app listens on, so the test can connect the other phone. */
@Implements(BluetoothAdapter::class)
class RecordingBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { servers[uuid] = it }

    companion object {
        val servers = ConcurrentHashMap<UUID, BluetoothServerSocket>()
    }
}

/** The other phone: its ends of a socket, worked on a thread of its own. */
class Peer(socket: BluetoothSocket) {
    val input = DataInputStream(shadowOf(socket).outputStreamSink)
    val output = DataOutputStream(shadowOf(socket).inputStreamFeeder)

    fun <T> run(work: Peer.() -> T): Future<T> = Executors.newSingleThreadExecutor().submit<T> { work() }

    companion object {
        val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

        /** Bluetooth on, permissions granted and one paired device, as a user's phone has them. */
        fun setUp(): BluetoothDevice {
            RecordingBluetoothAdapter.servers.clear()
            ShadowBluetoothDevice.reset()
            shadowOf(Screens.app).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS,
            )
            shadowOf(adapter).setEnabled(true)
            return adapter.getRemoteDevice("00:11:22:33:44:55").also {
                shadowOf(it).setName("Celular da Bia")
                shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
                shadowOf(adapter).setBondedDevices(setOf(it))
            }
        }

        /** The socket the app gets when it connects to any device. */
        fun outgoing(device: BluetoothDevice, service: UUID) = Peer(device.createRfcommSocketToServiceRecord(service))

        /** Connects the other phone to the server the app listens on. */
        fun incoming(device: BluetoothDevice, service: UUID): Peer {
            val server = until { RecordingBluetoothAdapter.servers[service] }
            return Peer(shadowOf(server).deviceConnected(device))
        }

        /** Runs the main looper until [value] gives something, for at most 20 seconds. */
        fun <T : Any> until(value: () -> T?): T {
            val end = System.nanoTime() + 20_000_000_000L
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                value()?.let { return it }
                Thread.sleep(20)
            }
            fail("Nada aconteceu em 20 s.")
            error("")
        }
    }
}
