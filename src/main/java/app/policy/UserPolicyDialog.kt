/*
 * Fetches a policy agreement from a remote endpoint, or from a bundled asset when that fails, and
 * shows it in a non-cancellable dialog that reports agree or disagree through a callback.
 * loadPolicy starts the fetch in a coroutine whose exception handler reads the asset, so the
 * caller's callback is invoked on the main thread with one entity either way. The caller then
 * builds the dialog with that entity, and fillContent turns each agreement link into a tappable
 * TextView whose tag carries the link URL. Tapping a link opens the detail screen unless the
 * entity came from the network and no network is available now.
 */
package app.policy

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.talterio.toolkit.utils.NetworkUtils
import com.talterio.toolkit.utils.ResourceUtils
import com.talterio.toolkit.utils.ScreenUtils
import com.talterio.toolkit.utils.log.L
import com.github.kevinsawicki.http.HttpRequest
import config.EncodedStrings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.media2.StatusBarStyler
import tv.huan.mobile.xiaoyou.cast.R
import tv.huan.mobile.xiaoyou.cast.data.entity.AgreementBodyEntity
import tv.huan.mobile.xiaoyou.cast.data.entity.BaseEntity
import tv.huan.mobile.xiaoyou.cast.ui.screen.UserPolicyDetailActivity
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The callback receives true from the agree button and false from the disagree button, and in both
 * cases only after the dialog has been dismissed.
 */
