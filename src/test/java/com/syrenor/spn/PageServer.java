/*
 * Serves generated HTML pages on a loopback port for the browser tests, where the path after the
 * leading slash becomes both the page title and its heading. Port 0 lets the system pick a free
 * port, which url reads back from the bound address.
 */
package com.syrenor.spn;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Web pages on 127.0.0.1 for the browser tests: /NAME answers an HTML page titled NAME. */
final class PageServer {
    private final HttpServer server;

    PageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // getPath leaves out any query, so /First?x=1 gives the name First.
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] b = ("<html><head><title>" + name + "</title></head><body><h1>" + name
                    + "</h1><p>A page of the browser tests.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The declared length is the UTF-8 byte count of the page, not its character count.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void stop() {
        server.stop(0);
    }
}
