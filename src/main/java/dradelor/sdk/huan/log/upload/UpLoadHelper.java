/*
 * Talks to the log server's gateway: it fetches global and per-device config, reports task
 * results, and uploads a log file in three steps. uploadFile first calls getUploadUrl for a signed
 * pre-sign URL and a target file name. It then PUTs the file to that URL with progress callbacks,
 * and only after the PUT succeeds does it post the file's metadata through postFileInfo. Every
 * request is built on the shared static baseUrl, so setBaseUrl changes the target of all later
 * calls. Failures reach callers either as a NetResultBean with success false or as
 * UploadFileListener callbacks.
 */
package dradelor.sdk.huan.log.upload;

import android.text.TextUtils;
import android.util.Log;

import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.huan.log.bean.NetResultBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadHelper {
    private static final String TAG = UpLoadHelper.class.getSimpleName();
    // The "hlog.baseUrl" setting (a system property) points the gateway elsewhere, e.g. at a
    // stand-in for runs and tests.
    private static String baseUrl = System.getProperty("hlog.baseUrl", "https://api.logserver.example/gateway");
    private static final String appKey = "YOUR_APP_KEY";
    private static final String appSecret = "YOUR_APP_SECRET";

    /**
     * Since baseUrl is static, this replaces the gateway for every later request from any caller;
     * URLs already built keep the old value.
     */
    public static void setBaseUrl(String baseUrl) {
        UpLoadHelper.baseUrl = baseUrl;
    }

    /**
     * Extends the PUT's progress callbacks with the metadata step. onStart fires just before the
     * PUT and onSuccess after it, then onPostSuccess or onPostFail once postFileInfo finishes.
     * onFail covers both URL lookup failures (-101) and PUT failures (-102).
     */
    public interface UploadFileListener extends NetWorkHelper.ProgressListener {
        void onStart();

        void onPostSuccess();

        void onPostFail(int code, String msg);
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 16-byte MD5 digest gives a 32-character
     * string.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Byte b : src) {
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset; any failure is logged and yields
     * an empty string, which is then sent as the sign.
     */
    private static String computeMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = content.getBytes();
            byte[] dst = digest.digest(bytes);
            return bytesToHexString(dst);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return "";
    }

    public static NetResultBean getGlobalConfig() {

        // fillGetConfigParams fills the template's eight %s slots before the gateway prefix is put
        // in front.
        String urlStr = baseUrl + DeviceInfoHelper.fillGetConfigParams("/api/quick/logan/getGlobalConfig?uid=%s&androidId=%s&ethMac=%s&wifiMac=%s&pkg=%s&appVersion=%s&logVersion=%s&androidVersion=%s");
        Log.d(TAG, "getGlobalConfig " + urlStr);
        NetResultBean resultBean = NetWorkHelper.fastGet(urlStr);
        if (resultBean.success) {
            Log.d(TAG, "Response getGlobalConfig: " + resultBean.resJson);
            try {
                JSONObject jsonObject = new JSONObject(resultBean.resJson);
                // Unwraps the "result" object into resJson. When it is missing, the raw body is
                // kept; a body that is not JSON leaves resJson null while success stays true.
                JSONObject result = jsonObject.optJSONObject("result");
                if (result != null) {
                    resultBean.resJson = result.toString();
                }
            } catch (JSONException e) {
                Log.e(TAG, "getGlobalConfig 数据解析失败");
                resultBean.resJson = null;
            }
        } else {
            Log.e(TAG, String.format("getGlobalConfig error: %s %d", resultBean.errorMsg, resultBean.resCode));
        }
        return resultBean;
    }

    public static NetResultBean getSalvageConfig() {
        String urlStr = baseUrl + DeviceInfoHelper.fillGetSalvageParams("/api/quick/logan/getDeviceConfig?uid=%s&androidId=%s&ethMac=%s&wifiMac=%s");
        // Unwraps the response the same way as getGlobalConfig, but goes over NetWorkHelper.get
        // instead of fastGet, and its template has only four identifier slots.
        NetResultBean resultBean = NetWorkHelper.get(urlStr);
        if (resultBean.success) {
            Log.d(TAG, "Response getSalvageConfig: " + resultBean.resJson);
            try {
                JSONObject jsonObject = new JSONObject(resultBean.resJson);
                JSONObject result = jsonObject.optJSONObject("result");
                if (result != null) {
                    resultBean.resJson = result.toString();
                }
            } catch (JSONException e) {
                Log.e(TAG, "getSalvageConfig 数据解析失败");
                resultBean.resJson = null;
            }
        } else {
            Log.e(TAG, String.format("getSalvageConfig error: %s %d", resultBean.errorMsg, resultBean.resCode));
        }
        return resultBean;
    }

    private static NetResultBean getUploadUrl() {
        // The timestamp is in seconds. The sign is the MD5 hex of "appKey" + key + "appSecret" +
        // secret + timestamp, so with timeStamp 1234 the hashed text ends in the secret followed
        // by "1234". The same timestamp is also sent in the query.
        long timeStamp = (System.currentTimeMillis() / 1000);
        Log.d(TAG, "getUploadUrl timeStamp " + timeStamp);
        String sign = computeMD5(String.format("appKey%sappSecret%s%d", appKey, appSecret, timeStamp));
        Log.d(TAG, "getUploadUrl sign " + sign);
        String urlStr = String.format("%s/api/quick/logan/getPreSignUrl?appKey=%s&timeStamp=%s&sign=%s", baseUrl, appKey, timeStamp, sign);
        Log.d(TAG, "getUploadUrl urlStr " + urlStr);

        NetResultBean resultBean = NetWorkHelper.get(urlStr);
        if (resultBean.success) {
            Log.d(TAG, "Response getUploadUrl: " + resultBean.resJson);
            try {
                JSONObject jsonObject = new JSONObject(resultBean.resJson);
                JSONObject result = jsonObject.optJSONObject("result");
                // Unlike the config calls, a missing "result" clears resJson, which uploadFile
                // then reports as empty data with code -101.
                if (result != null) {
                    resultBean.resJson = result.toString();
                } else {
                    resultBean.resJson = null;
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
                resultBean.resJson = null;
            }
        } else {
            Log.e(TAG, String.format("getSalvageConfig error: %s %d", resultBean.errorMsg, resultBean.resCode));
        }
        return resultBean;
    }

    /**
     * When UTF-8 is reported unsupported, the text is returned unencoded.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public static NetResultBean notifyTaskComplete(long taskId, int status, String failDates, String mark) {
        // Locale.ENGLISH keeps the %d digits ASCII. failDates and mark are URL-encoded as UTF-8,
        // and a null is sent as "null".
        String urLStr = String.format(Locale.ENGLISH, "%s/api/quick/logan/reportTaskResult?id=%d&status=%d&failDates=%s&mark=%s",
                baseUrl, taskId, status, encodeQueryValue(failDates), encodeQueryValue(mark));
        // The response body is only logged; callers read success and resJson from the returned
        // bean.
        NetResultBean resultBean = NetWorkHelper.get(urLStr);
        if (resultBean.success) {
            Log.d(TAG, "notifyTaskComplete " + resultBean.resJson);
        } else {
            Log.e(TAG, String.format("notifyTaskComplete error: %s %d", resultBean.errorMsg, resultBean.resCode));
        }
        return resultBean;
    }

    /**
     * Builds the metadata body from the server-given file name, the current time, the log type and
     * device info. Entries in params are put last, so they overwrite any of those keys, including
     * the empty appId, unionId and platform.
     */
    private static void postFileInfo(String fileName, final UploadFileListener listener, Map<String, Object> params) {
        String urlStr = String.format("%s/api/quick/logan/uploadBucket", baseUrl);
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("logFileName", fileName);
            jsonParam.put("logDate", System.currentTimeMillis());
            jsonParam.put("logType", HLog.getLogTypeString());
            DeviceInfoHelper.fillSoftAndDeviceInfo(jsonParam);
            jsonParam.put("appId", "");
            jsonParam.put("unionId", "");
            jsonParam.put("platform", "");
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    jsonParam.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // The exception is only logged, and whatever fields were set before it are still
            // posted.
            Log.e(TAG, "postFileInfo " + e.getMessage());
        }

        // The outcome goes only to the listener; nothing is returned to uploadFile's caller.
        NetResultBean resultBean = NetWorkHelper.post(urlStr, String.valueOf(jsonParam));
        if (resultBean.success) {
            Log.d(TAG, "postFileInfo " + resultBean.resJson);
            if (listener != null) {
                listener.onPostSuccess();
            }

        } else {
            Log.e(TAG, String.format("postFileInfo error: %s %d", resultBean.errorMsg, resultBean.resCode));
            if (listener != null) {
                listener.onPostFail(resultBean.resCode, resultBean.errorMsg);
            }
        }
    }


    public static void uploadFile(final String filePath, final UploadFileListener listener, final Map<String, Object> params) {
        Log.d(TAG, "uploadFile filePath " + filePath);
        final File file = new File(filePath);
        // The pre-sign request is waited on here. Every failure before the PUT reports -101
        // through onFail, and onStart is called only once both url and fileName are non-empty.
        NetResultBean resultBean = getUploadUrl();
        if (resultBean.success) {
            if (!TextUtils.isEmpty(resultBean.resJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(resultBean.resJson);
                    String urLStr = jsonObject.optString("url");
                    final String fileName = jsonObject.optString("fileName");
                    if (TextUtils.isEmpty(urLStr) || TextUtils.isEmpty(fileName)) {
                        if (listener != null) {
                            listener.onFail(-101, "上传url或fileName为空");
                        }
                    } else {
                        if (listener != null) {
                            listener.onStart();
                        }
                        // The wrapper forwards progress to the caller. On PUT success it calls
                        // listener.onSuccess before posting metadata, so a caller sees onSuccess
                        // even if the later post fails. A PUT failure becomes -102, with the
                        // transport code and message joined into the text.
                        NetWorkHelper.putFile(urLStr, file, new NetWorkHelper.ProgressListener() {
                            @Override
                            public void onProgress(long current, long total) {
                                Log.d(TAG, String.format("send progress %d %s", current * 100 / total, filePath));
                                if (listener != null) {
                                    listener.onProgress(current, total);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "send success " + filePath);
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                                postFileInfo(fileName, listener, params);
                            }

                            @Override
                            public void onFail(int code, String data) {
                                Log.d(TAG, String.format("send fail %d %s %s", code, data, filePath));
                                if (listener != null) {
                                    listener.onFail(-102, code + " ：" + data);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "获取上传链接接口数据解析失败：" + e.getMessage());
                    if (listener != null) {
                        listener.onFail(-101, "json解析出错：" + e.getMessage());
                    }
                }
            } else if (listener != null) {
                listener.onFail(-101, "接口数据为空");
            }
        } else if (listener != null) {
            listener.onFail(-101, resultBean.resCode + " ：" + resultBean.errorMsg);
        }
    }
}
