/*
 * Runs a Shoutcast server from stubs/shoutcast as a separate Java process on port 8000 and waits
 * until it accepts connections. start and stop share the one static process, so each start needs
 * its stop before the next start.
 */
package com.bellaria.laguniaspilihan;

import java.io.File;
import java.net.Socket;

/** The Shoutcast stand-in of stubs/shoutcast, run where the track arrays point: localhost:8000. */
class Radio {
    static final int PORT = 8000;
    private static Process process;

    static void start() throws Exception {
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/shoutcast/ShoutcastServer.java", String.valueOf(PORT), "stubs/shoutcast/tone_c.wav")
                .inheritIO().start();
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the Shoutcast stand-in did not start");
    }

    static void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
