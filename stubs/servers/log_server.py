#!/usr/bin/env python3
# Stand-in for HLog's log server (dradelor.sdk.huan.log.upload.UpLoadHelper): remote log config, salvage tasks, presigned upload URLs and the uploaded log files.
"""Usage: log_server.py PORT DIR [--config JSON] [--task ID:DATE[,DATE...]] [--app-key K --app-secret S]

Listens on 127.0.0.1:PORT; the app reaches it with -Dhlog.baseUrl=http://127.0.0.1:PORT/gateway.
  GET  .../getGlobalConfig     answers {"code":200,"result":CONFIG} (CONFIG defaults to {})
  GET  .../getDeviceConfig     answers the salvage task given by --task while it is open
                               ({"upload":true,"taskStatus":0,"id":ID,"dates":[...]}), else {"upload":false}
  GET  .../getPreSignUrl       checks sign = md5("appKey"+K+"appSecret"+S+timeStamp) (K, S default to the
                               client's placeholders) and issues a one-time PUT URL .../bucket/<name>
  PUT  .../bucket/<name>       stores the body as DIR/<name> (only names it issued)
  POST .../uploadBucket        stores the file's metadata as DIR/<logFileName>.json
  GET  .../reportTaskResult    records the task's status in DIR/tasks.jsonl; status 1 closes the task
Prints one line per request.
"""
import argparse
import hashlib
import json
import os
import sys
import threading
import urllib.parse
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
state = {"issued": set(), "task": None}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        name = url.path.rsplit("/", 1)[-1]
        if name == "getGlobalConfig":
            return self.answer({"code": 200, "result": args.config})
        if name == "getDeviceConfig":
            task = state["task"]
            return self.answer({"code": 200, "result": task or {"upload": False}})
        if name == "getPreSignUrl":
            sign = hashlib.md5(("appKey%sappSecret%s%s" % (args.app_key, args.app_secret, q.get("timeStamp", ""))).encode()).hexdigest()
            if q.get("sign") != sign or q.get("appKey") != args.app_key:
                return self.answer({"code": 401, "message": "bad sign"}, 401)
            file_name = "log-%s" % uuid.uuid4().hex
            with lock:
                state["issued"].add(file_name)
            base = "http://127.0.0.1:%d%s" % (self.server.server_port, url.path.rsplit("/", 1)[0])
            return self.answer({"code": 200, "result": {"url": base + "/bucket/" + file_name, "fileName": file_name}})
        if name == "reportTaskResult":
            with lock:
                with open(os.path.join(args.dir, "tasks.jsonl"), "a", encoding="utf-8") as f:
                    f.write(json.dumps(q) + "\n")
                if state["task"] and str(state["task"]["id"]) == q.get("id") and q.get("status") == "1":
                    state["task"] = None
            return self.answer({"code": 200})
        self.answer({"code": 404}, 404)

    def do_PUT(self):
        name = os.path.basename(urllib.parse.urlsplit(self.path).path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with lock:
            if name not in state["issued"]:
                return self.answer({"code": 403}, 403)
            state["issued"].discard(name)
        with open(os.path.join(args.dir, name), "wb") as f:
            f.write(body)
        self.answer({"code": 200})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        name = os.path.basename(str(body.get("logFileName", "")))
        if not urllib.parse.urlsplit(self.path).path.endswith("/uploadBucket") or not os.path.isfile(os.path.join(args.dir, name)):
            return self.answer({"code": 400, "message": "unknown file"}, 400)
        with open(os.path.join(args.dir, name + ".json"), "w", encoding="utf-8") as f:
            json.dump(body, f, ensure_ascii=False)
        self.answer({"code": 200})

    def answer(self, reply, status=200):
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *a):
        print("log_server: " + fmt % a, flush=True)


parser = argparse.ArgumentParser()
parser.add_argument("port", type=int)
parser.add_argument("dir")
parser.add_argument("--config", type=json.loads, default={})
parser.add_argument("--task")
parser.add_argument("--app-key", default="YOUR_APP_KEY")
parser.add_argument("--app-secret", default="YOUR_APP_SECRET")
args = parser.parse_args()
os.makedirs(args.dir, exist_ok=True)
if args.task:
    task_id, dates = args.task.split(":", 1)
    state["task"] = {"upload": True, "taskStatus": 0, "id": int(task_id), "dates": dates.split(",")}
server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("port %d" % server.server_port, flush=True)
server.serve_forever()
