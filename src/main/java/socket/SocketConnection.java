/*
 * Implements a stream transport over a java.net.Socket, with subclasses supplying the socket
 * through openSocket. execute connects and swaps the placeholder streams for the socket's own.
 * Writes then go into a buffered output stream that reaches the peer only on flush, and readLine
 * reads text lines through a separate reader. request shuts down output, then input, then closes
 * the socket. Each overridden transport method hands off to a static helper that takes the
 * connection explicitly and returns Unit.a when it completes.
 */
package socket;

import h9.Result;
import h9.ResultKt;
import h9.Unit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import m9.Continuation;

import fa.Charsets;
import n9.c_2;
import net.renvanix.StreamTransport;

public abstract class SocketConnection extends StreamTransport {
    /**
     * Placeholder streams over empty in-memory buffers keep these fields non-null before execute
     * runs; reads from them hit end of stream, and writes land in an unreachable in-memory buffer.
     */
    public BufferedInputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(new byte[0]), 8192);
    /**
     * An unconnected socket, so isOpen reports false until execute replaces it.
     */
    public Socket socket = new Socket();
    public BufferedOutputStream outputStream = new BufferedOutputStream(new ByteArrayOutputStream(), 8192);
    public BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream), 8192);

    public abstract Socket openSocket(long timeout) throws IOException;

    public static Object connectSocket(SocketConnection connection, Continuation continuation) throws IOException {
        connection.socket = connection.openSocket(connection.getTimeout());
        // The reader gets its own buffer over the raw socket stream, separate from inputStream
        // below, so bytes that one has read ahead are not seen by the other.
        connection.reader = new BufferedReader(new InputStreamReader(connection.socket.getInputStream()));
        OutputStream outputStream = connection.socket.getOutputStream();
        // Reuses the stream if it is already buffered, avoiding a second 8192-byte buffer layer.
        connection.outputStream = outputStream instanceof BufferedOutputStream ? (BufferedOutputStream) outputStream
                : new BufferedOutputStream(outputStream, 8192);
        InputStream inputStream = connection.socket.getInputStream();
        connection.inputStream = inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream
                : new BufferedInputStream(inputStream, 8192);
        return Unit.a;
    }

    @Override
    public Object execute(Continuation continuation) throws IOException {
        return connectSocket(this, continuation);
    }

    @Override
    public boolean isOpen() {
        return this.socket.isConnected() && !this.socket.isClosed();
    }

    @Override
    public Object request(Continuation continuation) {
        return closeSocket(this, continuation);
    }

    @Override
    public boolean close() throws IOException {
        InetAddress inetAddress = this.socket.getInetAddress();
        if (inetAddress != null) {
            return inetAddress.isReachable((int) getTimeout());
        }
        return false;
    }

    public static Object closeSocket(SocketConnection connection, Continuation continuation) {
        // Only a connected socket is torn down. Each of the three steps has its own try, so a
        // failure shutting down output still lets input shutdown and close run, and no captured
        // error is rethrown.
        if (connection.socket.isConnected()) {
            try {
                Result.Companion companion = Result.b;
                connection.socket.shutdownOutput();
                Result.b(Unit.a);
            } catch (Throwable error) {
                Result.Companion companion = Result.b;
                Result.b(ResultKt.a(error));
            }
            try {
                connection.socket.shutdownInput();
                Result.b(Unit.a);
            } catch (Throwable error) {
                Result.Companion companion = Result.b;
                Result.b(ResultKt.a(error));
            }
            try {
                connection.socket.close();
                Result.b(Unit.a);
            } catch (Throwable error) {
                Result.Companion companion = Result.b;
                Result.b(ResultKt.a(error));
            }
        }
        return Unit.a;
    }

    public static Object flushOutput(SocketConnection connection, Continuation continuation) {
        try {
            // Pushes bytes buffered by writeRange, writeBytes and writeString to the socket;
            // without this call, small writes can stay in the 8192-byte buffer.
            connection.outputStream.flush();
            return Unit.a;
        } catch (Throwable error) {
            // A checked IOException is rethrown unchanged through sneakyThrow, since this method
            // declares none.
            throw sneakyThrow(error);
        }
    }

    public static Object readNextLine(SocketConnection connection, Continuation continuation) throws IOException {
        // Blocks until a line ends or the socket's read timeout elapses, and returns null at end
        // of stream.
        return connection.reader.readLine();
    }

    public static Object writeText(SocketConnection connection, String text, Continuation continuation) {
        // Encodes the whole string at once and sends it through writeBytes, so it is buffered like
        // any other write.
        byte[] bytes = text.getBytes(Charsets.b);
        Object result = connection.writeBytes(bytes, continuation);
        // a suspended write hands its marker back to the caller
        if (result == c_2.f()) {
            return result;
        }
        return Unit.a;
    }

    public static Object writeByteRange(SocketConnection connection, byte[] bytes, int offset, int length,
            Continuation continuation) {
        try {
            connection.outputStream.write(bytes, offset, length);
            return Unit.a;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static Object writeByteArray(SocketConnection connection, byte[] bytes, Continuation continuation) {
        try {
            connection.outputStream.write(bytes);
            return Unit.a;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public Object flush(Continuation continuation) {
        return flushOutput(this, continuation);
    }

    @Override
    public Object readLine(Continuation continuation) throws IOException {
        return readNextLine(this, continuation);
    }

    @Override
    public Object writeString(String text, Continuation continuation) {
        return writeText(this, text, continuation);
    }

    @Override
    public Object writeRange(byte[] bytes, int offset, int length, Continuation continuation) {
        return writeByteRange(this, bytes, offset, length, continuation);
    }

    @Override
    public Object writeBytes(byte[] bytes, Continuation continuation) {
        return writeByteArray(this, bytes, continuation);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
