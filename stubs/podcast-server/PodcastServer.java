package stubs.podcastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in podcast server (stands in for the podcast host "podcast.example" of the track arrays).
 * Serves, by request path, the files of its folder: feeds, episode audio files, each live stream
 * (a plain audio file) and its SHOUTcast status page 7.html. The app reaches it through the JVM's
 * proxy settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; the absolute request target
 * "http://podcast.example/PATH" is served by its PATH. A missing file gives 404.
 *
 * Start: java stubs/podcast-server/PodcastServer.java PORT [FOLDER] (from the project root; the
 * folder defaults to stubs/podcast-server/files). Tests: new PodcastServer(0, folder), getPort().
 */
public class PodcastServer {

    public static final String DEFAULT_FOLDER = "stubs/podcast-server/files";

    private final HttpServer server;
    private final Path root;

    /**
     * Starts serving on the loopback interface; port 0 picks a free port.
     */
    public PodcastServer(int port, Path folder) throws IOException {
        root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
        try (exchange) {
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : Files.size(file));
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        PodcastServer server = new PodcastServer(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_FOLDER));
        System.out.println("Podcast server on 127.0.0.1:" + server.getPort());
    }
}
