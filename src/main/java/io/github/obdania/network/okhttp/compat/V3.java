package io.github.obdania.network.okhttp.compat;

import ib.g_2;

import java.util.Arrays;
import java.util.List;

import ta.c0_2;
import ta.e0_2;
import ta.e_2;
import ta.h0_2;
import ta.l_2;
import ta.x_2;
import ta.z_2;

/**
 * The factory calls here take the media type first and the content second, the reverse of V4.
 */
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

  /**
   * Each create forwards its arguments unchanged, with mediaType moved to the front.
   */
  public static final class V3RequestBody implements IRequestBody {

    @Override
    public c0_2 create(g_2 file, x_2 mediaType) {
      return c0_2.f(mediaType, file);
    }

    @Override
    public c0_2 create(String content, x_2 mediaType) {
      return c0_2.g(mediaType, content);
    }

    @Override
    public c0_2 create(byte[] bytes, x_2 mediaType) {
      return c0_2.h(mediaType, bytes);
    }
  }

  /**
   * Same pattern as the request bodies: contentType goes first, then the content.
   */
  public static final class V3ResponseBody implements IResponseBody {

    @Override
    public e0_2 create(g_2 binary, x_2 contentType) {
      return e0_2.M(contentType, binary);
    }

    @Override
    public e0_2 create(String binary, x_2 contentType) {
      return e0_2.O(contentType, binary);
    }

    @Override
    public e0_2 create(byte[] bytes, x_2 contentType) {
      return e0_2.R(contentType, bytes);
    }
  }

  /**
   * The connection spec list differs from V4 only in its second element.
   */
  public static final class V3Client implements IClient {

    @Override
    public List<l_2> defaultConnectionSpecs() {
      return Arrays.asList(l_2.k, l_2.i);
    }

    /**
     * The client is obtained from the call through h0_2 rather than from the call object itself.
     */
    @Override
    public z_2 getClient(e_2 call) {
      return h0_2.a(call);
    }
  }
}
