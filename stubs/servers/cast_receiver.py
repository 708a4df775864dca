#!/usr/bin/env python3
"""Stand-in for the TV (or PC) cast receiver of the direct cast (PrilaNex), on 127.0.0.1 only.

- HTTP on --port (27181 as the app's code writes it) and --fallback-port (27180, the code's
  fallback; 0 for none):
  POST /cast/request negotiates: it logs the phone's request, opens a video, an audio and a
  control port (TCP, and UDP on the same numbers for transport "udp"), and answers accept with
  those ports, its limits (targetFps = min(asked fps, --max-fps), --max-tier, --max-bitrate-kbps,
  --bitrate-mode, --abr) and a new session id; with --refuse it answers reject.
  GET /manifest describes this receiver (as a PC receiver does): name, platform, bind address and
  its cast capability (this HTTP port, /cast/request, available unless --refuse).
- The media ports take the app engine's frame records ('V'/'A', flags, pts, total length, offset,
  bytes), log the first frames, each key frame's parameter sets (size WxH) and a count per second.
- The control port logs each line from the phone, answers PING lines from the phone, and sends a
  PING and a HEALTH_REPORT every second: the round trip of its last PING (from the phone's PONG),
  the video kbps, the whole video frames received per second (as recvFps and as renderFps: it
  renders nothing, so the frames it takes in stand for the frames shown), the video bytes so far
  and the audio packets per second.
- UDP 52358 and 52359 (the TV's command ports): logs each wake-up command (JSON) it gets.
Log lines go to stdout (flushed), prefixed "[tv]".
"""
import argparse
import json
import socket
import socketserver
import struct
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
lock = threading.Lock()


def log(msg):
    with lock:
        print("[tv] " + msg, flush=True)


class Stats:
    def __init__(self):
        self.video = self.audio = self.keys = self.video_bytes = 0
        self.window = [0, 0, 0]  # video, audio, video bytes in the current second
        self.rtt_ms = 0


def parse_records(data, stats, where):
    """Parses complete TCP records at the start of data; returns the rest."""
    while len(data) >= 18:
        kind, flags, pts, total, offset = struct.unpack(">cBqii", data[:18])
        n = total - offset
        if len(data) < 18 + n:
            break
        handle(kind, flags, pts, total, data[18:18 + n], stats, where)
        data = data[18 + n:]
    return data


def parse_datagram(packet, pieces, stats, where):
    """One UDP piece of a frame; the frame is handled once its last piece is in."""
    kind, flags, pts, total, offset = struct.unpack(">cBqii", packet[:18])
    body = packet[18:]
    if offset == 0:
        pieces[kind] = bytearray()
    buf = pieces.get(kind)
    if buf is None or len(buf) != offset:
        pieces.pop(kind, None)  # a piece went missing: the frame is dropped
        return
    buf += body
    if len(buf) >= total:
        handle(kind, flags, pts, total, bytes(buf), stats, where)
        pieces.pop(kind, None)


def handle(kind, flags, pts, total, body, stats, where):
    if kind == b"V":
        stats.video += 1
        stats.window[0] += 1
        stats.video_bytes += total
        stats.window[2] += total
        if flags & 1:
            stats.keys += 1
            sps = parameter_set(body)
            log(f"{where} video key frame #{stats.video} size={total} pts={pts}" + (f" sps={sps}" if sps else ""))
        elif stats.video <= 3:
            log(f"{where} video frame #{stats.video} size={total} pts={pts}")
    else:
        stats.audio += 1
        stats.window[1] += 1
        if stats.audio <= 2:
            log(f"{where} audio packet #{stats.audio} type={flags} size={total}")


def parameter_set(body):
    """WxH from the stand-in SPS (NAL type 7: header, then width and height) at the frame's start."""
    i = body.find(b"\x00\x00\x00\x01\x67")
    if i < 0 or len(body) < i + 13:
        return None
    w, h = struct.unpack(">ii", body[i + 5:i + 13])
    return f"{w}x{h}"


