#!/usr/bin/env python3
# Stand-in for a TV: a small UPnP/DLNA media renderer, HTTP on 127.0.0.1 only, SSDP on one interface.
"""Usage: dlna_renderer.py --name NAME [--port N] [--interface 127.0.0.1] [--sink MIME,...]

SSDP: joins 239.255.255.250:1900 on the interface address given (loopback by default) and
answers each M-SEARCH whose ST it serves (ssdp:all, upnp:rootdevice, its uuid, MediaRenderer:1,
AVTransport:1) with a unicast reply whose LOCATION is its description URL.
HTTP (127.0.0.1:PORT, 0 = any free port; prints "port N"):
  GET /description.xml          the device description (friendlyName NAME, a uuid made from NAME)
  POST /AVTransport/control     SOAP SetAVTransportURI, Play, Pause, Stop, GetTransportInfo, GetMediaInfo
  POST /ConnectionManager/control  SOAP GetProtocolInfo: Sink lists http-get:*:MIME:* for each --sink
                                (default video/mp2t and application/vnd.apple.mpegurl)
  SUBSCRIBE / UNSUBSCRIBE /AVTransport/event   GENA subscriptions (CALLBACK, NT, TIMEOUT, SID)
The transport state starts NO_MEDIA_PRESENT; SetAVTransportURI makes it STOPPED, Play PLAYING,
Pause PAUSED_PLAYBACK, Stop STOPPED. Each change, and each new subscription, sends a NOTIFY
(LastChange with TransportState) to every subscriber, in order.
While PLAYING it fetches the media URI as a player would (an HLS playlist: its segments, again
and again; any other: one live GET) and reports what it got each second ("got N bytes ..., TS
packets ok|not TS"); Stop or a new URI ends the fetch ("fetch ended: N bytes").
It fetches, sends NOTIFY and answers M-SEARCH only to loopback addresses; it prints each other one it refuses.
"""
import argparse, http.client, queue, re, socket, struct, sys, threading, time, urllib.parse, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse
from xml.sax.saxutils import escape
from loopback import loopback

GROUP, SSDP_PORT = "239.255.255.250", 1900
DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
AVT = "urn:schemas-upnp-org:service:AVTransport:1"
CM = "urn:schemas-upnp-org:service:ConnectionManager:1"


