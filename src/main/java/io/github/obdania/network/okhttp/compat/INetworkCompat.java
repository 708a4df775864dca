package io.github.obdania.network.okhttp.compat;

import ib.g_2;

import java.util.List;

import ta.c0_2;
import ta.e0_2;
import ta.e_2;
import ta.l_2;
import ta.x_2;
import ta.z_2;

/**
 * One implementation per library generation, so callers build bodies and clients without depending
 * on which factory signatures exist.
 */
public interface INetworkCompat {

  INetworkCompat.IClient client();

  INetworkCompat.IRequestBody requestBody();

  INetworkCompat.IResponseBody responseBody();


  /**
   * The list order is the order each implementation passes to Arrays.asList.
   */
  interface IClient {

    List<l_2> defaultConnectionSpecs();

    z_2 getClient(e_2 call);
  }

  interface IResponseBody {
    e0_2 create(g_2 binary, x_2 contentType);

    e0_2 create(String binary, x_2 contentType);

    e0_2 create(byte[] bytes, x_2 contentType);
  }

  interface IRequestBody {
    c0_2 create(g_2 file, x_2 mediaType);

    c0_2 create(String content, x_2 mediaType);

    c0_2 create(byte[]bytes, x_2 mediaType);
  }

}
