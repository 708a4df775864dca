package network;

import java.net.UnknownHostException;
import java.util.List;

import kotlin.jvm.functions.Function1;

public interface Callback2 {

    /**
     * Raw List and Function1 types. deliver may throw UnknownHostException, which cancel never
     * does.
     */
    void deliver(List service2, int insertEvent, Function1 itemTransform) throws UnknownHostException;

    void cancel();
}
