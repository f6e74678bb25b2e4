/*
 * Runs a JDK HttpServer on the loopback address and a system-chosen port. serve registers one
 * fixed response for a path and returns its full URL. Each request to that path increments a
 * per-path counter and records its Range header. The maps are concurrent because handlers run on
 * server threads while the test thread reads them.
 */
package com.renrilin.blackpinkalbumoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helper: serves bytes the test made on a free loopback port, counting requests per path. */
final class TrackServer implements AutoCloseable {
    private final HttpServer server;
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    final Map<String, String> rangeHeaders = new ConcurrentHashMap<>();

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String serve(String path, int code, String type, byte[] body) {
        // createContext rejects a path that is already registered, so each path can be served only
        // once per server.
        server.createContext(path, exchange -> {
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            final String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the latest Range header per path is kept; a request without one leaves the
            // earlier value.
            if (range != null) rangeHeaders.put(path, range);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length is sent, and the full body goes out regardless of any
            // requested range.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int requests(String path) {
        final AtomicInteger count = requests.get(path);
        // Zero for a path that was never requested.
        return count != null ? count.get() : 0;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }
}
