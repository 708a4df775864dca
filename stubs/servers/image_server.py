# Stand-in for the https image hosts the JS app names (e.g. images.service.example): serves the files of a folder over https, with their real type and length, and redirects when asked.
"""Usage: image_server.py DIR [--port N] [--cert PEM] [--key PEM]

GET /<name> serves DIR/<name> with the Content-Type its name gives (mimetypes) and its length;
a missing file is 404; ?rate=N sends the body at N bytes a second (a slow host). GET <any path>?redirect=URL[&status=30x] answers that redirect (302 by
default) with Location: URL. Listens on 127.0.0.1 only and prints "port N". A client reaches it
either as an https proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=N: CONNECT to any host,
then TLS with this server's certificate), which keeps URLs without a port, or directly with TLS
(https://images.service.example:N/...). The certificate (image-server.pem, for
images.service.example and 127.0.0.1) is trusted through image-trust.p12, password changeit.
"""
import argparse
import http.server
import mimetypes
import os
import socket
import ssl
import sys
import time
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        if isinstance(self.connection, ssl.SSLSocket):
            self.send_error(400, "already in TLS")
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        self.close_connection = True
        Handler(self.server.tls.wrap_socket(self.connection, server_side=True), self.client_address, self.server)

    def do_HEAD(self):
        self.do_GET(body=False)

    def do_GET(self, body=True):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if "redirect" in query:
            self.send_response(int(query.get("status", ["302"])[0]))
            self.send_header("Location", query["redirect"][0])
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        root = os.path.realpath(self.server.dir)
        path = os.path.realpath(os.path.join(root, urllib.parse.unquote(url.path).lstrip("/")))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        rate = int(query.get("rate", ["0"])[0])
        step = max(1, rate // 10) if rate > 0 else len(data) or 1
        try:
            for i in range(0, len(data) if body else 0, step):
                self.wfile.write(data[i:i + step])
                if rate > 0:
                    time.sleep(step / rate)
        except (BrokenPipeError, ConnectionResetError, ssl.SSLError):
            self.close_connection = True

    def log_message(self, fmt, *args):
        sys.stderr.write("image_server: " + fmt % args + "\n")


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        # A TLS handshake starts with byte 0x16; anything else is a proxy request (CONNECT).
        if request.recv(1, socket.MSG_PEEK) == b"\x16":
            request = self.tls.wrap_socket(request, server_side=True)
        Handler(request, client_address, self)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("dir")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--cert", default=os.path.join(HERE, "image-server.pem"))
    p.add_argument("--key", default=os.path.join(HERE, "image-server.key"))
    a = p.parse_args()
    server = Server(("127.0.0.1", a.port), Handler)
    server.dir = a.dir
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(a.cert, a.key)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
