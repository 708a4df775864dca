#!/usr/bin/env python3
# Stand-in for the crash/mirror file upload server: stores each multipart "file" it receives under <dir>/<categoryId>/.
"""Usage: upload_server.py PORT DIR

Listens on 127.0.0.1:PORT. A POST with a multipart/form-data body holding the fields
"categoryId" and "file" is stored as DIR/<categoryId or _>/<file name> and answered 200 with
{"code":0,"path":...}; a request without a file is answered 400. Prints one line per upload.
"""
import json
import os
import sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def parse_multipart(content_type, body):
    msg = BytesParser(policy=HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields, files = {}, {}
    if not msg.is_multipart():
        return fields, files
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        filename = part.get_filename()
        data = part.get_payload(decode=True) or b""
        if filename is not None:
            files[name] = (os.path.basename(filename), data)
        else:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        fields, files = parse_multipart(self.headers.get("Content-Type", ""), body)
        if "file" not in files:
            return self.answer(400, {"code": 400, "msg": "no file"})
        category = os.path.basename(fields.get("categoryId", "")) or "_"
        name, data = files["file"]
        folder = os.path.join(self.server.store, category)
        os.makedirs(folder, exist_ok=True)
        path = os.path.join(folder, name)
        with open(path, "wb") as out:
            out.write(data)
        print(f"upload {self.path} category={category} file={name} bytes={len(data)}", flush=True)
        self.answer(200, {"code": 0, "path": path})

    def answer(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.store = sys.argv[2]
    os.makedirs(server.store, exist_ok=True)
    print(f"upload server on 127.0.0.1:{server.server_address[1]} storing in {server.store}", flush=True)
    server.serve_forever()
