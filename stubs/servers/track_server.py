#!/usr/bin/env python3
# Stand-in for the app's analytics track server (rp/api/v2/zero/event/track), on 127.0.0.1 only.
"""Usage: track_server.py PORT LOG_FILE

POST /rp/api/v2/zero/event/track with body {"body": base64(event JSON)}: the event is decoded,
appended as one JSON line to LOG_FILE and printed; the reply is {"body": base64({"code":200,...})}.
"""
import base64, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps({"body": base64.b64encode(json.dumps(obj).encode()).decode()}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path.rstrip("/") != "/rp/api/v2/zero/event/track":
            return self.reply(404, {"code": 404, "msg": "not found"})
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            event = json.loads(base64.b64decode(json.loads(raw)["body"]))
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {"code": 400, "msg": "bad body"})
        with open(LOG_FILE, "a") as f:
            f.write(json.dumps(event, ensure_ascii=False) + "\n")
        print("track:", event.get("action"), json.dumps(event.get("data"), ensure_ascii=False), flush=True)
        self.reply(200, {"code": 200, "msg": "ok"})


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    LOG_FILE = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("track server on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
