/*
 * Debug screen that fills a scrolling linear layout with rows when created: device details, the
 * package name with fixed version text, and one row per record in EsPackageDB. Every row copies
 * its text to the clipboard on long press. The records are read on a GlobalScope coroutine and
 * each row is posted back to the main thread. Exceptions there become a row, and anything else
 * uncaught goes to ErrorLogHandler, which also adds a row.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import dradelor.sdk.core.pm.db.EsPackageDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.huan.mobile.xiaoyou.cast.R
import tv.huan.mobile.xiaoyou.cast.ui.common.BaseActivity

class DebugActivity : BaseActivity() {

    private lateinit var scrollView: ScrollView
    private lateinit var contentLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        bindViews()
        showDeviceInfo()
        showApkInfo()
        showRpkApps()
    }

    private fun bindViews() {
        scrollView = findViewById(R.id.scrollView)
        contentLayout = findViewById(R.id.contentLayout)
    }

    private fun addSectionHeader(title: String) {
        val textView = TextView(this).apply {
            text = title
            textSize = 18f
            setTextColor(Color.BLACK)
            setPadding(0, 32, 0, 16)
        }
        contentLayout.addView(textView)
    }

    /**
     * Public so ErrorLogHandler can add rows. It creates views, so callers must be on the main
     * thread.
     */
    fun addCopyableRow(text: String) {
        val textView = TextView(this).apply {
            setText(text)
            textSize = 14f
            setTextColor(0xFF666666.toInt())
            setPadding(0, 8, 0, 8)
            setOnLongClickListener {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Every row uses the clip label "AndroidId", whichever line it shows; returning
                // true marks the long press as handled.
                val clip = ClipData.newPlainText("AndroidId", getText())
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this@DebugActivity, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
                true
            }
        }
        contentLayout.addView(textView)
    }

    private fun showDeviceInfo() {
        addSectionHeader("设备信息")

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        buildList {
            add("型号: ${Build.MODEL}")
            add("品牌: ${Build.BRAND}")
            add("SDK版本: ${Build.VERSION.SDK_INT}")
            add("Android版本: ${Build.VERSION.RELEASE}")
            add("AndroidId: $androidId")
        }.forEach { line ->
            if (line.startsWith("AndroidId:")) {
                addCopyableRow(line)
            } else {
                addCopyableRow(line)
            }
        }
    }

    private fun showApkInfo() {
        addSectionHeader("APK信息")

        buildList {
            add("包名: $packageName")
            add("版本名称: 1.1.0")
            add("版本号: 110")
        }.forEach { addCopyableRow(it) }
    }

    private fun showRpkApps() {
        addSectionHeader("RPK快应用信息")

        // Launched without a dispatcher, so the database read runs on Dispatchers.Default, off the
        // main thread.
        GlobalScope.launch(ErrorLogHandler(this)) {
            try {
                val packages = EsPackageDB.getInstance().recordDao.all
                packages.forEach { pkg ->
                    val info = "${pkg.appName} ${pkg.packageName} (v${pkg.versionName})"
                    // Switches to the main thread once per record, so rows appear one by one in
                    // the order the DAO returns them.
                    withContext(Dispatchers.Main) {
                        addCopyableRow(info)
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the read are shown as a row with their message; only
                // non-Exception throwables reach ErrorLogHandler.
                withContext(Dispatchers.Main) {
                    addCopyableRow("获取快应用信息失败: ${e.message}")
                }
            }
        }
    }
}