class Renderer:
    def __init__(self, name, port, sink):
        self.name, self.port, self.sink = name, port, sink
        self.fetch = None  # the running fetch: a dict with "stop"
        self.udn = "uuid:" + str(uuid.uuid5(uuid.NAMESPACE_DNS, "dlna-renderer." + name))
        self.lock = threading.Lock()
        self.state, self.uri = "NO_MEDIA_PRESENT", ""
        self.subs = {}  # sid -> [callback urls, next seq, expiry]
        self.outbox = queue.Queue()
        threading.Thread(target=self.send_notifies, daemon=True).start()

    def log(self, text):
        print(f"[renderer {self.name}] {text}", flush=True)

    def location(self):
        return f"http://127.0.0.1:{self.port}/description.xml"

    def description(self):
        return f"""<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>{DEVICE_TYPE}</deviceType><friendlyName>{escape(self.name)}</friendlyName>
<manufacturer>Stand-in</manufacturer><modelName>dlna_renderer.py</modelName><UDN>{self.udn}</UDN>
<serviceList><service><serviceType>{AVT}</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>
<eventSubURL>/AVTransport/event</eventSubURL></service><service><serviceType>{CM}</serviceType>
<serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><SCPDURL>/ConnectionManager/scpd.xml</SCPDURL>
<controlURL>/ConnectionManager/control</controlURL><eventSubURL>/ConnectionManager/event</eventSubURL></service>
</serviceList></device></root>"""

    # Transport state, changed by the SOAP actions; each change is sent to the subscribers.
    def act(self, action, args):
        with self.lock:
            if action == "GetTransportInfo":
                return {"CurrentTransportState": self.state, "CurrentTransportStatus": "OK", "CurrentSpeed": "1"}
            if action == "GetMediaInfo":
                return {"NrTracks": "1" if self.uri else "0", "CurrentURI": self.uri, "CurrentURIMetaData": ""}
            if action == "SetAVTransportURI":
                if not args.get("CurrentURI"):
                    raise UpnpError(402, "Invalid Args")
                self.uri = args["CurrentURI"]
                self.log(f"SetAVTransportURI uri={self.uri} metadata={args.get('CurrentURIMetaData', '')!r}")
                new = "STOPPED"
            elif action == "Play":
                if not self.uri:
                    raise UpnpError(701, "Transition not available")
                new = "PLAYING"
            elif action == "Pause":
                if self.state != "PLAYING":
                    raise UpnpError(701, "Transition not available")
                new = "PAUSED_PLAYBACK"
            elif action == "Stop":
                if not self.uri:
                    raise UpnpError(701, "Transition not available")
                new = "STOPPED"
            else:
                raise UpnpError(401, "Invalid Action")
            if new != self.state or action == "SetAVTransportURI":
                self.stop_fetch()
                if new == "PLAYING":
                    self.fetch = {"stop": False}
                    threading.Thread(target=self.fetch_media, args=(self.uri, self.fetch), daemon=True).start()
            if new != self.state:
                self.state = new
                self.log(f"{action}: state {new} uri={self.uri}")
                for sid in list(self.subs):
                    self.queue_notify(sid)
            return {}

    def stop_fetch(self):
        if self.fetch:
            self.fetch["stop"] = True
            self.fetch = None

    # Plays the URI as a TV's player would: reads the bytes and checks they are MPEG-TS.
    def fetch_media(self, uri, job):
        got = {"bytes": 0, "ts": True, "last": time.time()}

        def take(data, start):  # start: the data's offset in its TS stream; every 188th byte must be 0x47
            if any(data[i] != 0x47 for i in range((188 - start % 188) % 188, len(data), 188)):
                got["ts"] = False
            got["bytes"] += len(data)
            if time.time() - got["last"] >= 1:
                got["last"] = time.time()
                self.log(f"got {got['bytes']} bytes from {uri}, " + ("TS packets ok" if got["ts"] else "not TS"))

        def get(url):
            u = urlparse(url)
            if not loopback(u.hostname, f"GET {url}", self.log):
                raise OSError("not a loopback address")
            conn = http.client.HTTPConnection(u.hostname, u.port or 80, timeout=10)
            conn.request("GET", u.path + ("?" + u.query if u.query else ""))
            resp = conn.getresponse()
            if resp.status != 200:
                raise OSError(f"GET {url}: HTTP {resp.status}")
            return conn, resp

        try:
            if urlparse(uri).path.endswith(".m3u8"):
                seen = set()
                while not job["stop"]:
                    conn, resp = get(uri)
                    playlist = resp.read().decode()
                    conn.close()
                    for line in playlist.splitlines():
                        line = line.strip()
                        if line and not line.startswith("#") and line not in seen and not job["stop"]:
                            seen.add(line)
                            conn, resp = get(urllib.parse.urljoin(uri, line))
                            take(resp.read(), 0)
                            conn.close()
                    time.sleep(0.5)
            else:
                conn, resp = get(uri)
                offset = 0
                while not job["stop"]:
                    data = resp.read1(65536)
                    if not data:
                        break
                    take(data, offset)
                    offset += len(data)
                conn.close()
        except OSError as e:
            self.log(f"fetch {uri} failed: {e}")
        self.log(f"fetch ended: {got['bytes']} bytes from {uri}" + (", TS packets ok" if got["ts"] and got["bytes"] else ""))

    def queue_notify(self, sid):  # under self.lock
        sub = self.subs[sid]
        event = (f'<Event xmlns="urn:schemas-upnp-org:metadata-1-0/AVT/"><InstanceID val="0">'
                 f'<TransportState val="{self.state}"/><AVTransportURI val="{escape(self.uri, {chr(34): "&quot;"})}"/>'
                 f'</InstanceID></Event>')
        body = ('<?xml version="1.0" encoding="utf-8"?><e:propertyset xmlns:e="urn:schemas-upnp-org:event-1-0">'
                f'<e:property><LastChange>{escape(event)}</LastChange></e:property></e:propertyset>')
        self.outbox.put((sid, sub[0], sub[1], self.state, body))
        sub[1] += 1

    def send_notifies(self):
        while True:
            sid, urls, seq, state, body = self.outbox.get()
            for url in urls:
                u = urlparse(url)
                if not loopback(u.hostname, f"NOTIFY {url}", self.log):
                    continue
                try:
                    conn = http.client.HTTPConnection(u.hostname, u.port or 80, timeout=5)
                    conn.request("NOTIFY", u.path or "/", body.encode(), {
                        "Content-Type": 'text/xml; charset="utf-8"', "NT": "upnp:event",
                        "NTS": "upnp:propchange", "SID": sid, "SEQ": str(seq)})
                    status = conn.getresponse().status
                    conn.close()
                    self.log(f"NOTIFY {url} sid={sid} seq={seq} state={state} -> {status}")
                    break
                except OSError as e:
                    self.log(f"NOTIFY {url} sid={sid} failed: {e}")

    def subscribe(self, headers):
        timeout = re.search(r"(?i)second-(\d+)", headers.get("TIMEOUT", "")) 
        seconds = int(timeout.group(1)) if timeout else 1800
        with self.lock:
            sid = headers.get("SID")
            if sid:  # renewal
                if sid not in self.subs or headers.get("CALLBACK") or headers.get("NT"):
                    return 412 if sid not in self.subs else 400, None, None
                self.subs[sid][2] = time.time() + seconds
                return 200, sid, seconds
            urls = re.findall(r"<([^>]+)>", headers.get("CALLBACK", ""))
            if headers.get("NT") != "upnp:event" or not urls:
                return 412, None, None
            sid = "uuid:" + str(uuid.uuid4())
            self.subs[sid] = [urls, 0, time.time() + seconds]
            self.log(f"SUBSCRIBE sid={sid} callback={urls[0]} timeout={seconds}")
            self.queue_notify(sid)  # the initial event, with the current state
            return 200, sid, seconds

    def unsubscribe(self, sid):
        with self.lock:
            if self.subs.pop(sid or "", None) is None:
                return 412
            self.log(f"UNSUBSCRIBE sid={sid}")
            return 200

    def expire(self):
        with self.lock:
            for sid in [s for s, v in self.subs.items() if v[2] < time.time()]:
                del self.subs[sid]


