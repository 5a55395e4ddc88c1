/*
 * Collects nearby Bluetooth peers and checks which of them advertise the card services, reporting
 * each finding through Events. start registers a broadcast receiver and reports bonded devices,
 * then can run a radio inquiry. When the inquiry ends, fails or times out, beginSdp queues every
 * known address, and queryNext sends one SDP request at a time. It moves on when an ACTION_UUID
 * reply arrives, when a 15 s timeout fires or when the request is refused. Facts for each device
 * are merged in a BluetoothDiscoveryIndex, so later broadcasts can only add flags. Callbacks share
 * the current, sdp and closed state, and close cancels every pending callback on the handler.
 */
package com.dranovio.virtualcard.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.dranovio.virtualcard.CardApplication
import kotlin.collections.ArrayDeque

/** Runs Bluetooth discovery and SDP queries, reporting peers through [Events]. */
class BluetoothDiscovery(
    private val app: CardApplication,
    private val adapter: BluetoothAdapter,
    private val events: Events
) : AutoCloseable {
    /**
     * peer can be called several times for one device: once from found, then again for each SDP
     * result, each time with the merged entry so far.
     */
    interface Events {
        fun status(message: String)
        fun peer(device: BluetoothDevice, entry: BluetoothDiscoveryIndex.Entry)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val index = BluetoothDiscoveryIndex()
    /**
     * Insertion order also numbers peers in the log labels; unbonded entries are capped at 64.
     */
    private val devices = mutableMapOf<String, BluetoothDevice>()
    private val queue = ArrayDeque<String>()
    /**
     * Address whose SDP request is in flight; while it is non-null, queryNext returns at once, so
     * only one query runs at a time.
     */
    private var current: String? = null
    private var registered = false
    private var closed = false
    /**
     * Stays false while an earlier scan is being cancelled, so that scan's DISCOVERY_FINISHED does
     * not start SDP early.
     */
    private var inquiryStarted = false
    /**
     * Makes beginSdp run once, whichever of the finished broadcast, inquiryTimeout or a refused
     * inquiry comes first.
     */
    private var sdp = false

    fun start(inquiry: Boolean) {
        app.bluetoothLog.environment()
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_UUID); addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        registered = true
        // Bonded peers are shown before radio discovery, those advertising a card service first.
        adapter.bondedDevices.sortedByDescending { device ->
            device.uuids?.any { it.uuid == CardProtocol.SERVICE_UUID || it.uuid == CardOfferProtocol.SERVICE_UUID } == true
        }.forEach(::found)
        app.bluetoothLog.event("DISCOVERY_BEGIN", "paired=${devices.size} inquiry=$inquiry scanMode=${adapter.scanMode}")
        if (!inquiry) return beginSdp()
        // If this throws, the receiver stays registered and bonded peers have already been
        // reported until close is called.
        require(BluetoothAccess.locationReady(app)) { "No Android 11 ou anterior, habilite a localização do sistema para descobrir novos aparelhos, ou use a lista de pareados." }
        val request = Runnable {
            if (closed) return@Runnable
            inquiryStarted = true
            val ok = adapter.startDiscovery()
            app.bluetoothLog.event("INQUIRY_REQUEST", "accepted=$ok")
            if (ok) {
                events.status("Buscando aparelhos por até 25 s. Pareados já podem ser escolhidos; confirme Receber/Disponibilizar no outro celular.")
                handler.postDelayed(inquiryTimeout, 25_000)
            } else {
                events.status("O Android não iniciou a descoberta. Use um pareado ou tente novamente; confira localização e permissões.")
                beginSdp()
            }
        }
        // The running scan is stopped and the request delayed 600 ms; its finished broadcast is
        // ignored because inquiryStarted is still false.
        if (adapter.isDiscovering) {
            BluetoothAccess.cancelDiscovery(app, adapter)
            handler.postDelayed(request, 600)
        } else {
            request.run()
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (closed) return
            try {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND ->
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let(::found)
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED ->
                        app.bluetoothLog.event("BOND", "state=${intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)}")
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                        inquiryStarted = true; app.bluetoothLog.event("INQUIRY_STARTED")
                    }
                    // The isDiscovering check skips a finished event while another scan is already
                    // running.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED ->
                        if (inquiryStarted && !adapter.isDiscovering) beginSdp()
                    BluetoothDevice.ACTION_UUID -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // Only addresses found in this session count; index.services would also
                        // return null for an id it never stored.
                        if (!devices.containsKey(device.address)) return
                        val uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)
                            ?.filterIsInstance<ParcelUuid>()?.map { it.uuid }?.toSet().orEmpty()
                        val entry = index.services(device.address, uuids) ?: return
                        app.bluetoothLog.event(
                            "SDP_RESULT",
                            "peer=${peerLabel(device.address)} direct=${entry.direct} offer=${entry.offer} count=${uuids.size}"
                        )
                        events.peer(device, entry)
                        // Replies for other peers update their entries but do not cancel the
                        // in-flight timeout or advance the queue.
                        if (device.address == current) {
                            handler.removeCallbacks(sdpTimeout)
                            current = null; queryNext()
                        }
                    }
                    // Any state other than STATE_ON, including turning off, ends the session.
                    BluetoothAdapter.ACTION_STATE_CHANGED -> if (
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) != BluetoothAdapter.STATE_ON
                    ) { events.status("Bluetooth desligado. A busca foi encerrada."); close() }
                }
            } catch (e: Exception) {
                // Any exception while handling a broadcast logs it, reports it and ends the whole
                // session.
                app.bluetoothLog.failure("descoberta", e); events.status(BluetoothErrors.message("descoberta", null, e)); close()
            }
        }
    }

    private fun beginSdp() {
        if (closed || sdp) return
        sdp = true; handler.removeCallbacks(inquiryTimeout); BluetoothAccess.cancelDiscovery(app, adapter)
        // Queues a snapshot of addresses, bonded first, then inquiry results in discovery order;
        // devices added after this are never queried.
        queue.addAll(devices.keys)
        events.status("Consultando os serviços (até 90 s). Aparelhos sem resposta SDP continuam como candidatos, não como serviços confirmados.")
        handler.postDelayed(finish, 90_000)
        queryNext()
    }

    private fun queryNext() {
        if (closed || !sdp || current != null) return
        // With an empty queue, the 90 s finish is replaced by one 5 s later. For example, three
        // fast peers end the session about 5 s after the last reply, not at 90 s.
        val address = queue.removeFirstOrNull() ?: return handler.removeCallbacks(finish).also {
            handler.postDelayed(finish, 5_000)
        }
        current = address
        // A thrown exception is logged and treated like a false return, which means refused.
        val accepted = runCatching { devices.getValue(address).fetchUuidsWithSdp() }
            .onFailure { app.bluetoothLog.failure("SDP", it) }.getOrDefault(false)
        app.bluetoothLog.event("SDP_REQUEST", "peer=${peerLabel(address)} accepted=$accepted")
        if (accepted) {
            handler.postDelayed(sdpTimeout, 15_000)
        } else {
            // The request was refused; move on to the next peer at once.
            current = null
            // Posting instead of calling directly keeps a run of refused peers from recursing.
            handler.post(::queryNext)
        }
    }

    private fun found(device: BluetoothDevice) {
        val pairedNow = device.bondState == BluetoothDevice.BOND_BONDED
        // Bonded devices and addresses already known are always stored and refreshed, even past
        // 64.
        if (!pairedNow && devices.size >= 64 && !devices.containsKey(device.address)) return
        devices[device.address] = device
        // paired stays true once seen; the !! below holds because found has just stored the entry,
        // and services only ORs in new flags.
        var entry = index.found(device.address, pairedNow)
        // Merge the services the device already reports, keeping evidence cached
        // from earlier SDP results instead of downgrading it.
        device.uuids?.map { it.uuid }?.toSet()?.let { uuids ->
            entry = index.services(device.address, uuids)!!
        }
        events.peer(device, entry); app.bluetoothLog.event(
            "PEER",
            "peer=${peerLabel(device.address)} paired=${entry.paired} cachedDirect=${entry.direct} cachedOffer=${entry.offer}"
        )
    }
    /**
     * The label comes from the insertion position: the first device is p1, and an unknown or null
     * address gives p0 because indexOf returns -1.
     */
    private fun peerLabel(address: String?): String = "p${1 + devices.keys.indexOf(address)}"

    /**
     * After cancelling, waits 800 ms before beginSdp; if DISCOVERY_FINISHED already started SDP,
     * the sdp flag makes this a no-op.
     */
    private val inquiryTimeout = Runnable { runCatching { BluetoothAccess.cancelDiscovery(app, adapter) }; handler.postDelayed({ if (!closed) beginSdp() }, 800) }
    /**
     * Gives up on the in-flight peer; its entry keeps whatever flags it already had.
     */
    private val sdpTimeout = Runnable { app.bluetoothLog.event("SDP_TIMEOUT", "peer=${peerLabel(current)}"); current = null; queryNext() }
    /**
     * Fires 90 s after SDP began or 5 s after the queue emptied, whichever posting is still
     * pending.
     */
    private val finish = Runnable {
        if (closed) return@Runnable
        events.status(if (devices.isEmpty()) "Nenhum aparelho encontrado. Ative visibilidade no outro celular; no Android 11 ou anterior confira localização. Aparelhos não pareados só aparecem enquanto visíveis." else "Busca encerrada. Escolha um aparelho. Serviço não confirmado exige verificação por conexão segura; o nome não comprova identidade.")
        close()
    }

    /**
     * Repeated calls return early; removeCallbacksAndMessages(null) drops every pending timeout,
     * delayed request and queued queryNext on this handler.
     */
    override fun close() {
        if (closed) return
        closed = true; handler.removeCallbacksAndMessages(null)
        // runCatching absorbs the exception unregisterReceiver throws if the receiver is not
        // registered.
        if (registered) runCatching { app.unregisterReceiver(receiver) }; registered = false
        runCatching { BluetoothAccess.cancelDiscovery(app, adapter) }
        app.bluetoothLog.event("DISCOVERY_END", "peers=${devices.size}")
    }
}
