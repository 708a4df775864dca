/*
 * Sends a JSON cast request to a TV over HTTP and turns its reply into a NegotiationResult. The
 * request is built from StreamingConfig, written to POST /cast/request, and the reply is read only
 * when the status is 200. A reply whose status is "accept" gives the three stream ports, optional
 * video limits and TV details. Every failure becomes a result with success = false and an
 * errorMessage, so callers only need to check success.
 */
package app.encode

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP 协商客户端：向 TV 发送 POST /cast/request，获取端口与 codec 配置。
 */
object NegotiationClient {

    /**
     * 执行 HTTP 协商：POST /cast/request，解析 accept/reject 与 video/audio/control 端口。
     * @param host TV IP
     * @param port TV HTTP 端口
     * @param config 投屏配置（从其获取 bitrateMode、audioCodec 等）
     * @return NegotiationResult 成功时含端口与 TV Info；失败时含 errorMessage
     */
    suspend fun negotiate(host: String, port: Int, config: app.encode.StreamingConfig): NegotiationResult =
        withContext(Dispatchers.IO) {
            try {
                val url = URL("http://$host:$port/cast/request")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // Both timeouts are 3000 ms. A timeout throws an exception, which the catch below
                // turns into a failed result.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                
                // The video codec is always "H264" and minFps is fixed at 15. fps, targetFps and
                // maxFps all carry config.videoFps.
                val jsonBody = JSONObject().apply {
                    put("deviceName", "AndroidPhone")
                    put("phoneNetwork", config.phoneNetwork)
                    put("transport", config.transportProtocol)
                    put("video", JSONObject().apply {
                        put("codec", "H264")
                        put("width", config.videoWidth)
                        put("height", config.videoHeight)
                        put("fps", config.videoFps)
                        put("targetFps", config.videoFps)
                        put("minFps", 15)
                        put("maxFps", config.videoFps)
                        // The bitrate goes from bps to kbps by dividing by 1000, so 4_000_000 is
                        // sent as 4000.
                        put("bitrateKbps", config.videoBitrateBps / 1000)
                        put("bitrateMode", config.bitrateMode)
                        put("preferIntraRefresh", true)
                    })
                    put("audio", JSONObject().apply {
                        put("enable", config.enableAudio)
                        put("codec", config.audioCodec.resolve().getName())
                        put("bitrateKbps", config.audioBitrateBps / 1000)
                    })
                    put("control", JSONObject().apply {
                        put("supportBackpressure", true)
                        put("supportAdaptiveTargetFps", true)
                        put("supportTransportHealthFeedback", true)
                        // lowLatencyMode picks the playout mode string, "low_latency" or "smooth".
                        put("playoutMode", if (config.lowLatencyMode) "low_latency" else "smooth")
                    })
                }
                
                // The body is written and closed before responseCode is read. Reading the code is
                // what sends the request and waits for the reply.
                OutputStreamWriter(conn.outputStream).use {
                    it.write(jsonBody.toString())
                    it.flush()
                }
                
                val responseCode = conn.responseCode
                // Any status other than 200, including other 2xx codes, fails with a message such
                // as "HTTP 404".
                if (responseCode != 200) {
                    return@withContext NegotiationResult(success = false, errorMessage = "HTTP $responseCode")
                }
                
                // The whole body is read as UTF-8 and then logged before parsing.
                val responseText = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                Log.i("xy_scrcpy_align", "Negotiation response: $responseText")
                
                val json = JSONObject(responseText)
                // optString returns an empty string for a missing key, so a reply with no status
                // counts as rejected.
                if (json.optString("status") != "accept") {
                    return@withContext NegotiationResult(success = false, errorMessage = "TV rejected")
                }
                
                // getJSONObject and getInt throw when "ports" or any of the three keys is missing.
                // The catch then reports the JSON error message.
                val ports = json.getJSONObject("ports")
                val videoPort = ports.getInt("video")
                val audioPort = ports.getInt("audio")
                val controlPort = ports.getInt("control")
                
                val videoInfo = json.optJSONObject("video")
                // A missing value becomes -1, which takeIf turns into null, and so does any value
                // that is zero or negative. maxTier keeps 0 because its test is >= 0, so a tier of
                // 0 is returned while a targetFps of 0 becomes null.
                val targetFps = videoInfo?.optInt("targetFps", -1)?.takeIf { it > 0 }
                val maxTier = videoInfo?.optInt("maxTier", -1)?.takeIf { it >= 0 }
                val maxBitrateKbps = videoInfo?.optInt("maxBitrateKbps", -1)?.takeIf { it > 0 }
                // A missing or blank bitrateMode becomes null rather than an empty string.
                val bitrateMode = videoInfo?.optString("bitrateMode")?.takeIf { it.isNotBlank() }
                val enableAbr = videoInfo?.optBoolean("enableAbr", false) ?: false
                
                val tvInfo = json.optJSONObject("tvInfo")
                val tvSdkInt = tvInfo?.optInt("sdkInt", -1) ?: -1
                // These are null only when tvInfo is absent. If tvInfo exists but a key is
                // missing, optString gives an empty string.
                val tvMac = tvInfo?.optString("mac")
                val tvIp = tvInfo?.optString("ip")
                val tvNetwork = tvInfo?.optString("network")
                // A missing sessionId yields an empty string, not null.
                val sessionId = json.optString("sessionId")
                
                NegotiationResult(
                    success = true,
                    videoPort = videoPort,
                    audioPort = audioPort,
                    controlPort = controlPort,
                    negotiatedTargetFps = targetFps,
                    negotiatedMaxTier = maxTier,
                    negotiatedMaxBitrateKbps = maxBitrateKbps,
                    negotiatedBitrateMode = bitrateMode,
                    enableAbr = enableAbr,
                    tvSdkInt = tvSdkInt,
                    tvMac = tvMac,
                    tvIp = tvIp,
                    tvNetwork = tvNetwork,
                    sessionId = sessionId
                )
            } catch (e: Exception) {
                // Network, URL and JSON errors all end here. errorMessage holds the exception
                // message, which may be null.
                Log.e("xy_scrcpy_align", "Negotiation failed", e)
                NegotiationResult(success = false, errorMessage = e.message)
            }
        }

    /**
     * 协商结果：成功时含端口、TV 端实际/最终策略（negotiatedTargetFps/MaxTier/MaxBitrateKbps/BitrateMode）与 TV 信息；失败时含 errorMessage。
     */
    data class NegotiationResult(
        val success: Boolean,
        val videoPort: Int = 0,
        val audioPort: Int = 0,
        val controlPort: Int = 0,
        val negotiatedTargetFps: Int? = null,
        val negotiatedMaxTier: Int? = null,
        val negotiatedMaxBitrateKbps: Int? = null,
        val negotiatedBitrateMode: String? = null,
        val enableAbr: Boolean = false,
        val tvSdkInt: Int = -1,
        val tvMac: String? = null,
        val tvIp: String? = null,
        val tvNetwork: String? = null,
        val sessionId: String? = null,
        val errorMessage: String? = null
    )
}
