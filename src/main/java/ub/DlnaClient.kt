package ub

import dlna.DlnaDevice
import dlna.DlnaLiteClient
import dlna.DlnaListener
import dlna2.DeviceDescriptionParser
import dlna2.SoapBuilder
import dlna2.SsdpResponse
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import network.SimpleHttpClient
import network.SsdpClient
import okhttp3.OkHttpClient
import org.w3c.dom.Element

/**
 * The DLNA control side of a screen mirror: reads a renderer's description and the formats its
 * ConnectionManager sinks, and drives its AVTransport (SetAVTransportURI, Play, Stop, state and
 * current URI). Requests leave from [localAddr], the phone's Wi-Fi address.
 */
class DlnaClient(localAddr: InetAddress) {
    /** A stream format the mirror can serve: [name] as the caller asks for it, [mime] as renderers list it. */
    class FormatOption(val name: String, val mime: String, private val path: String) {
        /** The path the phone's media server serves this format at. */
        fun url(): String = path
    }

    class DeviceInfo(val service: DlnaDevice, val formats: List<FormatOption>, val trialFormats: List<FormatOption>, val unknown: Boolean)

    private val http = SimpleHttpClient(5000, 5000, OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
        .socketFactory(object : SocketFactory() {
            override fun createSocket(): Socket = Socket().apply { bind(InetSocketAddress(localAddr, 0)) }
            override fun createSocket(host: String, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = createSocket(host, port)
            override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = createSocket(host, port)
        }).build())
    private val lite = DlnaLiteClient(SsdpClient(), http, DlnaListener.COMPANION.defaultListener)

    /**
     * Reads the description at [location] (of the device [udn], when given) and the renderer's sink
     * protocols. A renderer whose ConnectionManager does not answer is [DeviceInfo.unknown], with
     * every format to try.
     */
    fun connect(location: String, udn: String?): DeviceInfo {
        if (location.isBlank()) throw IllegalStateException("DEVICE_LOCATION_REQUIRED")
        val xml = http.get(location)
        val device = DeviceDescriptionParser.INSTANCE.parseDevice(location, xml, SsdpResponse(mapOf("location" to location)))
            ?: throw IllegalStateException("DEVICE_NOT_RENDERER")
        if (!udn.isNullOrBlank() && udn != device.udn) throw IllegalStateException("DEVICE_MISMATCH")
        val sinks = runCatching { sinkProtocols(location, xml) }.getOrNull()
            ?: return DeviceInfo(device, emptyList(), FORMATS, true)
        return DeviceInfo(device, FORMATS.filter { format -> sinks.any { it.split(':').getOrNull(2).equals(format.mime, true) } }, FORMATS, false)
    }

    fun setUri(renderer: DlnaDevice, url: String, format: FormatOption) {
        soap(renderer, "SetAVTransportURI", SoapBuilder.INSTANCE.buildSetUri(renderer.avTransportServiceType, url, null))
    }

    fun play(renderer: DlnaDevice) {
        soap(renderer, "Play", SoapBuilder.INSTANCE.buildPlay(renderer.avTransportServiceType))
    }

    fun stop(renderer: DlnaDevice) {
        soap(renderer, "Stop", SoapBuilder.INSTANCE.buildStop(renderer.avTransportServiceType))
    }

    fun transportState(renderer: DlnaDevice): String =
        runCatching { lite.getTransportState(renderer) }.getOrElse { throw IllegalStateException("SOAP_GETTRANSPORTINFO_FAILED", it.cause ?: it) }
            ?: throw IllegalStateException("SOAP_GETTRANSPORTINFO_FAILED")

    fun currentUri(renderer: DlnaDevice): String? {
        val body = soap(renderer, "GetMediaInfo", SoapBuilder.INSTANCE.buildGetMediaInfo(renderer.avTransportServiceType))
        return Regex("<CurrentURI>([^<]*)</CurrentURI>").find(body)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&amp;", "&")
    }

    private fun soap(renderer: DlnaDevice, action: String, body: String): String {
        lite.validateDevice(renderer)
        return try {
            http.encode(renderer.avTransportControlUrl, renderer.avTransportServiceType + "#" + action, body)
        } catch (e: Exception) {
            throw IllegalStateException("SOAP_" + action.uppercase() + "_FAILED", e.cause ?: e)
        }
    }

    /** The Sink list of the ConnectionManager's GetProtocolInfo, one protocolInfo a line. */
    private fun sinkProtocols(location: String, xml: String): List<String> {
        val parser = DeviceDescriptionParser.INSTANCE
        val doc = parser.parseDocument(xml)
        val services = doc.getElementsByTagName("service")
        val service = (0 until services.length).map { services.item(it) as Element }
            .first { parser.getChildText(it, "serviceType").orEmpty().contains("ConnectionManager") }
        val type = parser.getChildText(service, "serviceType")!!
        val control = parser.resolveUrl(parser.getTagText(doc, "URLBase") ?: location, parser.getChildText(service, "controlURL")!!)
        val body = http.encode(control, "$type#GetProtocolInfo", SoapBuilder.INSTANCE.buildGetProtocolInfo(type))
        return Regex("<Sink>([^<]*)</Sink>").find(body)?.groupValues?.get(1).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    companion object {
        private val FORMATS = listOf(
            FormatOption("hls", "application/vnd.apple.mpegurl", "index.m3u8"),
            FormatOption("ts", "video/mp2t", "live.ts"),
        )
    }
}
