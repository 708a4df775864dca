#!/usr/bin/env python3
# Stand-in for the crash/mirror file upload server (multipart POST, stored under <dir>/<categoryId>/) and for the
# object storage and form endpoints UploadModule sends to (chunk PUTs stored by part number with an MD5 etag).
"""Usage: upload_server.py PORT DIR

Listens on 127.0.0.1:PORT. A POST with a multipart/form-data body holding the fields
"categoryId" and "file" (or any other one file field) is stored as DIR/<categoryId or _>/<file name> and answered
200 with {"code":0,"path":...,"field":...,"fields":{...}}; a request without a file is answered 400.
A PUT to /<key>?partNumber=N stores its body as DIR/<key>/part-N and is answered 200 with the
header ETag: "<md5 of the body>"; with failOnce=1 in the query the first PUT of that part is
answered 500 instead, and with delayMs=M the answer waits M ms. Prints one line per upload.
"""
import json
import os
import sys
import time
from hashlib import md5
from urllib.parse import parse_qs, urlsplit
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
    protocol_version = "HTTP/1.1"  # keep-alive, as the object stores and form servers the app talks to

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        fields, files = parse_multipart(self.headers.get("Content-Type", ""), body)
        field = "file" if "file" in files else next(iter(files), None)
        if field is None:
            return self.answer(400, {"code": 400, "msg": "no file"})
        category = os.path.basename(fields.get("categoryId", "")) or "_"
        name, data = files[field]
        folder = os.path.join(self.server.store, category)
        os.makedirs(folder, exist_ok=True)
        path = os.path.join(folder, name)
        with open(path, "wb") as out:
            out.write(data)
        print(f"upload {self.path} category={category} field={field} file={name} bytes={len(data)}", flush=True)
        self.answer(200, {"code": 0, "path": path, "field": field, "fields": fields})

    def do_PUT(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        part = int(query.get("partNumber", ["1"])[0])
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        key = os.path.basename(url.path.rstrip("/")) or "_"
        time.sleep(int(query.get("delayMs", ["0"])[0]) / 1000)
        if query.get("failOnce") == ["1"] and (key, part) not in self.server.failed:
            self.server.failed.add((key, part))
            print(f"chunk {key} part={part} failed once", flush=True)
            return self.answer(500, {"code": 500, "msg": "failed once"})
        folder = os.path.join(self.server.store, key)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, f"part-{part}"), "wb") as out:
            out.write(body)
        etag = '"' + md5(body).hexdigest() + '"'
        print(f"chunk {key} part={part} bytes={len(body)} etag={etag}", flush=True)
        self.answer(200, {"code": 0}, {"ETag": etag})

    def answer(self, status, obj, headers={}):
        data = json.dumps(obj).encode()
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.store = sys.argv[2]
    server.failed = set()
    os.makedirs(server.store, exist_ok=True)
    print(f"upload server on 127.0.0.1:{server.server_address[1]} storing in {server.store}", flush=True)
    server.serve_forever()
