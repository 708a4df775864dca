/*
 * Declares the OkHttp calls whose Java signatures or internals differ between major lines:
 * building request and response bodies, the default connection specs, and reaching the
 * OkHttpClient behind a Call. NetworkCompat picks one implementation once and hands out its three
 * parts.
 */
package io.github.obdania.network.okhttp.compat;

import okio.ByteString;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public interface INetworkCompat {

  INetworkCompat.IClient client();

  INetworkCompat.IRequestBody requestBody();

  INetworkCompat.IResponseBody responseBody();


  interface IClient {

    List<ConnectionSpec> defaultConnectionSpecs();

    /**
     * Gives back the client that created the given call, which the Call interface itself does not
     * expose.
     */
    OkHttpClient getClient(Call call);
  }

  interface IResponseBody {
    ResponseBody create(ByteString binary, MediaType contentType);

    ResponseBody create(String binary, MediaType contentType);

    ResponseBody create(byte[] bytes, MediaType contentType);
  }

  interface IRequestBody {
    RequestBody create(ByteString file, MediaType mediaType);

    RequestBody create(String content, MediaType mediaType);

    RequestBody create(byte[]bytes, MediaType mediaType);
  }

}
