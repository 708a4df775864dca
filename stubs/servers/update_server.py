# Stand-in for the app's update server (updates.service.example): answers the updateinfo query from one APK file and serves that APK over https.
"""Usage: update_server.py [--apk FILE] [--port N] [--cert PEM] [--key PEM]

POST /api/v1/apks/updateinfo answers with the package, version code/name, size and sha-256 of the
APK given by --apk, and a download URL on this server (https, same host name as the request).
Without --apk (or if the file is gone) it answers needUpdate=false. A request without an apikey
or secretkey gets a non-zero code. GET /apk/<sha256>.apk serves the file. Prints "port N" once
listening on 127.0.0.1.
"""
import argparse
import hashlib
import http.server
import json
import os
import re
import ssl
import subprocess
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def apk_info(path):
    out = subprocess.run(["aapt", "dump", "badging", path], capture_output=True, text=True, check=True).stdout
    m = re.search(r"package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'", out)
    if not m:
        raise ValueError("not an APK: " + path)
    with open(path, "rb") as f:
        data = f.read()
    return {"packageName": m.group(1), "versionCode": int(m.group(2)), "versionName": m.group(3),
            "size": len(data), "sha256": hashlib.sha256(data).hexdigest()}


class Handler(http.server.BaseHTTPRequestHandler):
    apk = None

    def send_json(self, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path.split("?")[0] != "/api/v1/apks/updateinfo":
            self.send_error(404)
            return
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        dev = req.get("developer") or {}
        param = req.get("param") or {}
        if req.get("action") != "updateinfo" or not dev.get("apikey") or not dev.get("secretkey"):
            self.send_json({"code": 401, "message": "bad credentials or action"})
            return
        channel = param.get("channelCode", "")
        if not self.apk or not os.path.isfile(self.apk):
            self.send_json({"code": 0, "data": {"channelCode": channel, "needUpdate": False, "versionCode": 0}})
            return
        info = apk_info(self.apk)
        url = "https://%s/apk/%s.apk" % (self.headers.get("Host"), info["sha256"])
        data = dict(info, channelCode=channel, needUpdate=True, downloadUrl=url,
                    updateDescription="Version %s" % info["versionName"])
        self.send_json({"code": 0, "data": data})

    def do_GET(self):
        m = re.fullmatch(r"/apk/([0-9a-f]{64})\.apk", self.path)
        if not m or not self.apk or not os.path.isfile(self.apk):
            self.send_error(404)
            return
        with open(self.apk, "rb") as f:
            data = f.read()
        if hashlib.sha256(data).hexdigest() != m.group(1):
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("update_server: " + fmt % args + "\n")


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--apk")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--cert", default=os.path.join(HERE, "update-server.pem"))
    p.add_argument("--key", default=os.path.join(HERE, "update-server.key"))
    a = p.parse_args()
    Handler.apk = a.apk
    server = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
