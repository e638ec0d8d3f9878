/*
 * Stand-in for the app-data server (the host the code names, cloud.example, path app-data/),
 * registered in LocalServers. It serves the app-versions.json it is given: the file named by the
 * system property app.versions.file, else stubs/server/app-versions.json, read again on each
 * request. Its form: {"bamboo_paper":{"android":"<minimum version>"}}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AppDataServer implements HttpHandler {
    public static final String FILE_PROPERTY = "app.versions.file";

    static void register() {
        LocalServers.register("cloud.example/app-data", new AppDataServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Path file = Paths.get(System.getProperty(FILE_PROPERTY, "stubs/server/app-versions.json"));
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().endsWith("/app-data/app-versions.json")
                    && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
