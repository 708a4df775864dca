package dlna;

import java.io.Closeable;
import java.io.IOException;
import request.HttpRequest;

/**
 * Whoever holds a client must close it.
 */
public interface DlnaRequestClient extends Closeable {

    /**
     * Failures reach the caller as IOException.
     */
    String sendRequest(HttpRequest request) throws IOException;
}
