package com.melrolio.KirkFranklinMusic;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Stands in for the remote host of the track arrays: serves given bodies on 127.0.0.1:47650. */
class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Object[]> pages = new HashMap<String, Object[]>();

    LocalServer() throws IOException {
        // With a fixed port only one instance can run at a time, so one must be closed before the
        // next is made. A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47650), 0);
        server.createContext("/", exchange -> {
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            // Slot 0 holds the content type and slot 1 the body bytes, as serve stores them.
            byte[] body = page == null ? new byte[0] : (byte[]) page[1];
            if (page != null) exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            // A length of -1 tells HttpServer there is no body, so writing the empty array sends
            // nothing.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            catch (IOException e) {
                // The client went away, as a cancelled download does.
            }
        });
        server.start();
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        // A later call for the same path replaces the earlier body.
        pages.put(path, new Object[] {contentType, body});
        return this;
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes());
    }

    @Override
    public void close() {
        server.stop(0);
    }

}
