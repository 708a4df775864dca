/*
 * Runs one SSDP discovery window: it sends each non-blank search request from a datagram socket
 * and, at the same time, listens on a multicast socket for announcements. Every distinct payload
 * goes to the caller. discover blocks the calling thread while two IO coroutines, search and
 * notify, run until a shared deadline measured from one start time passes. The active jobs and
 * sockets are published under stateLock, so cancel, called from another thread, can take them,
 * cancel the jobs and close the sockets to end blocking receives. Both coroutines feed one
 * deduplicating listener, so a message seen on both sockets is reported once.
 */
package network

import dlna2.DlnaLogger
import dlna2.LogSnippets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.StandardSocketOptions
import java.util.Locale
import kotlin.coroutines.coroutineContext

class SsdpClient(
    private val host: String = "239.255.255.250",
    private val port: Int = 1900,
    private val bindPort: Int? = 1900,
    private val receiveTimeoutMs: Int = 50,
    private val interfaceProvider: () -> List<NetworkInterface> = Companion::defaultMulticastInterfaces,
    private val multicastSocketFactory: (Int, Int) -> MulticastSocket = { bindPort, timeoutMs ->
        MulticastSocket(null).apply {
            // Address reuse is enabled before bind, because the option only takes effect when it
            // is set on an unbound socket; it lets this socket share the bind port with other
            // sockets that also enable it.
            reuseAddress = true
            bind(InetSocketAddress(bindPort))
            soTimeout = timeoutMs
        }
    },
    private val multicastJoiner: (MulticastSocket, InetAddress, Int, List<NetworkInterface>) -> Unit =
        { socket, targetAddress, port, interfaces ->
            if (interfaces.isEmpty()) {
                // With an empty interface list, the group is joined on the system default
                // interface only.
                socket.joinGroup(targetAddress)
            } else {
                val multicastSocketAddress = InetSocketAddress(targetAddress, port)
                interfaces.forEach { networkInterface ->
                    runCatching {
                        // Each interface is joined separately, and a failure is logged and
                        // skipped, so the socket may end up joined on fewer interfaces, or none,
                        // without an error reaching discover.
                        socket.joinGroup(multicastSocketAddress, networkInterface)
                    }.onFailure { error ->
                        DlnaLogger.INSTANCE.warn(
                            "SSDP joinGroup failed interface=${networkInterface.name} host=${targetAddress.hostAddress}:$port",
                            error,
                        )
                    }
                }
            }
        },
) : SsdpTransport {
    // The socket fields hold the current run's sockets so cancel can close them; writes still go
    // through stateLock.
    @Volatile
    private var searchSocket: DatagramSocket? = null

    @Volatile
    private var notifySocket: DatagramSocket? = null
    // The job fields are read and written only inside stateLock.
    private var searchJob: Job? = null
    private var notifyJob: Job? = null
    private val stateLock = Any()

    // The casts adapt the untyped SsdpTransport signature; list elements are not checked here, so
    // a non-String element fails with ClassCastException once filter reaches it.
    @Suppress("UNCHECKED_CAST")
    override fun discover(
        requests: List<*>,
        timeoutMs: Int,
        onResponse: Function1<*, *>,
    ) {
        requests as List<String>
        onResponse as (String) -> Unit
        require(timeoutMs > 0) { "timeoutMs must be > 0" }
        require(requests.isNotEmpty()) { "requests must not be empty" }
        // Blank entries are dropped. For example, an empty string plus one search message sends a
        // single request, while a list holding only whitespace fails the next require.
        val actualRequests = requests.filter(String::isNotBlank)
        require(actualRequests.isNotEmpty()) { "requests must contain at least one non-blank request" }
        DlnaLogger.INSTANCE.debug("SSDP search start host=$host port=$port timeoutMs=$timeoutMs requests=${actualRequests.size}")
        // The host is resolved once, before any socket or coroutine exists, so an unresolvable
        // host throws straight to the caller.
        val targetAddress = InetAddress.getByName(host)
        // Both coroutines measure their deadline from this one start time, so socket setup counts
        // against timeoutMs.
        val startTime = System.currentTimeMillis()
        // A new listener is built on each call, so duplicate detection starts empty for every
        // discovery.
        val safeOnResponse = wrapResponseListener(onResponse)

        // A still-running previous discovery is cancelled first, which closes its sockets.
        cancel()
        // runBlocking holds the caller until both jobs end; inside coroutineScope, an exception in
        // either job cancels the other and is rethrown from discover.
        runBlocking {
            coroutineScope {
                val currentSearchJob = launch(Dispatchers.IO) {
                    runSearch(targetAddress, actualRequests, timeoutMs, startTime, safeOnResponse)
                }
                val currentNotifyJob = launch(Dispatchers.IO) {
                    runNotify(targetAddress, timeoutMs, startTime, safeOnResponse)
                }
                setJobs(currentSearchJob, currentNotifyJob)
                try {
                    joinAll(currentSearchJob, currentNotifyJob)
                } finally {
                    // clearJobs only clears fields that still hold these exact jobs, so it cannot
                    // wipe a newer run's jobs.
                    clearJobs(currentSearchJob, currentNotifyJob)
                }
            }
        }
    }

    // The state is snapshotted and nulled under the lock, then cancelled and closed outside it.
    // Closing a socket ends a blocked receive, which receivePacket maps to null because the socket
    // is closed. Close failures are ignored.
    override fun cancel() {
        val state: SearchState
        synchronized(stateLock) {
            state = SearchState(searchJob, notifyJob, searchSocket, notifySocket)
            searchJob = null
            notifyJob = null
            searchSocket = null
            notifySocket = null
        }
        state.searchJob?.cancel()
        state.notifyJob?.cancel()
        runCatching { state.searchSocket?.close() }
        runCatching { state.notifySocket?.close() }
    }

    private fun setJobs(searchJob: Job, notifyJob: Job) {
        synchronized(stateLock) {
            this.searchJob = searchJob
            this.notifyJob = notifyJob
        }
    }

    private fun clearJobs(searchJob: Job, notifyJob: Job) {
        synchronized(stateLock) {
            if (this.searchJob === searchJob) {
                this.searchJob = null
            }
            if (this.notifyJob === notifyJob) {
                this.notifyJob = null
            }
        }
    }

    // Responses with the same trimmed, case-insensitive payload are reported only once.
    private fun wrapResponseListener(onResponse: (String) -> Unit): (ReceivedPacket) -> Unit {
        // The set keeps every key for the whole call. Its lock is needed because the search and
        // notify coroutines call this listener concurrently.
        val seenExactBodies = linkedSetOf<String>()
        val seenExactBodiesLock = Any()
        return { packet ->
            val normalizedKey = packet.payload.trim().lowercase(Locale.ROOT)
            val isDuplicate = synchronized(seenExactBodiesLock) {
                !seenExactBodies.add(normalizedKey)
            }
            if (!isDuplicate) {
                logResponse(packet, onResponse)
            }
        }
    }

    private fun logResponse(packet: ReceivedPacket, onResponse: (String) -> Unit) {
        DlnaLogger.INSTANCE.debug(
            "SSDP response received from=${packet.address.hostAddress}:${packet.port} bytes=${packet.length}" +
                " summary=${LogSnippets.summarize(packet.payload, 240)}",
        )
        // The caller gets the original payload, not the normalized key; an exception thrown here
        // ends that receive loop and fails discover.
        onResponse(packet.payload)
    }

    private suspend fun runSearch(
        targetAddress: InetAddress,
        requests: List<String>,
        timeoutMs: Int,
        startTime: Long,
        onResponse: (ReceivedPacket) -> Unit,
    ) {
        // The socket binds to an ephemeral port. The multicast egress interface is set only when
        // dlna.interface names an interface that exists.
        DatagramSocket().apply {
            broadcast = true
            reuseAddress = true
            configuredInterface()?.let { setOption(StandardSocketOptions.IP_MULTICAST_IF, it) }
        }.use { socket ->
            setSearchSocket(socket)
            try {
                DlnaLogger.INSTANCE.debug(
                    "SSDP search socket ready localAddress=${socket.localAddress?.hostAddress} localPort=${socket.localPort}",
                )
                // All requests are sent before any reply is read; a send failure ends the search
                // job and, with it, the whole discovery.
                sendRequests(socket, targetAddress, requests)

                val responseCount = receiveSearchResponses(
                    socket = socket,
                    timeoutMs = timeoutMs,
                    startTime = startTime,
                    onResponse = onResponse,
                )
                val elapsedMs = System.currentTimeMillis() - startTime
                DlnaLogger.INSTANCE.debug("SSDP search finish elapsedMs=$elapsedMs responses=$responseCount")
            } finally {
                clearSearchSocket(socket)
                DlnaLogger.INSTANCE.debug("SSDP close search socket")
            }
        }
    }

    private fun sendRequests(
        socket: DatagramSocket,
        targetAddress: InetAddress,
        requests: List<String>,
    ) {
        requests.forEach { request ->
            val bytes = request.toByteArray(Charsets.UTF_8)
            // Requests go to the target port, which is independent of bindPort.
            socket.send(DatagramPacket(bytes, bytes.size, targetAddress, port))
            DlnaLogger.INSTANCE.debug(
                "SSDP request sent remote=${targetAddress.hostAddress}:$port bytes=${bytes.size}" +
                    " localPort=${socket.localPort} request=${LogSnippets.summarize(request, 240)}",
            )
        }
    }

    private suspend fun runNotify(
        targetAddress: InetAddress,
        timeoutMs: Int,
        startTime: Long,
        onResponse: (ReceivedPacket) -> Unit,
    ) {
        // With no bind port, the notify coroutine returns at once and only search replies are
        // collected.
        val socket = createNotifySocket(targetAddress) ?: return
        socket.use {
            setNotifySocket(socket)
            try {
                DlnaLogger.INSTANCE.debug(
                    "SSDP notify socket ready localAddress=${socket.localAddress?.hostAddress} localPort=${socket.localPort}",
                )
                receiveNotifications(socket, timeoutMs, startTime, onResponse)
            } finally {
                clearNotifySocket(socket)
                DlnaLogger.INSTANCE.debug("SSDP close notify socket")
            }
        }
    }

    private fun createNotifySocket(targetAddress: InetAddress): MulticastSocket? {
        val currentBindPort = bindPort ?: return null
        // receiveTimeoutMs becomes the initial socket timeout; receivePacket resets it on every
        // read.
        val socket = multicastSocketFactory(currentBindPort, receiveTimeoutMs)
        joinMulticast(socket, targetAddress)
        return socket
    }

    private fun joinMulticast(socket: MulticastSocket, targetAddress: InetAddress) {
        // For a non-multicast host, the socket stays bound and listening but joins no group.
        if (!targetAddress.isMulticastAddress) {
            return
        }
        val interfaces = interfaceProvider()
        // bindPort cannot be null here, because createNotifySocket returns early in that case; the
        // port is only used to build the group socket address.
        multicastJoiner(socket, targetAddress, bindPort ?: 0, interfaces)
        DlnaLogger.INSTANCE.debug(
            "SSDP notify joining multicast host=${targetAddress.hostAddress}:$bindPort" +
                " interfaces=${interfaces.map { networkInterface -> networkInterface.name }}",
        )
    }

    private suspend fun receiveNotifications(
        socket: DatagramSocket,
        timeoutMs: Int,
        startTime: Long,
        onResponse: (ReceivedPacket) -> Unit,
    ) {
        // Reads in slices of receiveTimeoutMs, so cancellation and the deadline are re-checked at
        // least that often; a timed-out slice yields null and the loop goes on.
        while (coroutineContext.isActive && remainingMs(timeoutMs, startTime) > 0) {
            receivePacket(socket, receiveTimeoutMs)?.let(onResponse)
        }
    }

    private suspend fun receiveSearchResponses(
        socket: DatagramSocket,
        timeoutMs: Int,
        startTime: Long,
        onResponse: (ReceivedPacket) -> Unit,
    ): Int {
        var responseCount = 0
        // Each empty slice logs a line and loops back to check the deadline, so the loop ends only
        // at the deadline or on cancellation.
        while (coroutineContext.isActive) {
            val remainingMs = remainingMs(timeoutMs, startTime)
            if (remainingMs <= 0) {
                break
            }
            val packet = socket.receiveSearchPacket(remainingMs)
            if (packet == null) {
                logReceiveTimeout(startTime, responseCount)
                continue
            }
            // The count includes packets that the wrapped listener later drops as duplicates.
            responseCount += 1
            onResponse(packet)
        }
        return responseCount
    }

    private fun logReceiveTimeout(startTime: Long, responseCount: Int) {
        val elapsedMs = System.currentTimeMillis() - startTime
        DlnaLogger.INSTANCE.debug(
            "SSDP receive timeout after ${elapsedMs}ms, responses=$responseCount; finishing discovery window",
        )
    }

    private fun DatagramSocket.receiveSearchPacket(remainingMs: Int): ReceivedPacket? {
        // The wait is clamped to between 1 and receiveTimeoutMs. With receiveTimeoutMs at 50, 1200
        // ms remaining gives 50 and 20 ms remaining gives 20.
        return receivePacket(this, remainingMs.coerceAtMost(receiveTimeoutMs).coerceAtLeast(1))
    }

    private fun receivePacket(socket: DatagramSocket?, maxTimeoutMs: Int): ReceivedPacket? {
        if (socket == null) {
            return null
        }
        // The floor of 1 matters because a socket timeout of 0 would make receive wait forever.
        socket.soTimeout = maxTimeoutMs.coerceAtLeast(1)
        // Each read gets a fresh 32 KiB buffer; a longer datagram is cut to the buffer size.
        val buffer = ByteArray(32 * 1024)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            socket.receive(packet)
            // Only the received length is decoded as UTF-8, not the rest of the buffer.
            val message = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
            ReceivedPacket(
                payload = message,
                address = packet.address,
                port = packet.port,
                length = packet.length,
            )
        } catch (_: SocketTimeoutException) {
            null
        } catch (error: SocketException) {
            // A SocketException on a closed socket is taken as cancellation and returns null; on
            // an open socket it is rethrown and fails discover.
            if (socket.isClosed) {
                null
            } else {
                throw error
            }
        }
    }

    private fun setNotifySocket(socket: DatagramSocket) {
        synchronized(stateLock) {
            notifySocket = socket
        }
    }

    private fun clearNotifySocket(socket: DatagramSocket) {
        synchronized(stateLock) {
            if (notifySocket === socket) {
                notifySocket = null
            }
        }
    }

    private fun setSearchSocket(socket: DatagramSocket) {
        synchronized(stateLock) {
            searchSocket = socket
        }
    }

    private fun clearSearchSocket(socket: DatagramSocket) {
        synchronized(stateLock) {
            if (searchSocket === socket) {
                searchSocket = null
            }
        }
    }

    // For example, a timeoutMs of 3000 with 1200 ms elapsed gives 1800; after the deadline the
    // value goes negative.
    private fun remainingMs(timeoutMs: Int, startTime: Long): Int {
        return timeoutMs - (System.currentTimeMillis() - startTime).toInt()
    }

    // length is the datagram's byte count, which can differ from payload.length when the text
    // holds multibyte UTF-8 characters.
    data class ReceivedPacket(
        val payload: String,
        val address: InetAddress,
        val port: Int,
        val length: Int,
    )

    // cancel fills this from the fields under stateLock, so it acts on one consistent set of jobs
    // and sockets.
    private data class SearchState(
        val searchJob: Job?,
        val notifyJob: Job?,
        val searchSocket: DatagramSocket?,
        val notifySocket: DatagramSocket?,
    )

    companion object {
        // The setting dlna.interface (e.g. lo) confines SSDP to that one interface, for runs and tests.
        private fun configuredInterface(): NetworkInterface? =
            System.getProperty("dlna.interface")?.let { NetworkInterface.getByName(it) }

        /**
         * A found dlna.interface interface is returned alone, without the filters, even if it is
         * loopback. A failed enumeration yields an empty list, which makes the joiner fall back to
         * the default interface. An interface whose checks throw is excluded.
         */
        private fun defaultMulticastInterfaces(): List<NetworkInterface> {
            configuredInterface()?.let { return listOf(it) }
            val interfaces = runCatching {
                NetworkInterface.getNetworkInterfaces()
                    ?.toList()
                    .orEmpty()
            }.getOrDefault(emptyList())
            // Sorted by descending rank; sortedWith is stable, so interfaces of equal rank keep
            // their enumeration order.
            return interfaces
                .filter { networkInterface ->
                    runCatching {
                        networkInterface.isUp &&
                            !networkInterface.isLoopback &&
                            networkInterface.supportsMulticast() &&
                            networkInterface.inetAddresses.toList().any { address ->
                                address is Inet4Address && !address.isLoopbackAddress
                            }
                    }.getOrDefault(false)
                }
                .sortedWith(Comparator { left, right ->
                    compareValues(rankOf(right.name), rankOf(left.name))
                })
        }

        // Higher rank sorts first: Wi-Fi, then Ethernet, then access points; mobile data and tunnels last.
        private fun rankOf(name: String?): Int {
            // A null name becomes empty and ranks 0.
            val normalized = name.orEmpty().lowercase(Locale.ROOT)
            return when {
                // The first match wins. For example, "wlan0" gets 5, "eth0" and "en0" get 3,
                // "tun0" gets -1, and "lo" gets 0.
                normalized.contains("wlan") -> 5
                normalized.contains("wifi") -> 4
                normalized.contains("eth") || normalized.contains("en") -> 3
                normalized.contains("ap") -> 2
                normalized.contains("rmnet") || normalized.contains("tun") || normalized.contains("docker") -> -1
                else -> 0
            }
        }
    }
}
