/*
 * Test-only HTTP server on loopback port 18089 that answers each request from the files map; tests
 * fill the map and then read the request counter.
 */
package alpha.thunderstorm.hd.livewallpaper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test-only: serves files on the localhost port that the app's resources name, as the download
 * and app-settings servers do. A path with no file answers 404.
 */
public class LocalServer implements AutoCloseable {
    /**
     * Keyed by the request path alone, such as "/backgrounds/4.png", so a query string never
     * changes the match. It is a concurrent map because tests write it while the server's threads
     * read it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, including those answered 404.
     */
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Throws IOException if the port is still bound, for example by a server that was not
        // closed.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
