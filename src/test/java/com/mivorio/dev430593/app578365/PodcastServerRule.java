package com.mivorio.dev430593.app578365;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import stubs.podcastserver.PodcastServer;

/**
 * Starts the stand-in podcast server on a free port and points the JVM's http proxy at it, so
 * that "http://podcast.example/..." reaches it; afterwards ends the app run for the test (AppServices.endApp),
 * stops the server and puts the proxy back.
 */
public class PodcastServerRule extends ExternalResource {

    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort"};

    private final String[] saved = new String[KEYS.length];
    private PodcastServer server;

    @Override
    protected void before() throws IOException {
        server = new PodcastServer(0, Paths.get(PodcastServer.DEFAULT_FOLDER));
        String[] values = {"127.0.0.1", Integer.toString(server.getPort())};
        for (int i = 0; i < KEYS.length; i++) {
            // setProperty returns the previous value, or null if the key was unset; after() needs
            // it to restore the JVM's proxy exactly as it was.
            saved[i] = System.setProperty(KEYS[i], values[i]);
        }
    }

    @Override
    protected void after() {
        // The app is ended while the server still answers, and only then is the server stopped.
        AppServices.endApp();
        server.stop();
        for (int i = 0; i < KEYS.length; i++) {
            // A key that had no value is cleared, because System.setProperty throws on a null
            // value.
            if (saved[i] == null) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], saved[i]);
            }
        }
    }
}