class Session:
    def __init__(self, request):
        self.id = "tv_" + uuid.uuid4().hex[:12]
        self.request = request
        self.stats = Stats()
        self.control = None
        self.ports = {}
        for name in ("video", "audio", "control"):
            srv = socket.socket()
            srv.bind((HOST, 0))
            srv.listen(1)
            port = srv.getsockname()[1]
            self.ports[name] = port
            threading.Thread(target=self.accept, args=(name, srv), daemon=True).start()
            if name != "control":
                udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
                try:
                    udp.bind((HOST, port))
                    threading.Thread(target=self.datagrams, args=(name, udp), daemon=True).start()
                except OSError:
                    udp.close()
        threading.Thread(target=self.report, daemon=True).start()

    def accept(self, name, srv):
        while True:
            conn, _ = srv.accept()
            log(f"session {self.id}: {name} link connected")
            threading.Thread(target=self.control_link if name == "control" else self.media_link,
                             args=(name, conn), daemon=True).start()

    def media_link(self, name, conn):
        data = b""
        while True:
            chunk = conn.recv(65536)
            if not chunk:
                log(f"session {self.id}: {name} link closed; video frames={self.stats.video} key={self.stats.keys} bytes={self.stats.video_bytes} audio packets={self.stats.audio}")
                return
            data = parse_records(data + chunk, self.stats, f"session {self.id}:")

    def datagrams(self, name, udp):
        pieces = {}
        while True:
            packet, _ = udp.recvfrom(70000)
            parse_datagram(packet, pieces, self.stats, f"session {self.id} (udp):")

    def control_link(self, name, conn):
        self.control = conn
        for raw in conn.makefile("rb"):
            line = raw.decode("utf-8", "replace").strip()
            if line.startswith("PING"):
                self.send(line.replace("PING", "PONG", 1))
            elif line.startswith("PONG|t="):
                self.stats.rtt_ms = round((time.time() - self.start) * 1e3 - int(line[7:].split("|")[0]) / 1e3)
            else:
                log(f"session {self.id}: control <- {line}")
        self.control = None
        log(f"session {self.id}: control link closed")

    def send(self, line):
        conn = self.control
        if conn:
            try:
                conn.sendall((line + "\n").encode())
            except OSError:
                self.control = None

    def report(self):
        self.start = start = time.time()
        while True:
            time.sleep(1)
            video, audio, vbytes = self.stats.window
            self.stats.window = [0, 0, 0]
            if video or audio:
                log(f"session {self.id}: receiving video {video} fps, audio {audio} pps")
            self.send(f"PING|t={int((time.time() - start) * 1e6)}")
            self.send(f"HEALTH_REPORT|rttMs={self.stats.rtt_ms}|recvKbps={vbytes * 8 / 1000:.1f}|recvFps={video}|renderFps={video}"
                      f"|videoBytesTotal={self.stats.video_bytes}|recvAudioPps={audio}|audioWritePps={audio}")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=27181)
    ap.add_argument("--fallback-port", type=int, default=27180)
    ap.add_argument("--refuse", action="store_true")
    ap.add_argument("--max-fps", type=int, default=60)
    ap.add_argument("--max-tier", type=int)
    ap.add_argument("--max-bitrate-kbps", type=int)
    ap.add_argument("--bitrate-mode")
    ap.add_argument("--abr", action="store_true")
    ap.add_argument("--name", default="Stand-in TV")
    ap.add_argument("--platform", default="tv")
    ap.add_argument("--no-wake", action="store_true", help="do not listen on the UDP command ports")
    args = ap.parse_args()
    sessions = []

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def answer(self, code, obj):
            body = json.dumps(obj).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            if self.path != "/manifest":
                return self.answer(404, {"error": "not found"})
            log(f"GET /manifest from {self.client_address[0]}")
            self.answer(200, {"name": args.name, "platform": args.platform, "bindIp": self.server.server_address[0],
                              "capabilities": {"cast": {"available": not args.refuse, "signalingPort": args.port,
                                                        "signalingPath": "/cast/request"}}})

        def do_POST(self):
            if self.path != "/cast/request":
                return self.answer(404, {"error": "not found"})
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            log(f"POST /cast/request on port {self.server.server_address[1]}: {json.dumps(request, ensure_ascii=False)}")
            if args.refuse:
                log("refused")
                return self.answer(200, {"status": "reject", "reason": "receiver busy"})
            s = Session(request)
            sessions.append(s)
            video = {"targetFps": min(request.get("video", {}).get("fps", args.max_fps), args.max_fps), "enableAbr": args.abr}
            if args.max_tier is not None:
                video["maxTier"] = args.max_tier
            if args.max_bitrate_kbps:
                video["maxBitrateKbps"] = args.max_bitrate_kbps
            if args.bitrate_mode:
                video["bitrateMode"] = args.bitrate_mode
            answer = {"status": "accept", "sessionId": s.id, "ports": s.ports, "video": video,
                      "tvInfo": {"sdkInt": 30, "mac": "00:00:00:00:00:00", "ip": HOST, "network": "lan"}}
            log(f"accept session {s.id}: {json.dumps(answer)}")
            self.answer(200, answer)

    if not args.no_wake:
        for port in (52358, 52359):
            udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            udp.bind((HOST, port))

            def wake(sock=udp, p=port):
                while True:
                    data, addr = sock.recvfrom(65536)
                    log(f"wake command on port {p}: {data.decode('utf-8', 'replace')}")
            threading.Thread(target=wake, daemon=True).start()

    if args.fallback_port:
        fallback = ThreadingHTTPServer((HOST, args.fallback_port), Handler)
        threading.Thread(target=fallback.serve_forever, daemon=True).start()
    server = ThreadingHTTPServer((HOST, args.port), Handler)
    log(f"listening on {HOST}:{args.port}" + (f" and {args.fallback_port}" if args.fallback_port else ""))
    server.serve_forever()


if __name__ == "__main__":
    main()
