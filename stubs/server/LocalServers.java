/*
 * Stand-in host for the servers this app talks to (the vendor's account, storage, legacy cloud, app-data
 * and store services, which no registry serves and the project does not ship), so that every job
 * that calls them runs here: one HTTP server on this machine (loopback, a free port) that answers for
 * each server host by the first segment of the path. Starting it sets the one setting, the system
 * property servers.base (see app.network.ServerAddress), so every address the code names is pointed
 * at it.
 */
package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import app.network.ServerAddress;

public final class LocalServers {
    private static HttpServer server;

    private LocalServers() {
    }

    /** Starts the stand-in servers once and returns the base address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // each stand-in registers its host here
            StoreServers.register();
            CloudStorageServer.register();
            AccountServer.register();
            AppDataServer.register();
            register("inkspaceapi.example", new LegacyCloudHandler());
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(ServerAddress.PROPERTY, base);
        return base;
    }

    /** Serves requests for {@code host} (as the code names it) with {@code handler}. */
    static void register(String host, HttpHandler handler) {
        server.createContext("/" + host + "/", handler);
    }
}
