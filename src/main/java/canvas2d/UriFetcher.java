/*
 * Opens a URI as a StreamSource, given a cancellation token.
 */
package canvas2d;

import java.io.IOException;
import java.net.URI;

public interface UriFetcher {
	StreamSource open(URI uri, CancellationToken2 token) throws IOException, AssetException;
}
