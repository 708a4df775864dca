# Stand-in for the agreement server (EncodedStrings.runtimeConfigUrl): serves the user policy from a JSON file for the package named in the query.
"""Usage: policy_server.py --policy FILE [--port N]

GET <any path>?packageName=<pkg> answers {"code":200,"message":"success","result":<FILE's JSON>}
(title, message, agreementUrlList); without a package name it answers code 400. Prints "port N"
once listening on 127.0.0.1. The app reaches it with -Dcast.agreement.url=http://127.0.0.1:N/agreement?packageName
"""
import argparse
import http.server
import json
import sys
import urllib.parse


class Handler(http.server.BaseHTTPRequestHandler):
    policy = None

    def do_GET(self):
        query = urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query)
        package = (query.get("packageName") or [""])[0]
        if not package:
            reply = {"code": 400, "message": "packageName missing"}
        else:
            with open(self.policy, encoding="utf-8") as f:
                reply = {"code": 200, "message": "success", "result": json.load(f)}
        body = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("policy_server: " + fmt % args + "\n")


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--policy", required=True)
    p.add_argument("--port", type=int, default=0)
    a = p.parse_args()
    Handler.policy = a.policy
    server = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
