#!/usr/bin/python3
# STAND-IN: this is not the real camera. It stands in for an RTSP camera
# (H.264 or H.265 over RTSP) by serving GStreamer test patterns with
# gst-rtsp-server on 127.0.0.1, so tests and examples have a live stream.
# Needs Debian's /usr/bin/python3 with python3-gi and gir1.2-gst-rtsp-server-1.0.
#
# Usage: /usr/bin/python3 stubs/rtsp_camera.py PORT CODEC MOUNT [MOUNT ...]
#        [--user U --password P]
#   CODEC is h264 or h265; each MOUNT (e.g. /main /second) gets its own pattern.
#   --user/--password turn on Digest authentication for that user.
import argparse
import signal
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtsp", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtsp, GstRtspServer  # noqa: E402

PATTERNS = ["smpte", "ball", "snow", "circular", "checkers-8", "zone-plate", "bar", "pinwheel"]
ENCODERS = {
    "h264": "x264enc tune=zerolatency key-int-max=15 ! rtph264pay name=pay0 pt=96 config-interval=-1",
    "h265": "x265enc tune=zerolatency key-int-max=15 ! rtph265pay name=pay0 pt=96 config-interval=-1",
}


def main():
    p = argparse.ArgumentParser(description="RTSP camera stand-in")
    p.add_argument("port", type=int)
    p.add_argument("codec", choices=sorted(ENCODERS))
    p.add_argument("mounts", nargs="+")
    p.add_argument("--user")
    p.add_argument("--password")
    opts = p.parse_args()
    if bool(opts.user) != bool(opts.password):
        p.error("--user and --password go together")

    Gst.init(None)
    server = GstRtspServer.RTSPServer()
    server.set_address("127.0.0.1")
    server.set_service(str(opts.port))
    mounts = server.get_mount_points()

    if opts.user:
        auth = GstRtspServer.RTSPAuth()
        auth.set_supported_methods(GstRtsp.RTSPAuthMethod.DIGEST)
        token = GstRtspServer.RTSPToken.new()
        token.set_string(GstRtspServer.RTSP_TOKEN_MEDIA_FACTORY_ROLE, opts.user)
        auth.add_digest(opts.user, opts.password, token)
        server.set_auth(auth)

    for i, mount in enumerate(opts.mounts):
        if not mount.startswith("/"):
            mount = "/" + mount
        launch = ("( videotestsrc is-live=true pattern=%s ! "
                  "video/x-raw,width=320,height=240,framerate=25/1 ! %s )"
                  % (PATTERNS[i % len(PATTERNS)], ENCODERS[opts.codec]))
        factory = GstRtspServer.RTSPMediaFactory()
        factory.set_launch(launch)
        factory.set_shared(True)
        if opts.user:
            factory.add_role_from_structure(Gst.Structure.from_string(
                "%s, media.factory.access=(boolean)true, media.factory.construct=(boolean)true"
                % opts.user)[0])
        mounts.add_factory(mount, factory)

    if server.attach(None) == 0:
        sys.exit("rtsp_camera: cannot listen on port %d" % opts.port)
    print("ready", flush=True)
    loop = GLib.MainLoop()
    GLib.unix_signal_add(GLib.PRIORITY_DEFAULT, signal.SIGTERM, loop.quit)
    GLib.unix_signal_add(GLib.PRIORITY_DEFAULT, signal.SIGINT, loop.quit)
    loop.run()


if __name__ == "__main__":
    main()
