/*
 * Answers MediaKit web API requests by path. The player-list path gets a 102 pending reply while
 * the projection manager reports the pending state. The general web API path runs through
 * WebApiDispatcher and is answered with its result or an error code. Any other path, or a
 * non-pending player list, is passed through. Replies are JSON with action override and a response
 * of code, msg and optional data, or with action pass.
 */
package webapi;

import com.talterio.toolkit.utils.log.L;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mirror.PlayState;
import app.mirror.ProjectionManager;

import app.media2.ErrorCodeException;

import tv.huan.mobile.xiaoyou.cast.jni.MediaKit;

public final class WebApiInterceptor implements MediaKit.WebApiInterceptor {
    public WebApiInterceptor() {
    }

    @Override // tv.huan.mobile.xiaoyou.cast.jni.MediaKit.WebApiInterceptor
    public void onWebApiInterceptRequest(String requestId, String path, String requestJson) throws JSONException {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(requestJson, "requestJson");
        L.logD("on_web_api -> " + requestId + " " + path + " " + requestJson);
        if (Intrinsics.areEqual(path, "/index/api/getMediaPlayerList")) {
            handlePlayerList(requestId);
        } else if (Intrinsics.areEqual(path, "/index/api/generalWebApi")) {
            handleGeneralWebApi(requestId, requestJson);
        } else {
            passThrough(requestId);
        }
    }

    public final void handlePlayerList(String requestId) throws JSONException {
        // getRotation is compared with the ordinal of PlayState.PENDING, so this check depends on
        // that enum's declaration order.
        if (ProjectionManager.Companion.getInstance().getRotation() == PlayState.PENDING.ordinal()) {
            respond(requestId, 102, "pending...", new JSONArray());
        } else {
            passThrough(requestId);
        }
    }

    public final void handleGeneralWebApi(String requestId, String requestJson) throws JSONException {
        try {
            respond(requestId, 0, "success", WebApiDispatcher.INSTANCE.dispatch(requestJson));
        } catch (Throwable error) {
            L.logW("WebApi " + requestId, error);
            if (error instanceof ErrorCodeException) {
                respond$default(this, requestId, ((ErrorCodeException) error).getCode(), String.valueOf(error.getMessage()), null, 8, null);
            } else {
                respond$default(this, requestId, -500, String.valueOf(error.getMessage()), null, 8, null);
            }
        }
    }

    /**
     * Bit 8 of mask replaces data with null, which respond then omits from the reply.
     */
    public static void respond$default(WebApiInterceptor interceptor, String requestId, int code, String msg, Object data, int mask, Object marker) throws JSONException {
        if ((mask & 8) != 0) {
            data = null;
        }
        interceptor.respond(requestId, code, msg, data);
    }

    public final void respond(String requestId, int code, String msg, Object data) throws JSONException {
        JSONObject respObj = new JSONObject();
        respObj.put("code", code);
        respObj.put("msg", msg);
        if (data != null) {
            respObj.put("data", data);
        }
        JSONObject root = new JSONObject();
        root.put("action", "override");
        root.put("response", respObj);
        MediaKit.onWebApiInterceptResponse(requestId, root.toString());
        L.logD("on_web_api <- " + requestId + " " + data);
    }

    public final void passThrough(String requestId) {
        MediaKit.onWebApiInterceptResponse(requestId, "{\"action\":\"pass\"}");
        L.logD("on_web_api <- " + requestId + " PASS");
    }
}
