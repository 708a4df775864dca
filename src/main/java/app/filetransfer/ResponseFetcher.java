/*
 * Abstracts one request for a URI and headers, returning its raw response.
 */
package app.filetransfer;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

public interface ResponseFetcher {

    ResponseBody fetch(URI uri, Map map, CancellationToken cancellationToken) throws IOException, DownloadException;
}
