#!/usr/bin/env python3
"""Stand-in for the TV side of a P2P mirror session: joins the signalling room (signal_server.py)
as the TV, answers the phone's hello, takes its stream profile and tunnel candidates, connects to
the first candidate that answers (the phone's tunnel, "MIRROR <sessionId>" first), then plays the
phone's RTSP stream through it (OPTIONS, DESCRIBE, SETUP interleaved, PLAY) and counts what it gets.
Here the TV can reach only this machine: it skips (and prints) each candidate that is not a loopback address.

    python3 stubs/servers/tv_peer.py ws://127.0.0.1:N/signal/tv1 [--peer-id tv1] [--apk-version 210]
"""
import argparse, base64, json, os, re, socket, threading, time
from urllib.parse import urlparse
from signal_server import read_frame, write_frame, read_exact
from loopback import loopback


def log(text):
    print("[tv] " + text, flush=True)


def connect(url):
    u = urlparse(url)
    if not loopback(u.hostname, "signalling " + url, log):
        raise SystemExit(1)
    sock = socket.create_connection((u.hostname, u.port or 80))
    key = base64.b64encode(os.urandom(16)).decode()
    sock.sendall(("GET %s HTTP/1.1\r\nHost: %s\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                  "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n" % (u.path or "/", u.netloc, key)).encode())
    answer = b""
    while b"\r\n\r\n" not in answer:
        answer += sock.recv(1)
    if b" 101 " not in answer.split(b"\r\n")[0]:
        raise SystemExit("signalling refused: %r" % answer)
    return sock


def send(ws, message):
    write_frame(ws, 2, json.dumps(message).encode(), masked=True)


def rtsp(tunnel, method, url, cseq, extra=""):
    tunnel.sendall(("%s %s RTSP/1.0\r\nCSeq: %d\r\n%s\r\n" % (method, url, cseq, extra)).encode())


def play(tunnel, stream):
    url = "rtsp://127.0.0.1:8554/" + stream
    for cseq, (method, extra) in enumerate([("OPTIONS", ""), ("DESCRIBE", "Accept: application/sdp\r\n"),
                                            ("SETUP", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"),
                                            ("PLAY", "Session: 1\r\n")], 1):
        rtsp(tunnel, method, url, cseq, extra)
    total = packets = 0
    buffer = b""
    last = time.time()
    while True:
        try:
            data = tunnel.recv(65536)
        except OSError:
            data = b""
        if not data:
            break
        total += len(data)
        buffer += data
        while buffer:
            if buffer.startswith(b"RTSP/1.0"):
                end = buffer.find(b"\r\n\r\n")
                if end < 0:
                    break
                body = re.search(rb"(?im)^content-length:\s*(\d+)", buffer[:end])
                body = int(body.group(1)) if body else 0  # DESCRIBE's SDP
                if len(buffer) < end + 4 + body:
                    break
                log("rtsp " + buffer[:end].split(b"\r\n")[0].decode())
                buffer = buffer[end + 4 + body:]
            elif buffer[:1] == b"$" and len(buffer) >= 4:
                n = int.from_bytes(buffer[2:4], "big")
                if len(buffer) < 4 + n:
                    break
                packets += 1
                buffer = buffer[4 + n:]
            else:
                break
        if time.time() - last >= 1:
            log("stream %d bytes received, %d media packets" % (total, packets))
            last = time.time()
    log("tunnel closed after %d bytes, %d media packets" % (total, packets))


def open_tunnel(ws, session, candidates, stream):
    for c in candidates:
        if not loopback(c["ip"], "candidate %s %s:%d" % (c["type"], c["ip"], c["port"]), log):
            continue
        try:
            tunnel = socket.create_connection((c["ip"], c["port"]), timeout=1)
        except OSError as e:
            log("candidate %s %s:%d failed: %s" % (c["type"], c["ip"], c["port"], e))
            continue
        tunnel.settimeout(None)
        tunnel.sendall(("MIRROR %s\n" % session).encode())
        log("tunnel to %s %s:%d" % (c["type"], c["ip"], c["port"]))
        send(ws, {"type": "answer", "sessionId": session, "selected": "%s:%d" % (c["ip"], c["port"])})
        play(tunnel, stream)
        return
    log("no candidate answered")
    send(ws, {"type": "answer", "sessionId": session, "selected": ""})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("url")
    parser.add_argument("--peer-id", default="tv1")
    parser.add_argument("--apk-version", type=int, default=210)
    args = parser.parse_args()
    ws = connect(args.url)
    log("joined " + args.url)
    stream = "live/mirror"
    while True:
        opcode, payload = read_frame(ws)
        if opcode == 8:
            break
        if opcode not in (1, 2):
            continue
        message = json.loads(payload)
        kind = message.get("type")
        log("got " + kind)
        if kind == "hello" and message.get("role") == "mobile":
            send(ws, {"type": "hello", "role": "tv", "peerId": args.peer_id, "apkVersion": args.apk_version})
        elif kind == "profile":
            stream = message.get("stream", stream)
            log("profile %s stream %s" % (json.dumps(message.get("profile")), stream))
        elif kind == "candidates":
            threading.Thread(target=open_tunnel, args=(ws, message["sessionId"], message["candidates"], stream),
                             daemon=True).start()


if __name__ == "__main__":
    main()
