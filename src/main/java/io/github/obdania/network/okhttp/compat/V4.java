/*
 * Implements INetworkCompat for the OkHttp 4.x API. Body factories pass content first and media
 * type second, and the default specs are cleartext plus compatible TLS. The client comes from
 * RealCall.getClient() rather than from reflection. Each accessor returns one stateless helper
 * created with the instance.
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

public class V4 implements INetworkCompat {

  public final INetworkCompat.IResponseBody responseBody = new V4ResponseBody();
  public final INetworkCompat.IRequestBody requestBody = new V4RequestBody();

  public final INetworkCompat.IClient client = new V4Client();

  @Override
  public INetworkCompat.IClient client() {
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

  final public static class V4ResponseBody implements IResponseBody {

    @Override
    public ResponseBody create(ByteString binary, MediaType contentType) {
      // 4.x argument order is content first and media type second, the reverse of V3.
      return ResponseBody.create(binary, contentType);
    }

    @Override
    public ResponseBody create(String binary, MediaType contentType) {
      return ResponseBody.create(binary, contentType);
    }

    @Override
    public ResponseBody create(byte[] bytes, MediaType contentType) {
      return ResponseBody.create(bytes, contentType);
    }
  }

  final public static class V4RequestBody implements IRequestBody {

    @Override
    public RequestBody create(ByteString file, MediaType mediaType) {
      return RequestBody.create(file, mediaType);
    }

    @Override
    public RequestBody create(String content, MediaType mediaType) {
      return RequestBody.create(content, mediaType);
    }

    @Override
    public RequestBody create(byte[] bytes, MediaType mediaType) {
      return RequestBody.create(bytes, mediaType);
    }
  }

  public static final class V4Client implements IClient {

    @Override
    public List<ConnectionSpec> defaultConnectionSpecs() {
      // Uses COMPATIBLE_TLS where V3 uses MODERN_TLS. As in V3, the returned list is fixed-size
      // and is rebuilt on each call.
      return Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.COMPATIBLE_TLS);
    }

    /**
     * The call must be a RealCall instance, or the cast throws ClassCastException.
     */
    @Override
    public OkHttpClient getClient(Call call) {
      // The class named here is the 4.x location of RealCall; NetworkCompat only creates V4 when
      // the 3.x RealCall is absent.
      return ((okhttp3.internal.connection.RealCall) call).getClient();
    }
  }
}