class UpnpError(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code, self.text = code, text


def soap(body):
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>' + body + '</s:Body></s:Envelope>')


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body=b"", headers=()):
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/description.xml":
            return self.reply(200, R.description().encode(), [("Content-Type", 'text/xml; charset="utf-8"')])
        self.reply(404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        if self.path not in ("/AVTransport/control", "/ConnectionManager/control"):
            return self.reply(404)
        action = (self.headers.get("SOAPACTION") or "").strip('"').rpartition("#")[2]
        m = re.search(r"<(?:\w+:)?%s\b[^>]*>(.*)</(?:\w+:)?%s>" % (action, action), body, re.S) if action else None
        if not m:
            return self.reply(400)
        args = {k: unescape(v) for k, v in re.findall(r"<(\w+)>(.*?)</\1>", m.group(1), re.S)}
        try:
            if self.path == "/ConnectionManager/control":
                if action != "GetProtocolInfo":
                    raise UpnpError(401, "Invalid Action")
                out = {"Source": "", "Sink": ",".join(f"http-get:*:{m}:*" for m in R.sink)}
            else:
                out = R.act(action, args)
        except UpnpError as e:
            fault = (f'<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                     f'<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>{e.code}</errorCode>'
                     f'<errorDescription>{e.text}</errorDescription></UPnPError></detail></s:Fault>')
            R.log(f"{action} refused: {e.code} {e.text}")
            return self.reply(500, soap(fault).encode(), [("Content-Type", 'text/xml; charset="utf-8"')])
        resp = "".join(f"<{k}>{escape(v)}</{k}>" for k, v in out.items())
        xml = soap(f'<u:{action}Response xmlns:u="{CM if "Connection" in self.path else AVT}">{resp}</u:{action}Response>')
        self.reply(200, xml.encode(), [("Content-Type", 'text/xml; charset="utf-8"')])

    def do_SUBSCRIBE(self):
        if self.path != "/AVTransport/event":
            return self.reply(404)
        code, sid, seconds = R.subscribe(self.headers)
        self.reply(code, b"", [("SID", sid), ("TIMEOUT", f"Second-{seconds}")] if sid else [])

    def do_UNSUBSCRIBE(self):
        self.reply(R.unsubscribe(self.headers.get("SID")) if self.path == "/AVTransport/event" else 404)


def unescape(text):
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", '"').replace("&apos;", "'").replace("&amp;", "&")


def serve_ssdp(interface):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    if hasattr(socket, "SO_REUSEPORT"):
        sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEPORT, 1)
    sock.bind((GROUP, SSDP_PORT))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                    struct.pack("4s4s", socket.inet_aton(GROUP), socket.inet_aton(interface)))
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    out.bind((interface, 0))
    while True:
        data, peer = sock.recvfrom(8192)
        lines = data.decode("utf-8", "replace").split("\r\n")
        if not lines[0].upper().startswith("M-SEARCH"):
            continue
        if not loopback(peer[0], f"M-SEARCH reply to {peer[0]}:{peer[1]}", R.log):
            continue
        headers = {k.strip().upper(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:]) if k.strip()}
        st = headers.get("ST", "")
        targets = {"upnp:rootdevice": "::upnp:rootdevice", R.udn: "", DEVICE_TYPE: "::" + DEVICE_TYPE, AVT: "::" + AVT}
        replies = [(t, s) for t, s in targets.items() if st in ("ssdp:all", t)]
        for target, suffix in replies:
            msg = (f"HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: {R.location()}\r\n"
                   f"SERVER: Linux/5 UPnP/1.0 dlna_renderer.py/1.0\r\nST: {target}\r\nUSN: {R.udn}{suffix}\r\n\r\n")
            out.sendto(msg.encode(), peer)
        if replies:
            R.log(f"M-SEARCH ST={st} from {peer[0]}:{peer[1]}: {len(replies)} replies")
        R.expire()


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--name", required=True)
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--interface", default="127.0.0.1", help="address of the interface SSDP joins on")
    p.add_argument("--sink", default="video/mp2t,application/vnd.apple.mpegurl", help="MIME types it plays")
    a = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    R = Renderer(a.name, server.server_address[1], [m for m in a.sink.split(",") if m])
    threading.Thread(target=serve_ssdp, args=(a.interface,), daemon=True).start()
    print(f"port {R.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
