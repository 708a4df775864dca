/*
 * Transport that sends single datagrams, with each call taking a Continuation.
 */
package net.renvanix;

import coroutine.Continuation;

public abstract class DatagramTransport extends Transport {
    public abstract Object sendDatagram(byte[] data, Continuation continuation);
}
