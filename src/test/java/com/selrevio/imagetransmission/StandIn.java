/*
 * Runs a Python stub from stubs/ as a child process for tests and collects its combined output.
 * start builds the command line, launches the process and blocks until a line containing "ready"
 * appears. The helpers rc, tcpCamera and rtspCamera supply the interpreter, the script and the
 * argument order. A daemon thread feeds output lines into a shared list that await polls, and
 * close ends the process.
 */
package com.selrevio.imagetransmission;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Test helper: runs a stand-in from stubs/ on this machine and keeps the lines it prints.
 */
public final class StandIn implements AutoCloseable {
    /**
     * Copy-on-write, because the reader thread appends while await iterates.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    private StandIn(Process process) {
        this.process = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the process ended
            }
        });
        // A daemon thread, so a reader still blocked never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts python with the script and arguments and waits for its "ready". */
    public static StandIn start(String python, String script, Object... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(python, "stubs/" + script));
        for (Object arg : args) command.add(String.valueOf(arg));
        // Stderr is merged into stdout, so a failing script's errors land in lines and in the
        // failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StandIn standIn = new StandIn(process);
        if (!standIn.await(line -> line.contains("ready"), 20000)) {
            // The process is ended before the exception, so a stub that never gets ready is not
            // left running.
            standIn.close();
            throw new IllegalStateException("stand-in not ready: " + command + " " + standIn.lines);
        }
        return standIn;
    }

    public static StandIn rc(int port, String... frames) throws Exception {
        // The port goes first, then each frame string as its own argument.
        return start("python3", "rc_server.py", prepend(port, frames));
    }

    public static StandIn tcpCamera(int port, String... args) throws Exception {
        return start("python3", "tcp_camera.py", prepend(port, args));
    }

    /** GStreamer's RTSP server needs Debian's python, which has the gi bindings. */
    public static StandIn rtspCamera(int port, String codec, String... mounts) throws Exception {
        Object[] args = new Object[mounts.length + 2];
        args[0] = port;
        args[1] = codec;
        System.arraycopy(mounts, 0, args, 2, mounts.length);
        return start("/usr/bin/python3", "rtsp_camera.py", args);
    }

    private static Object[] prepend(int port, String[] rest) {
        Object[] args = new Object[rest.length + 1];
        args[0] = port;
        System.arraycopy(rest, 0, args, 1, rest.length);
        return args;
    }

    public boolean await(Predicate<String> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Scans every line from the start, so a line printed before the call still matches; it
            // polls every 20 ms.
            for (String line : lines) {
                if (test.test(line)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a port; the socket closes on return so the caller can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** An H.264 Annex-B file made once by GStreamer, for the TCP camera to stream. */
    public static synchronized String h264File() throws Exception {
        File file = new File("target/stand-in.h264");
        // Made once and reused while the file exists; synchronized so that parallel tests do not
        // both run the encoder.
        if (!file.exists()) {
            // 50 frames of 320x240, with a keyframe at most every 10 frames.
            Process p = new ProcessBuilder("gst-launch-1.0", "-q", "videotestsrc", "num-buffers=50", "!",
                    "video/x-raw,width=320,height=240", "!", "x264enc", "key-int-max=10", "!",
                    "video/x-h264,stream-format=byte-stream", "!", "filesink", "location=" + file.getPath())
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("gst-launch failed");
        }
        return file.getPath();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for exit makes the reader's readLine return null, so its thread ends.
        process.waitFor();
    }
}
