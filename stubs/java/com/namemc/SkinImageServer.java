// Stand-in for NameMC's skin image host (s.namemc.com/i/<id>.png): serves the PNG files of a folder on 127.0.0.1.
package com.namemc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public final class SkinImageServer implements AutoCloseable {
    private final HttpServer server;

    // Answers GET .../<name>.png with the folder's file of that name, or 404.
    public SkinImageServer(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Path name = Path.of(exchange.getRequestURI().getPath()).getFileName();
                Path file = name == null ? null : folder.resolve(name.toString());
                if (file == null || !name.toString().endsWith(".png") || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    // The value for the system property elrirel.skinImages: the skin's id and ".png" are appended to it.
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/i/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // For runs: serves the folder given until the process is stopped, and prints the address.
    public static void main(String[] args) throws IOException {
        System.out.println(new SkinImageServer(Path.of(args[0])).address());
    }
}
