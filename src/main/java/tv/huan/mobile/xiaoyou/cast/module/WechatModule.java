package tv.huan.mobile.xiaoyou.cast.module;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import dradelor.bridge.EventEmitter;

import app.media2.MirrorKt;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import app.media.ShareMessageHelper;
import app.media.WechatModuleDescriptor;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;

import wechat.share.ShareException;
import wechat.share.ShareImageEncoder;
import wechat.share.WechatImageShareRequest;
import wechat.share.WechatImageShareResponse;
import wechat.share.ShareScene;

/**
 * JavaScript reaches this module by this name, and NAME holds the same string.
 */
@HippyNativeModule(name = "WechatModule")
public final class WechatModule extends HippyNativeModuleBase {
    public static final String NAME = "WechatModule";
    public static final Companion Companion = new Companion(null);
    /**
     * The same ID is passed both to createWXAPI and to registerApp, so changing it affects both
     * calls.
     */
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public final EventEmitter miniProgramEmitter;
    public final EventEmitter shareEmitter;
    /**
     * The two listeners are kept in fields so that destroy unregisters the same function instances
     * that the constructor registered.
     */
    public final Function1 miniProgramRespListener;
    public final Function1 shareRespListener;
    /**
     * Wraps the SDK handle so that createApi, and with it registerApp, runs on the first getApi
     * call rather than at construction.
     */
    public final Lazy api;
    /**
     * Written only inside createApi and read by launchMiniProgram and shareImage. It stays false
     * until getApi has run once, and also stays false if registerApp returned false.
     */
    public volatile boolean registered;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public WechatModule(HippyEngineContext hippyEngineContext) {
        super(hippyEngineContext);
        this.miniProgramEmitter = new EventEmitter(hippyEngineContext, "onWechatMiniProgramResp");
        this.shareEmitter = new EventEmitter(hippyEngineContext, "onWechatShareResp");
        // The casts assume ShareMessageHelper calls the first listener with a String and the
        // second with a WechatImageShareResponse.
        this.miniProgramRespListener = extMsg -> WechatModule.onMiniProgramResp(this, (String) extMsg);
        this.shareRespListener = response -> WechatModule.onShareResp(this, (WechatImageShareResponse) response);
        this.api = LazyKt.lazy(() -> WechatModule.createApi(this));

        // Registration happens at construction, so WeChat replies can be forwarded to JavaScript
        // before any method of this module is called.
        ShareMessageHelper.INSTANCE.registerListeners(this.miniProgramRespListener, this.shareRespListener);
    }

    /**
     * Emits a map with the single key extMsg. The Unit return value satisfies the Function1
     * contract.
     */
    public static final Unit onMiniProgramResp(WechatModule wechatModule, String extMsg) {
        EventEmitter eventEmitter = wechatModule.miniProgramEmitter;
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushString("extMsg", extMsg);
        eventEmitter.emit(hippyMap);
        return Unit.INSTANCE;
    }

    public static final Unit onShareResp(WechatModule wechatModule, WechatImageShareResponse wechatImageShareResponse) {
        EventEmitter eventEmitter = wechatModule.shareEmitter;
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushString("requestId", wechatImageShareResponse.getRequestId());
        hippyMap.pushString("scene", wechatImageShareResponse.getScene().getValue());
        hippyMap.pushString("result", wechatImageShareResponse.getResult());
        hippyMap.pushInt("errCode", wechatImageShareResponse.getErrCode());
        // The message key is added only when a message exists, so JavaScript sees the key absent
        // rather than set to null.
        String message = wechatImageShareResponse.getMessage();
        if (message != null) {
            hippyMap.pushString("message", message);
        }
        eventEmitter.emit(hippyMap);
        return Unit.INSTANCE;
    }

    /**
     * Runs once, through the Lazy in the constructor. Storing the registerApp result in registered
     * is a side effect that later checks depend on.
     */
    public static final IWXAPI createApi(WechatModule wechatModule) {
        IWXAPI createWXAPI = WXAPIFactory.createWXAPI(MirrorKt.appContext(wechatModule), WX_APP_ID, true);
        wechatModule.registered = createWXAPI.registerApp(WX_APP_ID);
        return createWXAPI;
    }

