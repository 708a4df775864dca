package network;

import java.net.UnknownHostException;
import java.util.List;

import kotlin.jvm.functions.Function1;

public interface SsdpTransport {

    /**
     * Raw List and Function1 types. discover may throw UnknownHostException, which cancel never
     * does.
     */
    void discover(List requests, int timeoutMs, Function1 onResponse) throws UnknownHostException;

    void cancel();
}
