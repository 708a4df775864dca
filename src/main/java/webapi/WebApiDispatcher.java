/*
 * Routes JSON web API requests, by the action field of their body_json object, to handlers that
 * start a pending stream, report codec info, report stream info or upload logs. Each handler
 * returns a value that becomes the response data. Failures surface as ErrorCodeException with a
 * numeric code: -300 for unsupported actions or missing parameters, and -500 when no service
 * bundle exists. toBundle converts request data JSON into an Android Bundle for the projection
 * manager.
 */
package webapi;

import android.os.BaseBundle;
import android.os.Bundle;

import dradelor.bridge.DeviceIdProvider;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mirror.ProjectionManager;

import app.media2.CodecInfoJson;
import app.media2.ErrorCodeException;
import app.media2.LogFacade;

public final class WebApiDispatcher {
    public static final WebApiDispatcher INSTANCE = new WebApiDispatcher();

    public WebApiDispatcher() {
    }

    public final Object dispatch(String requestJson) throws Exception {
        Intrinsics.checkNotNullParameter(requestJson, "requestJson");
        // A request without a body_json object fails checkNotNull with a NullPointerException, not
        // an ErrorCodeException. getString throws JSONException when action is absent.
        JSONObject bodyJson = new JSONObject(requestJson).optJSONObject("body_json");
        Intrinsics.checkNotNull(bodyJson);
        String action = bodyJson.getString("action");
        if (action == null) {
            throw new ErrorCodeException(-300, "Not support action: " + action);
        }
        switch (action) {
            case "StartPendingStream":
                return startPendingStream(bodyJson);
            case "GetCodecInfo":
                return codecInfo(bodyJson);
            case "GetStreamInfo":
                return streamInfo();
            case "UploadLog":
                return uploadLog();
            default:
                break;
        }
        // Unknown action names fall out of the switch to this -300 error; for example, action Foo
        // gives the message "Not support action: Foo".
        throw new ErrorCodeException(-300, "Not support action: " + action);
    }

    public final Object codecInfo(JSONObject bodyJson) throws JSONException {
        return CodecInfoJson.instance.encodersFromRequest(bodyJson);
    }

    public final Object uploadLog() throws Exception {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so a null status from sendLogs or a null device id leaves that
        // key out of the reply.
        json.putOpt("status", LogFacade.sendLogs("WEB_API", ""));
        json.putOpt("androidId", DeviceIdProvider.getDeviceId());
        return json;
    }

    public final Object streamInfo() throws JSONException {
        BaseBundle bundle = ProjectionManager.Companion.getInstance().getServiceBundle();
        if (bundle == null) {
            throw new ErrorCodeException(-500, "Not found");
        }
        JSONObject serviceInfo = new JSONObject();
        // Every bundle key is copied under the same name, and keys whose value is null are dropped
        // by putOpt.
        Iterable keys = bundle.keySet();
        Intrinsics.checkNotNullExpressionValue(keys, "keySet(...)");
        for (Object element : keys) {
            String key = (String) element;
            serviceInfo.putOpt(key, bundle.get(key));
        }
        return serviceInfo;
    }

    public final Object startPendingStream(JSONObject bodyJson) {
        Bundle bundle = null;
        // Missing or non-object data yields no bundle and the -300 No params error. An empty data
        // object still produces an empty bundle and starts the stream.
        JSONObject optJSONObject = bodyJson.optJSONObject("data");
        if (optJSONObject != null) {
            Bundle it = toBundle(optJSONObject);
            bundle = it != null ? it : null;
        }
        Bundle params = bundle;
        if (params != null) {
            ProjectionManager.Companion.getInstance().startPendingStream(params);
            return true;
        }
        throw new ErrorCodeException(-300, "No params");
    }

    public final Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
        while (keys.hasNext()) {
            String field = keys.next();
            Object value = json.opt(field);
            // Null and JSON null entries are skipped, and the order of the instanceof tests
            // decides the Bundle type. For example, 5 goes in with putInt, 5000000000 with putLong
            // and 1.5 with putDouble. Other Number types are narrowed with intValue, and nested
            // objects or arrays are stored as their JSON text.
            if (!(value == null || Intrinsics.areEqual(value, JSONObject.NULL))) {
                if (value instanceof String) {
                    bundle.putString(field, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(field, ((Number) value).intValue());
                } else if (value instanceof Long) {
                    bundle.putLong(field, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(field, ((Boolean) value).booleanValue());
                } else if (value instanceof Double) {
                    bundle.putDouble(field, ((Number) value).doubleValue());
                } else if (value instanceof Float) {
                    bundle.putFloat(field, ((Number) value).floatValue());
                } else if (value instanceof Number) {
                    bundle.putInt(field, ((Number) value).intValue());
                } else if (value instanceof JSONObject) {
                    bundle.putString(field, value.toString());
                } else if (value instanceof JSONArray) {
                    bundle.putString(field, value.toString());
                } else {
                    bundle.putString(field, value.toString());
                }
            }
        }
        return bundle;
    }
}
