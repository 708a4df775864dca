/*
 * Shows a diagnostics screen for the TV address in the intent, running DiagnosticsEngine with the
 * RTSP port and no wake probe or subnet scan, in a main-thread scope cancelled on destroy. Each
 * finished check is appended as a line, and at the end the full report replaces those lines and
 * can be shared through a FileProvider URI.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.diagnostics

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import tv.huan.mobile.xiaoyou.cast.R
import java.io.File

/**
 * Runs the network diagnostics against the TV address given as the "ip" extra and lists each
 * check as it ends; the finished report can be shared as a text file.
 */
class NetworkDiagnosticsActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null until a run finishes, so a share tap before then does nothing.
     */
    private var report: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_diagnostics)
        val ip = intent.getStringExtra("ip").orEmpty()
        val items = findViewById<TextView>(R.id.diagnostics_items)
        val share = findViewById<Button>(R.id.diagnostics_share)
        findViewById<TextView>(R.id.diagnostics_title).text = getString(R.string.diagnostics_title, ip.ifEmpty { "-" })
        share.setOnClickListener { report?.let(::shareReport) }
        // With no address no run starts, so report stays null and the share button has no effect.
        if (ip.isEmpty()) {
            items.setText(R.string.diagnostics_no_ip)
            return
        }
        scope.launch {
            val config = DiagnosticsEngine.DiagnosticsConfig(this@NetworkDiagnosticsActivity, ip, DiagnosticsEngine.Protocol.RTSP, false, false, false)
            val result = DiagnosticsEngine.runDiagnostics(config) { item ->
                runOnUiThread { items.append("[${item.status}] ${item.title}: ${item.detail}\n") }
            }
            // The final text replaces the progress lines, adding the latencies and hints they left
            // out.
            report = result.text
            items.text = result.text
            share.isEnabled = true
        }
    }

    override fun onDestroy() {
        // A cancelled scope keeps a run that ends later from setting report and the views of this
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun shareReport(text: String) {
        // Each share overwrites the same cache file.
        val file = File(cacheDir, "diagnostics/report.txt").apply { parentFile?.mkdirs(); writeText(text) }
        // getUriForFile throws when no FileProvider with this authority covers the file.
        val uri = FileProvider.getUriForFile(this, "$packageName.diagnostics.reports", file)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.diagnostics_share)))
    }
}
