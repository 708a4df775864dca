#!/usr/bin/env python3
# Stand-in for a TV as the network diagnostics probe it: the cast and command ports it listens on, and its answer to a wake command.
"""Usage: tv_ports.py [--host 127.0.0.1] [--fail PORT ...]

Listens on HOST (127.0.0.1) on TCP 27181, 27180 and 52358 (direct cast negotiation, its fallback,
the TV's command port), accepting and closing each connection, and on UDP 52358, answering each
datagram from a loopback address with "ok <what it got>" (it prints any other it refuses). A port
given with --fail is not opened, as on a TV whose app is not running there. Prints one line per probe.
"""
import argparse
import socket
import threading
from loopback import loopback

parser = argparse.ArgumentParser()
parser.add_argument("--host", default="127.0.0.1")
parser.add_argument("--fail", type=int, action="append", default=[])
args = parser.parse_args()


def tcp(port):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((args.host, port))
    server.listen(64)
    while True:
        conn, peer = server.accept()
        print("tcp %d probe from %s" % (port, peer[0]), flush=True)
        conn.close()


def udp(port):
    server = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    server.bind((args.host, port))
    while True:
        data, peer = server.recvfrom(2048)
        print("udp %d got %r" % (port, data), flush=True)
        if loopback(peer[0], "reply to %s:%d" % peer):
            server.sendto(b"ok " + data, peer)


threads = [threading.Thread(target=tcp, args=(p,)) for p in (27181, 27180, 52358) if p not in args.fail]
if 52358 not in args.fail:
    threads.append(threading.Thread(target=udp, args=(52358,)))
for t in threads:
    t.daemon = True
    t.start()
print("listening", flush=True)
for t in threads:
    t.join()
