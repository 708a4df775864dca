/*
 * Receives callbacks from the WeChat open SDK and closes at once. Both onCreate and onNewIntent
 * pass the incoming Intent to an IWXAPI through handleWechatIntent, which dispatches to onReq or
 * onResp, and then finish the activity. Requests that show a WeChat message and successful
 * mini-program launches carry an extra message. Unless ShareMessageHelper says to ignore it,
 * handleLoginReturn uses that message to reopen the app's launcher activity in the main user
 * profile. Share results are only matched and logged.
 */
package tv.huan.mobile.xiaoyou.cast.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.CrossProfileApps;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.media.ShareMessageHelper;

import java.util.List;
import java.util.Objects;

/**
 * 接收微信开放平台的分享和登录状态回调
 */
public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent(getIntent());
        // Finishes right after handling so the activity does not stay open; onNewIntent does the
        // same.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleWechatIntent(intent);
        finish();
    }

    public final void handleWechatIntent(Intent intent) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
            api.handleIntent(intent, this);
        } catch (Exception e) {
            // A failure while handling the Intent is only logged, and the caller still finishes
            // the activity.
            L.logW("WXEntry handleIntent", e);
        }
    }

    /**
     * 微信登录回跳时只尝试在主用户（OWNER）中重新打开应用；
     * 主用户 profile 或启动入口不可用时仅记录日志后停止。
     */
    public final void handleLoginReturn(String extMsg) {
        // Only the exact message from=xy_login leads to a profile switch; anything else, including
        // the empty string onReq uses for no message, returns silently.
        if (!Objects.equals(extMsg, "from=xy_login")) {
            return;
        }
        // CrossProfileApps exists only from API 28, so older devices do nothing.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        try {
            UserManager userManager = getSystemService(UserManager.class);
            // Continues only when running in a user that is neither the system user nor a managed
            // profile.
            if (userManager == null || userManager.isSystemUser() || userManager.isManagedProfile()) {
                return;
            }

            CrossProfileApps crossProfileApps = getSystemService(CrossProfileApps.class);
            if (crossProfileApps == null) {
                return;
            }

            // The first target profile equal to the handle for uid 1000 is chosen; a missing match
            // stops the switch below.
            List<UserHandle> targetUserProfiles = crossProfileApps.getTargetUserProfiles();
            UserHandle ownerUser = UserHandle.getUserHandleForUid(1000);
            UserHandle matchedProfile = null;
            for (UserHandle targetUserProfile : targetUserProfiles) {
                if (Objects.equals(targetUserProfile, ownerUser)) {
                    matchedProfile = targetUserProfile;
                    break;
                }
            }

            // Only the number of target profiles is logged, not the handles themselves.
            if (matchedProfile == null) {
                L.logIF(
                        "WXEntry loginReturn status=main_profile_unavailable targetCount=" + targetUserProfiles.size()
                );
                return;
            }

            android.content.Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The component of the app's launcher entry is what startMainActivity opens in the
            // matched profile.
            ComponentName component = launchIntent != null ? launchIntent.getComponent() : null;
            if (component == null) {
                L.logIF("WXEntry loginReturn status=launcher_unavailable");
                return;
            }

            crossProfileApps.startMainActivity(component, matchedProfile);
            L.logIF("WXEntry loginReturn status=main_profile_requested");
        } catch (Exception e) {
            L.logIF(
                    "WXEntry loginReturn status=failed errorType=" + e.getClass().getSimpleName()
            );
        }
    }

    @Override
    public void onReq(BaseReq req) {
        WXMediaMessage message = null;
        if (req instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            message = showReq.message;
        }
        String str = message != null ? message.messageExt : null;
        // Other request types, or messages without messageExt, yield an empty string that
        // handleLoginReturn ignores.
        String extMsg = str != null ? str : "";
        L.logIF("WXEntry onReq type=" + (req != null ? Integer.valueOf(req.getType()) : null) + " extMsg=" + extMsg);
        boolean shouldIgnore = ShareMessageHelper.INSTANCE.shouldIgnore(extMsg);
        // Every request is logged and checked, but only a ShowMessageFromWX request with a message
        // that is not ignored reaches handleLoginReturn.
        if ((req instanceof ShowMessageFromWX.Req) && !shouldIgnore) {
            handleLoginReturn(extMsg);
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof WXLaunchMiniProgram.Resp) {
            WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp) resp;
            L.logIF("WXEntry miniProgramResp errCode=" + launchResp.errCode + " extMsg=" + launchResp.extMsg);
            String str = launchResp.extMsg;
            if (str == null) {
                str = "";
            }
            boolean shouldIgnore = ShareMessageHelper.INSTANCE.shouldIgnore(str);
            // errCode 0 is the SDK's success code; failed launches and ignored messages are only
            // logged.
            if (launchResp.errCode == 0 && !shouldIgnore) {
                handleLoginReturn(str);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp shareResp = (SendMessageToWX.Resp) resp;
            // Share responses never reopen the app: ShareMessageHelper compares the transaction
            // and error code, and only the outcome is logged.
            boolean matched = ShareMessageHelper.INSTANCE.matchesShareResult(shareResp.transaction, resp.errCode);
            L.logIF("WXEntry shareResp errCode=" + resp.errCode + " matched=" + matched);
        } else {
            L.logIF("WXEntry onResp type=" + (resp != null ? Integer.valueOf(resp.getType()) : null) + " errCode=" + (resp != null ? Integer.valueOf(resp.errCode) : null));
        }
    }
}
