/*
 * Network contract for fetching headers by URL, method and schema version, encoding data with a
 * key and secret, uploading a JSON string, and fetching a URL as a string.
 */
package network;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

public interface HttpService {
    Map fetchHeaders(String url, String method, int schemaVersion) throws IOException, URISyntaxException;

    String encode(String key, String data, String secret);

    void upload(String url, String json2) throws IOException, URISyntaxException;

    String get(String url) throws IOException;
}
