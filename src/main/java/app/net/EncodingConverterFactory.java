/*
 * Handles Retrofit methods whose @Headers carry the isEncode:true flag, leaving all others to
 * later factories. Requests are serialised with Gson, base64-encoded, and wrapped as a one-field
 * JSON object. Replies are unwrapped and decoded the same way in reverse, then handed to a default
 * Gson converter.
 */
package app.net;

import android.util.Base64;

import com.talterio.toolkit.utils.log.L;

import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.obdania.network.okhttp.compat.NetworkCompat;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Header("isEncode:true") 用于标记是否使用 base64 编解码
 */

public class EncodingConverterFactory extends BaseConverterFactory {
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        if (hasEncodeFlag(methodAnnotations, "isEncode:true")) {
            return new EncodingRequestConverter();
        }
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (hasEncodeFlag(annotations, "isEncode:true")) {
            // Fresh default Gson, so no custom type adapters apply to the decoded reply.
            Converter<ResponseBody, ?> delegate = GsonConverterFactory.create().responseBodyConverter(type, annotations, retrofit);
            return new EncodingResponseConverter(delegate);
        }
        return null;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Defers to Converter.Factory, so string conversion is unchanged.
        return super.stringConverter(type, annotations, retrofit);
    }

    /**
     * 请求体转换器：JSON 经 base64 编码后放入 body 字段
     */
    public static final class EncodingRequestConverter implements Converter<Map, RequestBody> {
        public Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        @Override
        public RequestBody convert(Map map) {
            String content = gson.toJson(map);
            // Logs the map's toString form, not the JSON that is sent.
            L.logD("--> okhttp_ request: " + map);
            Map<String, String> body = new HashMap<>(1);
            // NO_WRAP keeps the base64 on one line; "{}" becomes {"body":"e30="}.
            body.put("body", Base64.encodeToString(content.getBytes(), Base64.NO_WRAP));
            return NetworkCompat.requestBody().create(gson.toJson(body), MediaType.parse("application/json; charset=utf-8"));
        }
    }

    /**
     * 响应体转换器：取出 body 字段并 base64 解码
     */
    public static final class EncodingResponseConverter implements Converter<ResponseBody, Object> {
        public final Converter<ResponseBody, ?> delegate;

        public EncodingResponseConverter(Converter<ResponseBody, ?> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object convert(ResponseBody responseBody) throws IOException {
            String content = responseBody.string();

            String json;
            try {
                JSONObject object = new JSONObject(content);
                // A missing "body" field yields an empty string, which decodes to empty content.
                String value = object.optString("body");
                json = new String(Base64.decode(value, Base64.NO_WRAP));
                L.logD("<-- okhttp_ response: " + json);
            } catch (JSONException e) {
                // Wrapped because convert may only throw IOException.
                throw new IOException(e);
            }

            // 重新构造内容及类型
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            // string() has consumed the original body, so a new one carries the decoded JSON.
            ResponseBody newResponseBody = NetworkCompat.responseBody().create(json, mediaType);

            // 继续走 Gson 转换
            return delegate.convert(newResponseBody);
        }
    }
}
