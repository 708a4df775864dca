# Stand-in for the media hosts the JS front end points the native views at (video, image and SVG URLs): serves the files of a folder over HTTP, with byte ranges as a media player asks for them.
"""Usage: media_server.py DIR [--port N]

GET /<name> answers DIR/<name> (404 when missing) with its type; a "Range: bytes=A-B" header
gets 206 and that part. Prints "port N" once listening on 127.0.0.1.
stubs/servers/media/ holds files made for it: clip.mp4 (1 s, 160x90 H.264), photo.png (400x300),
icon.svg, broken.svg (does not parse).
"""
import argparse
import http.server
import mimetypes
import os
import re
import sys
import urllib.parse


class Handler(http.server.BaseHTTPRequestHandler):
    root = None

    def do_GET(self):
        name = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).lstrip("/")
        path = os.path.realpath(os.path.join(self.root, name))
        if not path.startswith(self.root + os.sep) or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            data = f.read()
        start, end = 0, len(data) - 1
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start = int(m.group(1))
                end = min(int(m.group(2)), end) if m.group(2) else end
            else:
                start = max(0, len(data) - int(m.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
        else:
            self.send_response(200)
        part = data[start:end + 1]
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(len(part)))
        self.end_headers()
        self.wfile.write(part)

    def log_message(self, fmt, *args):
        sys.stderr.write("media_server: " + fmt % args + "\n")


def main():
    p = argparse.ArgumentParser()
    p.add_argument("dir")
    p.add_argument("--port", type=int, default=0)
    a = p.parse_args()
    Handler.root = os.path.realpath(a.dir)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
