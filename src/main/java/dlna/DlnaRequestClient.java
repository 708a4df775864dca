/*
 * Declares a closeable client that runs a request callback and returns a string, or throws
 * IOException.
 */
package dlna;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface DlnaRequestClient extends Closeable {

    String sendRequest(Function2<Map, String, Unit> request) throws IOException;
}
