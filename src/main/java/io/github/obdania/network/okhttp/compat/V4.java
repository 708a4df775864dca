package io.github.obdania.network.okhttp.compat;

import ib.g_2;

import java.util.Arrays;
import java.util.List;

import ta.c0_2;
import ta.e0_2;
import ta.e_2;
import ta.l_2;
import ta.x_2;
import ta.z_2;

/**
 * The factory calls here take the content first and the media type second, the reverse of V3.
 */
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
    public e0_2 create(g_2 binary, x_2 contentType) {
      return e0_2.q(binary, contentType);
    }

    @Override
    public e0_2 create(String binary, x_2 contentType) {
      return e0_2.y(binary, contentType);
    }

    @Override
    public e0_2 create(byte[] bytes, x_2 contentType) {
      return e0_2.S(bytes, contentType);
    }
  }

  /**
   * Each create forwards its arguments unchanged, with mediaType kept last.
   */
  final public static class V4RequestBody implements IRequestBody {

    @Override
    public c0_2 create(g_2 file, x_2 mediaType) {
      return c0_2.c(file, mediaType);
    }

    @Override
    public c0_2 create(String content, x_2 mediaType) {
      return c0_2.e(content, mediaType);
    }

    @Override
    public c0_2 create(byte[] bytes, x_2 mediaType) {
      return c0_2.i(bytes, mediaType);
    }
  }

  /**
   * The connection spec list differs from V3 only in its second element.
   */
  public static final class V4Client implements IClient {

    @Override
    public List<l_2> defaultConnectionSpecs() {
      return Arrays.asList(l_2.k, l_2.j);
    }

    /**
     * The call must be a za.e_2 instance, or the cast throws ClassCastException.
     */
    @Override
    public z_2 getClient(e_2 call) {
      return ((za.e_2)call).j();
    }
  }
}
