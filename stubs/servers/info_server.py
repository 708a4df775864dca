#!/usr/bin/env python3
# Stand-in for the app's info server (v1/client/tvinfo) and package download, on 127.0.0.1 only.
"""Usage: info_server.py PORT PACKAGE_DIR INFO_KEY PACKAGE_KEY

POST /v1/client/tvinfo: the body is the app's BuildInfoCrypto format (16-byte IV, then the JSON
XORed with SHA-256(key|IV|counter) blocks) under INFO_KEY; the reply, in the same format, names the
newest package PACKAGE_DIR holds for client.es_package (files <pkg>.rpk or <pkg>-<version>.rpk).
GET /packages/<file>: that package file, encrypted the same way under PACKAGE_KEY.
"""
import hashlib, json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def xor(key, iv, data):
    out = bytearray(len(data))
    for block in range(0, (len(data) + 31) // 32):
        stream = hashlib.sha256(key + iv + block.to_bytes(4, "big")).digest()
        for i in range(32):
            j = block * 32 + i
            if j >= len(data):
                break
            out[j] = data[j] ^ stream[i]
    return bytes(out)


def encrypt(key, data):
    iv = os.urandom(16)
    return iv + xor(key, iv, data)


def decrypt(key, data):
    return xor(key, data[:16], data[16:])


def version_key(v):
    return [int(p) for p in v.split(".") if p.isdigit()]


def find_package(package_dir, pkg):
    best = None
    for name in os.listdir(package_dir):
        m = re.fullmatch(re.escape(pkg) + r"(?:-([\d.]+))?\.rpk", name)
        if m:
            version = m.group(1) or "1.0.0"
            if best is None or version_key(version) > version_key(best[1]):
                best = (name, version)
    return best


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/octet-stream"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/client/tvinfo":
            return self.reply(404, b"not found", "text/plain")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            request = json.loads(decrypt(INFO_KEY, body).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            return self.reply(400, b"body not readable with the info key", "text/plain")
        pkg = (request.get("client") or {}).get("es_package")
        print("info: tvinfo for", pkg, "from", {k: request.get(k) for k in ("mac_eth", "source")}, flush=True)
        found = find_package(PACKAGE_DIR, pkg) if pkg else None
        if not found:
            entity = {"code": 404, "msg": "no package " + str(pkg)}
        else:
            name, version = found
            with open(os.path.join(PACKAGE_DIR, name), "rb") as f:
                md5 = hashlib.md5(f.read()).hexdigest()
            host, port = self.server.server_address[:2]
            entity = {"code": 200, "msg": "ok", "data": {
                "name": pkg, "es_package": pkg, "tvpackagever": version, "tvpackagemd5": md5,
                "tvpackage": "http://%s:%d/packages/%s" % (host, port, name)}}
        self.reply(200, encrypt(INFO_KEY, json.dumps(entity).encode("utf-8")))

    def do_GET(self):
        name = self.path[len("/packages/"):] if self.path.startswith("/packages/") else ""
        path = os.path.join(PACKAGE_DIR, os.path.basename(name))
        if not name or not os.path.isfile(path):
            return self.reply(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            data = f.read()
        print("info: download", name, len(data), "bytes", flush=True)
        self.reply(200, encrypt(PACKAGE_KEY, data))


if __name__ == "__main__":
    if len(sys.argv) != 5:
        sys.exit(__doc__)
    PACKAGE_DIR = sys.argv[2]
    INFO_KEY, PACKAGE_KEY = sys.argv[3].encode(), sys.argv[4].encode()
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("info server on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
