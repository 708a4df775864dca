"""The stand-ins' one guard: runs and tests here reach only this machine, so a stand-in connects or
sends to a host taken from its input only when it is a loopback address (127.0.0.0/8, ::1,
localhost). A name is not looked up (the lookup itself would leave the machine)."""
import ipaddress


def loopback(host, what, log=print):
    """True for a loopback host; otherwise logs "<what> refused: not a loopback address"."""
    try:
        ok = host == "localhost" or ipaddress.ip_address(host).is_loopback
    except ValueError:
        ok = False
    if not ok:
        log("%s refused: not a loopback address" % what)
    return ok
