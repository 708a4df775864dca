/*
 * Implements INetworkCompat for the OkHttp 3.x API. Body factories forward to the static create
 * methods that take the media type first. The default specs are cleartext plus modern TLS, and the
 * client behind a Call is read by reflection. The three helper objects hold no state, so each
 * accessor returns the same instance every time.
 */
package io.github.obdania.network.okhttp.compat;

import okio.ByteString;

import java.util.Arrays;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class V3 implements INetworkCompat {

  public final INetworkCompat.IRequestBody requestBody = new V3RequestBody();
  public final INetworkCompat.IResponseBody responseBody = new V3ResponseBody();
  public final IClient client = new V3Client();

  @Override
  public IClient client() {
    return client;
  }

  @Override
  public IRequestBody requestBody() {
    return requestBody;
  }

  @Override
  public IResponseBody responseBody() {
    return responseBody;
  }

  public static final class V3RequestBody implements IRequestBody {

    @Override
    public RequestBody create(ByteString file, MediaType mediaType) {
      // 3.x argument order is media type first and content second; V4 swaps them.
      return RequestBody.create(mediaType, file);
    }

    @Override
    public RequestBody create(String content, MediaType mediaType) {
      return RequestBody.create(mediaType, content);
    }

    @Override
    public RequestBody create(byte[] bytes, MediaType mediaType) {
      return RequestBody.create(mediaType, bytes);
    }
  }

  public static final class V3ResponseBody implements IResponseBody {

    @Override
    public ResponseBody create(ByteString binary, MediaType contentType) {
      return ResponseBody.create(contentType, binary);
    }

    @Override
    public ResponseBody create(String binary, MediaType contentType) {
      return ResponseBody.create(contentType, binary);
    }

    @Override
    public ResponseBody create(byte[] bytes, MediaType contentType) {
      return ResponseBody.create(contentType, bytes);
    }
  }

  public static final class V3Client implements IClient {

    @Override
    public List<ConnectionSpec> defaultConnectionSpecs() {
      // Arrays.asList returns a fixed-size list, so callers cannot add or remove specs; a new list
      // is built on each call.
      return Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.MODERN_TLS);
    }

    /**
     * The client is read from the call's package-private "client" field (okhttp3.RealCall of the
     * 3.x line) rather than from the call object's API.
     */
    @Override
    public OkHttpClient getClient(Call call) {
      try {
        // getDeclaredField searches only the call's own class, so a Call type without its own
        // client field fails here with NoSuchFieldException.
        java.lang.reflect.Field client = call.getClass().getDeclaredField("client");
        client.setAccessible(true);
        return (OkHttpClient) client.get(call);
      } catch (ReflectiveOperationException e) {
        // Every reflective failure surfaces as an unchecked IllegalStateException wrapping the
        // cause.
        throw new IllegalStateException(e);
      }
    }
  }
}
