#!/usr/bin/env python3
"""Stand-in for the mirror signalling server and the STUN host (MirrorTunnelSession's
turn.relay.example:3478, mapped to 127.0.0.1 by stubs/servers/hosts), on 127.0.0.1 only.

Signalling: a WebSocket server; every client of the same path (e.g. ws://127.0.0.1:N/signal/tv1)
is in one room, and each text or binary message is relayed to the room's other clients.
STUN: answers a binding request (RFC 5389) with the sender's address as XOR-MAPPED-ADDRESS.

    python3 stubs/servers/signal_server.py [--port N] [--stun-port 3478]    # prints "port N"
"""
import argparse, base64, hashlib, socket, struct, threading

GUID = b"258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


def read_frame(sock):
    """One WebSocket message: (opcode, payload)."""
    b0, b1 = read_exact(sock, 2)
    length = b1 & 0x7F
    if length == 126:
        length = struct.unpack(">H", read_exact(sock, 2))[0]
    elif length == 127:
        length = struct.unpack(">Q", read_exact(sock, 8))[0]
    mask = read_exact(sock, 4) if b1 & 0x80 else None
    payload = read_exact(sock, length)
    if mask:
        payload = bytes(b ^ mask[i % 4] for i, b in enumerate(payload))
    return b0 & 0x0F, payload


def write_frame(sock, opcode, payload, masked=False):
    header = bytes([0x80 | opcode])
    bit = 0x80 if masked else 0
    n = len(payload)
    if n < 126:
        header += bytes([bit | n])
    elif n < 65536:
        header += bytes([bit | 126]) + struct.pack(">H", n)
    else:
        header += bytes([bit | 127]) + struct.pack(">Q", n)
    if masked:
        key = b"\x01\x02\x03\x04"
        payload = bytes(b ^ key[i % 4] for i, b in enumerate(payload))
        header += key
    sock.sendall(header + payload)


def accept_key(key):
    return base64.b64encode(hashlib.sha1(key.encode() + GUID).digest()).decode()


rooms = {}
lock = threading.Lock()


def serve_client(conn):
    try:
        request = b""
        while b"\r\n\r\n" not in request:
            chunk = conn.recv(4096)
            if not chunk:
                return
            request += chunk
        lines = request.decode("latin-1").split("\r\n")
        path = lines[0].split(" ")[1].split("?")[0]
        headers = {l.split(":", 1)[0].strip().lower(): l.split(":", 1)[1].strip() for l in lines[1:] if ":" in l}
        conn.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                      "Sec-WebSocket-Accept: %s\r\n\r\n" % accept_key(headers["sec-websocket-key"])).encode())
        with lock:
            rooms.setdefault(path, []).append(conn)
        print("join %s (%d in room)" % (path, len(rooms[path])), flush=True)
        while True:
            opcode, payload = read_frame(conn)
            if opcode == 8:
                break
            if opcode == 9:
                write_frame(conn, 10, payload)
                continue
            if opcode in (1, 2):
                with lock:
                    others = [c for c in rooms.get(path, []) if c is not conn]
                print("relay %s %d bytes to %d: %s" % (path, len(payload), len(others), payload[:120]), flush=True)
                for other in others:
                    try:
                        write_frame(other, opcode, payload)
                    except OSError:
                        pass
    except (EOFError, OSError, KeyError, IndexError):
        pass
    finally:
        with lock:
            for members in rooms.values():
                if conn in members:
                    members.remove(conn)
        conn.close()


def serve_stun(port):
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", port))
    print("stun %d" % port, flush=True)
    while True:
        data, (ip, sport) = udp.recvfrom(2048)
        if len(data) < 20 or struct.unpack(">HHI", data[:8]) [0] != 1:
            continue
        tid = data[8:20]
        xaddr = struct.unpack(">I", socket.inet_aton(ip))[0] ^ 0x2112A442
        attr = struct.pack(">HHBBHI", 0x0020, 8, 0, 1, sport ^ 0x2112, xaddr)
        udp.sendto(struct.pack(">HHI", 0x0101, len(attr), 0x2112A442) + tid + attr, (ip, sport))
        print("stun answer %s:%d" % (ip, sport), flush=True)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--stun-port", type=int, default=3478)
    args = parser.parse_args()
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", args.port))
    server.listen(16)
    print("port %d" % server.getsockname()[1], flush=True)
    threading.Thread(target=serve_stun, args=(args.stun_port,), daemon=True).start()
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve_client, args=(conn,), daemon=True).start()


if __name__ == "__main__":
    main()