class UserPolicyDialog(
    context: Context,
    private val content: AgreementBodyEntity,
    callback: (agree: Boolean) -> Unit
) : Dialog(
    context,
    android.R.style.Theme_Translucent_NoTitleBar
) {

    companion object {

        /**
         * The callback gets the remote entity when the server answers 200 at both HTTP and body
         * level; in any other case it gets the asset copy with fromCache set.
         */
        fun loadPolicy(callback: (content: AgreementBodyEntity) -> Unit) {
            // Exceptions from the remote fetch, such as network or JSON errors, reach
            // OfflinePolicyHandler, which supplies the bundled policy instead. A non-200 status
            // is logged and thrown, so it falls back to the bundled policy as well.
            GlobalScope.launch(
                context = OfflinePolicyHandler(callback)
            ) {
                fetchRemotePolicy(callback)
            }
        }

        /**
         * Any outcome other than calling back with entity.result ends in an exception, which the
         * launching handler turns into the offline fallback.
         */
        private suspend fun fetchRemotePolicy(callback: (content: AgreementBodyEntity) -> Unit) {
            //request
            // The cast.agreement.url setting may point it at another server (runs use a stand-in).
            val url = System.getProperty("cast.agreement.url", String(EncodedStrings.runtimeConfigUrl, Charsets.UTF_8))
            // The fixed value is appended directly after an "=" on the configured URL. The
            // connection gives up after 8000 ms while connecting and 15000 ms while reading, and
            // redirects are followed.
            val request = HttpRequest.get(
                url + "=es.xiaoyou.cast.mobile"
            )
                .connectTimeout(8000)
                .readTimeout(15000)
                .followRedirects(true)

            //get remote data
            request.code().let { code ->
                if (code == 200) {
                    // The body is checked twice: first the HTTP status, then the code field inside
                    // the parsed BaseEntity.
                    Gson().fromJson(
                        request.body(),
                        BaseEntity::class.java
                    ).also { entity ->
                        entity.code.let { code ->
                            if (code == 200) {
                                L.logD("use remote policy")
                                // Switching to Main makes the remote path call back on the same
                                // thread as the offline path.
                                withContext(Dispatchers.Main) { callback(entity.result) }
                            } else {
                                L.logEF(
                                    "policy-> $code: ${entity.message}"
                                )
                                throw IllegalStateException("policy-> $code: ${entity.message}")
                            }
                        }
                    }
                } else {
                    L.logEF(
                        "policy-> $code"
                    )
                    throw IllegalStateException("policy-> $code")
                }
            }
        }

        // falls back to the bundled policy when loading the remote one fails
        private class OfflinePolicyHandler(
            private val callback: (content: AgreementBodyEntity) -> Unit
        ) : CoroutineExceptionHandler,
            AbstractCoroutineContextElement(
                CoroutineExceptionHandler
            ) {
            /**
             * This can run on whichever thread threw, so the asset is read and parsed here and
             * only the callback is moved to Main.
             */
            override fun handleException(
                context: CoroutineContext,
                exception: Throwable
            ) {
                L.logW("preparePolicyData", exception)

                L.logD("use local policy")
                ResourceUtils.readAssets2String(
                    "user_policy_offline/data.json"
                ).let { data ->
                    Gson().fromJson(
                        data,
                        AgreementBodyEntity::class.java
                    ).apply { fromCache = true }
                }.apply {
                    // this@apply is the parsed entity with fromCache already set to true.
                    GlobalScope.launch(Dispatchers.Main) { callback(this@apply) }
                }
            }
        }

        /**
         * Link taps use this handler, so failures while opening the detail screen are only logged
         * and never reach the user.
         */
        private class PolicyErrorLogger :
            CoroutineExceptionHandler,
            AbstractCoroutineContextElement(
                CoroutineExceptionHandler
            ) {
            override fun handleException(
                context: CoroutineContext,
                exception: Throwable
            ) {
                L.logWF("UserPolicy", exception)
            }
        }

        private fun onAgreeClick(
            dialog: UserPolicyDialog,
            onAgreeClick: (agree: Boolean) -> Unit,
            @Suppress("UNUSED_PARAMETER") v: View
        ) {
            dialog.dismiss()
            onAgreeClick(true)
        }

        private fun onDisagreeClick(
            dialog: UserPolicyDialog,
            onAgreeClick: (agree: Boolean) -> Unit,
            @Suppress("UNUSED_PARAMETER") v: View
        ) {
            dialog.dismiss()
            onAgreeClick(false)
        }

        /**
         * The network check and the activity launch run in a new coroutine that is not tied to the
         * dialog's lifetime.
         */
        private fun onAgreementLinkClick(
            dialog: UserPolicyDialog,
            v: View
        ) {
            GlobalScope.launch(PolicyErrorLogger()) {
                openPolicyDetail(dialog, v)
            }
        }

        private suspend fun openPolicyDetail(
            dialog: UserPolicyDialog,
            v: View
        ) {
            // A cached entity opens the detail screen even when offline. A remote one needs
            // NetworkUtils.isAvailable() to be true; otherwise a short toast asks the user to
            // check the network.
            if (dialog.content.fromCache || NetworkUtils.isAvailable()) {
                UserPolicyDetailActivity.Companion.launch(
                    v.context,
                    (v.tag as String)
                )
            } else {
                withContext(Dispatchers.Main) {
                    /*由于网络异常请检查网络*/
                    Toast.makeText(v.context, "请检查网络", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Because the dialog cannot be cancelled, it closes only through the two buttons, each of
     * which dismisses it before calling back.
     */
    init {
        //parameters
        setCancelable(false)
        //root
        val root = View.inflate(context, R.layout.dialog_user_policy, null).apply {
            fitsSystemWindows = false
        }
        setContentView(root)
        //status
        StatusBarStyler.create()
            .setStatusBarTinted(true)
            .setStatusBarColor(Color.TRANSPARENT)
            .build()
            .apply(window)
        //click
        root.findViewById<View>(R.id.btn_agree)!!.setOnClickListener {
            onAgreeClick(this, callback, it)
        }
        root.findViewById<View>(R.id.btn_disagree)!!.setOnClickListener {
            onDisagreeClick(this, callback, it)
        }

        //fill content
        fillContent(root)
    }

    /**
     * Width is in the units ScreenUtils reports. For example, a width of 900 falls in the second
     * band and gives 14f.
     */
    private fun textSizeForWidth(w: Int): Float {
        return when {
            w < 720 -> 12f
            w < 1080 -> 14f
            else -> 16f
        }
    }

    private fun fillContent(root: View) {
        root.findViewById<TextView>(R.id.tv_title)!!.text = content.title

        root.findViewById<TextView>(R.id.tv_message)!!.text = content.message

        // This local ViewGroup shadows the content property, which is why the loop below reads
        // this.content.
        val content: ViewGroup = root.findViewById<ViewGroup>(R.id.agreement_links)!!
        val size = textSizeForWidth(w = ScreenUtils.getScreenWidth())
        // Links are added in list order. An empty list leaves the container without children.
        this.content.agreementUrlList.forEach { link ->
            TextView(root.context).apply {
                text = formatLinkText(link.name)
                // openPolicyDetail casts this tag to String, so a link without a URL would fail
                // there and be logged by PolicyErrorLogger.
                tag = link.url
                textSize = size
                // Vertical padding is half the text size, truncated; for a size of 14f that gives
                // 7 on the top and bottom.
                setTextColor(Color.parseColor("#EA711B"))
                (size * 0.5).toInt().let {
                    setPadding(0, it, 0, it)
                }
                content.addView(this)
                //click
                setOnClickListener { v ->
                    onAgreementLinkClick(dialog = this@UserPolicyDialog, v)
                }
            }
        }
    }

    /**
     * Line breaks are removed before trimming, so " Terms\r\n" becomes "《Terms》".
     */
    private fun formatLinkText(text: String) =
        "《" + (text.replace("\r", "").replace("\n", "")).trim() + "》"
}
