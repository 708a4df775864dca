// Stand-in for RootEncoder (com.pedro, not served by any registry): the socket implementation a client uses.
package com.pedro.common.socket.base;

public enum SocketType { KTOR, JAVA }
