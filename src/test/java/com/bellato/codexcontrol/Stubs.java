/*
 * Launches a stub server from its source file with the JDK's single-file source launcher and
 * blocks until it answers over https.
 */
package com.bellato.codexcontrol;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Starts a stand-in of stubs/ as its own process on a free port and gives its https base URL. */
final class Stubs {
    private static final Map<String, Process> RUNNING = new HashMap<>();

    /** A fresh stand-in, with empty state, for each call. */
    static synchronized String start(String name) throws Exception {
        int port;
        // Port 0 asks the OS for a free port, and the socket is closed again so the child process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true)
                .redirectOutput(new File("target/" + name + "-" + port + ".log")).start();
        RUNNING.put(name + port, process);
        // The shutdown hook kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String base = "https://127.0.0.1:" + port;
        // Polls up to 200 times with 100 ms sleeps, about 20 s. Any HTTP status counts as started,
        // and a child that has exited ends the wait early.
        for (int i = 0; i < 200; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "/").openConnection();
                connection.getResponseCode();
                return base;
            } catch (Exception notYet) {
                if (!process.isAlive()) break;
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(name + " did not start; see target/" + name + "-" + port + ".log");
    }
}
