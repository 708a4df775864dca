/*
 * Encrypts request bodies and decrypts response bodies with BuildInfoCrypto for methods marked
 * @ConverterType(1). Maps are serialised to JSON and then encrypted. Replies are decrypted to JSON
 * and parsed by an ordinary Gson converter. Returning null for unmarked methods lets Retrofit fall
 * through to later factories.
 */
package app.net;

import android.text.TextUtils;

import com.talterio.toolkit.utils.log.L;

import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;

import io.github.obdania.network.okhttp.compat.NetworkCompat;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import dradelor.bridge.BuildInfoCrypto;

public class CipherConverterFactory extends BaseConverterFactory {
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        int converterType = getConverterType(methodAnnotations);
        if (converterType == 1) {
            return new CipherRequestConverter();
        }
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        int converterType = getConverterType(annotations);
        if (converterType == 1) {
            // Uses a fresh default Gson here, not the GsonAdapters instance ApiHelper gives its
            // Gson factory, so those adapters do not apply to decrypted replies.
            Converter<ResponseBody, ?> delegate = GsonConverterFactory.create().responseBodyConverter(type, annotations, retrofit);
            return new CipherResponseConverter(delegate);
        }
        return null;
    }

    /**
     * 请求体转换器
     */
    public static final class CipherRequestConverter implements Converter<Map, RequestBody> {
        public Gson gson = new Gson();

        @Override
        public RequestBody convert(Map map) {
            String content = gson.toJson(map);
            // The plain JSON is logged at debug level before encryption.
            L.logD("--> okhttp_ request: " + content);
            byte[] huoData = BuildInfoCrypto.encrypt(content);
            // No media type is passed for the encrypted bytes.
            return NetworkCompat.requestBody().create(huoData, null);
        }
    }

    /**
     * 响应体转换器
     */
    public static final class CipherResponseConverter implements Converter<ResponseBody, Object> {
        public final Converter<ResponseBody, ?> delegate;

        public CipherResponseConverter(Converter<ResponseBody, ?> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object convert(ResponseBody responseBody) throws IOException {
            byte[] encryptedData = responseBody.bytes();
            String content = BuildInfoCrypto.decrypt(encryptedData);
            // 防止 content 返回空字符串，则替换为一个 JSON 字符串，由 Gson 转换为一个默认错误实体
            if (TextUtils.isEmpty(content)) {
                content = "{\"code\":-1, \"msg\":\"server response empty\"}";
            }
            L.logD("<-- okhttp_ response: " + content);
            // bytes() has consumed the original body, so a new JSON body is built for the
            // delegate.
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            ResponseBody newResponseBody = NetworkCompat.responseBody().create(content, mediaType);
            return delegate.convert(newResponseBody);
        }
    }
}
