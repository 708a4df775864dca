/*
 * Connection-oriented transport that declares a handshake, sending of raw bytes, byte ranges,
 * packets or text, and reading of a response, each taking a Continuation.
 */
package net.renvanix;

import coroutine.Continuation;

import java.io.IOException;

public abstract class StreamTransport extends Transport {
    public abstract Object handshake(Continuation continuation);

    public abstract Object readResponse(Continuation continuation) throws IOException;

    public abstract Object sendBytes(byte[] data, int offset, int length, Continuation continuation);

    public abstract Object sendPacket(byte[] data, Continuation continuation);

    public abstract Object sendText(String text, Continuation continuation);
}
