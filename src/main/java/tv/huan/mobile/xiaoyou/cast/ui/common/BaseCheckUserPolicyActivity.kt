/*
 * Gates app startup on the user's policy agreement. onCreate reads the stored flag from App. If
 * the flag is unset, it loads the policy text and shows UserPolicyDialog, whose result either
 * stores agreement and calls loadApp or exits the app. loadApp submits work to AppScope together
 * with lifecycleScope, then on the main thread runs the subclass's onAppLoad followed by
 * lifecycleHelper.start. It skips both if the activity is finishing or destroyed. lifecycleHelper
 * is also stopped in onDestroy and recovered on every onResume.
 */
package tv.huan.mobile.xiaoyou.cast.ui.common

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.talterio.toolkit.utils.AppUtils
import com.talterio.toolkit.utils.log.L
import common.AppScope
import app.policy.UserPolicyDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.update.ApkUpdateManager
import tv.huan.mobile.xiaoyou.cast.App
import tv.huan.mobile.xiaoyou.cast.data.entity.AgreementBodyEntity

abstract class BaseCheckUserPolicyActivity : BasePermissionActivity() {

    /**
     * The helper's resume runs on every onResume, even before start is called from loadApp. It is
     * built on first use, once the activity has its context.
     */
    internal val lifecycleHelper by lazy { ApkUpdateManager(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isAgree = (applicationContext as App).isAgreedPolicy()
        if (!isAgree) {
            showUserPolicy()
        } else {
            loadApp()
        }
    }

    override fun onDestroy() {
        lifecycleHelper.stopUpdates()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        lifecycleHelper.recoverIfActive()
    }

    // 显示用户隐私政策弹窗
    fun showUserPolicy() {
        L.logD("show user policy")
        UserPolicyDialog.loadPolicy { agreement ->
            showPolicyDialog(this, agreement)
        }

    }

    /**
     * Reached from onCreate when agreement is already stored, and from handlePolicyResult right
     * after the user agrees.
     */
    fun loadApp() {
        AppScope.getInstance().submit(lifecycleScope) {
            withContext(Dispatchers.Main) {
                // The submitted block can run after the user has left the activity, so onAppLoad
                // and start are skipped once it is finishing or destroyed.
                if(!isFinishing && !isDestroyed) {
                    L.logD("start load app")
                    onAppLoad()
                    // start runs only after onAppLoad has returned.
                    lifecycleHelper.start()
                }else{
                    L.logD("start load app block")
                }

            }
        }
    }

    abstract fun onAppLoad()

    companion object {
        fun showPolicyDialog(activity: BaseCheckUserPolicyActivity, content: AgreementBodyEntity) {
            // The policy text arrives through a callback, so the dialog is shown only if the
            // activity is still alive at that point.
            if (!activity.isFinishing && !activity.isDestroyed) {
                UserPolicyDialog(activity, content) { agreed ->
                    handlePolicyResult(activity, agreed)
                }.show()
            }
        }

        private fun handlePolicyResult(activity: BaseCheckUserPolicyActivity, agreed: Boolean) {
            if (agreed) {
                L.logD("agree")
                (activity.applicationContext as App).updateAgreedPolicy(true)
                activity.loadApp()
            } else {
                L.logD("disagree")
                // Declining stores nothing, so the policy dialog appears again on the next launch.
                AppUtils.exitApp()
            }
        }
    }
}