    @Override
    public void destroy() {
        // Unregistering before the base teardown stops further WeChat replies from being emitted
        // through this module's emitters.
        ShareMessageHelper.INSTANCE.unregisterListeners(this.miniProgramRespListener, this.shareRespListener);
        super.destroy();
    }

    /**
     * The path keeps "/" unescaped, while appId and query are fully escaped. For example, path
     * "pages/a b" with query "x=1&y=2" gives path=pages/a%20b and query=x%3D1%26y%3D2, so the
     * query cannot break into extra outer parameters.
     */
    public final Uri buildMiniProgramUri(String appId, String path, String query) {
        Uri parse = Uri.parse("weixin://dl/business/?appid=" + Uri.encode(appId) + "&path=" + Uri.encode(path, "/") + "&query=" + Uri.encode(query));
        return parse;
    }

    /**
     * The authority is the package name plus ".wechat.sharefiles". A file outside that provider's
     * configured paths raises IllegalArgumentException, which surfaces as FILE_NOT_READABLE. A
     * null URI fails checkNotNull, which shareImage reports as INTERNAL_ERROR.
     */
    public final Uri toShareFileUri(File file) throws ShareException {
        Context appContext = MirrorKt.appContext(this);
        try {
            Uri uriForFile = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".wechat.sharefiles", file);
            Intrinsics.checkNotNull(uriForFile);
            return uriForFile;
        } catch (IllegalArgumentException unused) {
            throw new ShareException("FILE_NOT_READABLE", "image file is outside the supported share directories");
        } catch (SecurityException unused) {
            throw new ShareException("FILE_NOT_READABLE", "image file cannot be shared with WeChat");
        }
    }

    /**
     * The first call triggers createApi, so callers that read registered must call this first.
     */
    public final IWXAPI getApi() {
        Object value = this.api.getValue();
        return (IWXAPI) value;
    }

    @HippyMethod(name = "getCapabilities")
    public final void getCapabilities(HippyMap hippyMap, Promise promise) {
        // Ignores its parameters and resolves with the descriptor as built.
        promise.resolve(WechatModuleDescriptor.buildDescriptor());
    }

    /**
     * Both SecurityException and any other RuntimeException become DISPATCH_FAILED, so shareImage
     * reports them through its ShareException path and its finally block still releases the
     * pending share.
     */
    public final void grantSharePermission(Uri uri) throws ShareException {
        try {
            // FLAG_GRANT_READ_URI_PERMISSION gives the WeChat package read-only access to this one
            // content URI.
            MirrorKt.appContext(this).grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException unused) {
            throw new ShareException("DISPATCH_FAILED", "WeChat image permission could not be granted");
        } catch (RuntimeException unused) {
            throw new ShareException("DISPATCH_FAILED", "WeChat image permission could not be granted");
        }
    }

    @HippyMethod(name = "isWechatInstalled")
    public final void isWechatInstalled(Promise promise) {
        // Calling getApi here also creates the SDK handle and registers it, as a side effect.
        promise.resolve(Boolean.valueOf(getApi().isWXAppInstalled()));
    }

    /**
     * Logs at error level when a cause is given and at warning level otherwise. The rejection map
     * carries only code and message, never the cause.
     */
    public final void rejectMiniProgram(Promise promise, String code, String message, Throwable cause) {
        if (cause != null) {
            L.logEF("launchMiniProgramWithChooser failed code=" + code, cause);
        } else {
            L.logWF("launchMiniProgramWithChooser rejected code=" + code);
        }
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushString("code", code);
        hippyMap.pushString("message", message);
        promise.reject(hippyMap);
    }

    /**
     * When bit 8 of mask is set, the cause is cleared. Both callers shown pass 8 together with a
     * null cause, so they take the warning log path.
     */
    public static void rejectMiniProgramDefault(WechatModule wechatModule, Promise promise, String code, String message, Throwable cause, int mask, Object obj) {
        if ((mask & 8) != 0) {
            cause = null;
        }
        wechatModule.rejectMiniProgram(promise, code, message, cause);
    }

    /**
     * Adds requestId under userInfo only when it is non-null and not blank. For example, "r1" is
     * added, while "  " and null leave userInfo out.
     */
    public final void rejectShare(Promise promise, ShareException shareException, String requestId) {
        L.logWF("shareImage rejected code=" + shareException.getCode());
        HippyMap hippyMap = new HippyMap();
        hippyMap.pushString("code", shareException.getCode());
        hippyMap.pushString("message", shareException.getMessage());
        if (requestId != null) {
            String nonBlankRequestId = StringsKt.isBlank(requestId) ? null : requestId;
            if (nonBlankRequestId != null) {
                HippyMap userInfo = new HippyMap();
                userInfo.pushString("requestId", nonBlankRequestId);
                hippyMap.pushMap("userInfo", userInfo);
            }
        }
        promise.reject(hippyMap);
    }

    @HippyMethod(name = "launchMiniProgram")
    public final void launchMiniProgram(HippyMap hippyMap, Promise promise) {
        String queryOrNull = null;
        // A null map gives a null userName, so the rejection below also covers a missing argument
        // map. Unlike the chooser method, this method rejects with plain strings rather than code
        // maps.
        String userName = hippyMap != null ? hippyMap.getString("userName") : null;
        if (userName == null || userName.length() == 0) {
            promise.reject("userName 必填(小程序原始 ID,gh_ 开头)");
            return;
        }
        // This check runs first because getApi initializes the SDK and sets registered, which lets
        // the next check read a settled value.
        if (!getApi().isWXAppInstalled()) {
            promise.reject("wechat not installed");
            return;
        }
        if (!this.registered) {
            promise.reject("wechat sdk not registered");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        // hippyMap is non-null here, because a null map was already rejected through the userName
        // check.
        String path = hippyMap.getString("path");
        if (path == null) {
            path = "";
        }
        String queryParam = hippyMap.getString("query");
        if (queryParam != null) {
            queryOrNull = queryParam;
        }
        String query = queryOrNull != null ? queryOrNull : "";
        // For example, path "pages/index" with query "id=7" gives "pages/index?id=7", and an empty
        // or missing query leaves the path unchanged. Nothing is escaped here, unlike in
        // buildMiniProgramUri.
        req.path = query.length() > 0 ? path + "?" + query : path;
        req.miniprogramType = hippyMap.getInt("miniProgramType");
        L.logIF("launchMiniProgram userName=" + userName + " path=" + req.path + " type=" + req.miniprogramType);
        // A true result only means the SDK accepted the request. The mini program's reply arrives
        // later through onMiniProgramResp.
        if (getApi().sendReq(req)) {
            promise.resolve(new HippyMap());
        } else {
            promise.reject("wechat sendReq failed");
        }
    }

    @HippyMethod(name = "launchMiniProgramWithChooser")
    public final void launchMiniProgramWithChooser(HippyMap hippyMap, Promise promise) {
        Object appIdValue;
        String appId;
        String path;
        Object pathValue;
        Object queryValue;
        Object queryString = null;
        // Each parameter is accepted only if it is a String. Values of any other type are treated
        // as missing and end in INVALID_PARAMS.
        if (hippyMap != null) {
            appIdValue = hippyMap.get("appId");
        } else {
            appIdValue = null;
        }
        if (appIdValue instanceof String) {
            appId = (String) appIdValue;
        } else {
            appId = null;
        }
        if (hippyMap != null) {
            pathValue = hippyMap.get("path");
        } else {
            pathValue = null;
        }
        if (pathValue instanceof String) {
            path = (String) pathValue;
        } else {
            path = null;
        }
        if (hippyMap != null) {
            queryValue = hippyMap.get("query");
        } else {
            queryValue = null;
        }
        if (queryValue instanceof String) {
            queryString = queryValue;
        }
        String query = (String) queryString;
        // All three values must be present and non-blank. For example, a query of "" or "   " is
        // rejected just like a missing one.
        if (appId == null || StringsKt.isBlank(appId) || path == null || StringsKt.isBlank(path) || query == null || StringsKt.isBlank(query)) {
            rejectMiniProgramDefault(this, promise, "INVALID_PARAMS", "appId、path、query 均为必填非空字符串", null, 8, null);
            return;
        }
        Context appContext = MirrorKt.appContext(this);
        try {
            Uri buildMiniProgramUri = buildMiniProgramUri(appId, path, query);
            Intent intent = new Intent("android.intent.action.VIEW", buildMiniProgramUri);
            // From API 33 the flags must go through ResolveInfoFlags.
            // A null result means nothing can open the weixin scheme.
            if ((Build.VERSION.SDK_INT >= 33 ? appContext.getPackageManager().resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)) : appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) != null) {
                // The chooser wraps the view intent, and NEW_TASK is needed because the activity
                // is started from an application context rather than an activity.
                Intent createChooser = Intent.createChooser(intent, "选择微信");
                createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(createChooser);
                L.logIF("launchMiniProgramWithChooser dispatched");
                promise.resolve(new HippyMap());
                return;
            }
            // This is reached only when resolveActivity found no handler, so the promise is
            // rejected without attempting a launch.
            rejectMiniProgramDefault(this, promise, "WECHAT_NOT_INSTALLED", "未找到可处理微信 Scheme 的应用", null, 8, null);
        } catch (ActivityNotFoundException e) {
            rejectMiniProgram(promise, "WECHAT_NOT_INSTALLED", "未找到可打开微信小程序的应用", e);
        } catch (SecurityException e) {
            rejectMiniProgram(promise, "WECHAT_LAUNCH_FORBIDDEN", "系统拒绝启动微信选择器", e);
        } catch (Throwable error) {
            StringBuilder sb = new StringBuilder();
            sb.append("启动微信选择器失败: ");
            String message = error.getMessage();
            sb.append(message != null ? message : error.getClass().getSimpleName());
            rejectMiniProgram(promise, "WECHAT_LAUNCH_FAILED", sb.toString(), error);
        }
    }

    @HippyMethod(name = "shareImage")
    public final void shareImage(HippyMap hippyMap, Promise promise) {
        Object requestIdValue;
        Object pathValue;
        Object sceneValue = null;
        if (hippyMap != null) {
            requestIdValue = hippyMap.get("requestId");
        } else {
            requestIdValue = null;
        }
        // requestId is read before the try block so that the outer catch can still echo it when
        // parseRequest rejects the input.
        String requestId = requestIdValue instanceof String ? (String) requestIdValue : null;
        ShareImageEncoder shareImageEncoder = ShareImageEncoder.INSTANCE;
        try {
            if (hippyMap != null) {
                pathValue = hippyMap.get("path");
            } else {
                pathValue = null;
            }
            String path = pathValue instanceof String ? (String) pathValue : null;
            if (hippyMap != null) {
                sceneValue = hippyMap.get("scene");
            }
            // Validation errors from parseRequest are ShareExceptions that skip the inner block
            // and reach the outer catch, which reports the raw requestId.
            WechatImageShareRequest parseRequest = shareImageEncoder.parseRequest(requestId, path, sceneValue instanceof String ? (String) sceneValue : null);
            ShareMessageHelper shareMessageHelper = ShareMessageHelper.INSTANCE;
            // When tryBegin refuses, the method returns before the inner try, so its finally
            // cannot release a share slot that this call never obtained.
            if (!shareMessageHelper.tryBegin(parseRequest.getRequestId(), parseRequest.getScene())) {
                rejectShare(promise, new ShareException("SHARE_BUSY", "another WeChat share is pending"), parseRequest.getRequestId());
                return;
            }
            // set once the request reached WeChat; otherwise the pending share is released
            boolean dispatched = false;
            try {
                IWXAPI api = getApi();
                if (!api.isWXAppInstalled()) {
                    throw new ShareException("WECHAT_NOT_INSTALLED", "WeChat is not installed");
                }
                if (!this.registered) {
                    throw new ShareException("SDK_NOT_REGISTERED", "WeChat SDK is not registered");
                }
                // minimum WeChat API levels for image sharing and for sharing to the timeline
                int wXAppSupportAPI = api.getWXAppSupportAPI();
                if (wXAppSupportAPI < 553713665 || (parseRequest.getScene() == ShareScene.TIMELINE && wXAppSupportAPI < 553779201)) {
                    throw new ShareException("WECHAT_NOT_SUPPORTED", "installed WeChat does not support this share scene");
                }
                // The steps run in order: validate the source file, encode and check the
                // thumbnail, then map the file to a content URI. A failure at any step ends the
                // share before WeChat gets any permission.
                File sourceFile = shareImageEncoder.validateSourceFile(parseRequest.getSource());
                byte[] validateThumbnail = shareImageEncoder.validateThumbnail(shareImageEncoder.encodeThumbnail(sourceFile));
                Uri shareFileUri = toShareFileUri(sourceFile);
                // The URI is recorded against the request before the read grant, so
                // ShareMessageHelper knows which URI belongs to this request.
                if (!shareMessageHelper.track(parseRequest.getRequestId(), shareFileUri.toString())) {
                    throw new ShareException("INTERNAL_ERROR", "WeChat share permission could not be tracked");
                }
                grantSharePermission(shareFileUri);
                WXImageObject wXImageObject = new WXImageObject();
                wXImageObject.setImagePath(shareFileUri.toString());
                WXMediaMessage wXMediaMessage = new WXMediaMessage(wXImageObject);
                wXMediaMessage.thumbData = validateThumbnail;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = parseRequest.getRequestId();
                req.message = wXMediaMessage;
                // Scenes map to the SDK's session and timeline values 0 and 1.
                switch (parseRequest.getScene()) {
                    case SESSION:
                        req.scene = 0;
                        break;
                    case TIMELINE:
                        req.scene = 1;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                // checkArgs is the SDK's own check of the built request, and a failure here is
                // reported as DISPATCH_FAILED without sending anything.
                if (!req.checkArgs()) {
                    throw new ShareException("DISPATCH_FAILED", "WeChat request validation failed");
                }
                try {
                    // dispatched becomes true only when sendReq succeeds. After that the pending
                    // share stays held until ShareMessageHelper handles WeChat's reply.
                    if (api.sendReq(req)) {
                        dispatched = true;
                    } else {
                        throw new ShareException("DISPATCH_FAILED", "WeChat rejected the share request");
                    }
                } catch (SecurityException unused) {
                    throw new ShareException("DISPATCH_FAILED", "WeChat rejected the share request");
                }
                L.logIF("shareImage dispatched scene=" + parseRequest.getScene().getValue());
                HippyMap result = new HippyMap();
                result.pushString("requestId", parseRequest.getRequestId());
                result.pushString("scene", parseRequest.getScene().getValue());
                result.pushBoolean("dispatched", true);
                promise.resolve(result);
            } catch (ShareException e) {
                rejectShare(promise, e, parseRequest.getRequestId());
            } catch (Throwable error) {
                L.logEF("shareImage failed code=INTERNAL_ERROR", error);
                rejectShare(promise, new ShareException("INTERNAL_ERROR", "WeChat image share failed"), parseRequest.getRequestId());
            } finally {
                // Runs on every path that did not dispatch, including rejections after tryBegin,
                // so a failed share does not leave SHARE_BUSY set for later calls.
                if (!dispatched) {
                    ShareMessageHelper.INSTANCE.release(parseRequest.getRequestId());
                }
            }
        } catch (ShareException e) {
            // Catches ShareExceptions raised before tryBegin, which mainly come from parseRequest,
            // and echoes the requestId exactly as JavaScript supplied it.
            rejectShare(promise, e, requestId);
        }
    }
}
