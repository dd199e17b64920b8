package com.mivorio.localsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the feed and podcast sites (not reachable here): a small HTTP server on
 * 127.0.0.1:18080 that serves the files under files/ beside this class by path, e.g.
 * http://127.0.0.1:18080/feeds/rss.xml, with a content type from the extension. The feed URL
 * resources point at it. Tests and the start runner (ShowApp) start it; it runs on the host JVM.
 */
public final class LocalSite {
    public static final int PORT = 18080;
    /** The files, from the project directory (where Maven runs the tests and the start runner). */
    public static final File ROOT = new File("stubs/com/mivorio/localsite/files");

    private static HttpServer server;

    private LocalSite() {
    }

    /**
     * Starts the server unless it runs already. While another build on this machine holds the
     * port, waits for it (up to a minute).
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        for (int attempt = 1; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        boolean inside = file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "xml":
                return "application/xml";
            case "rss":
                return "application/rss+xml";
            case "atom":
                return "application/atom+xml";
            case "json":
                return "application/json";
            case "html":
                return "text/html";
            case "txt":
                return "text/plain";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "ogg":
                return "audio/ogg";
            default:
                return "application/octet-stream";
        }
    }
}
