/*
 * Stand-in for the vendor's voucher service (cloud.example/vouchers/voucher/claim), the maker's own
 * service, which runs nowhere but at the maker. Like a licence server it always refuses: every
 * promo code or device claim is answered as not valid, with no token. It keeps the claims it was
 * sent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class VoucherServer implements HttpHandler {
    private static final List<String> CLAIMS = new ArrayList<>();

    /** The bodies of the claims received, oldest first. */
    public static List<String> claims() {
        synchronized (CLAIMS) {
            return new ArrayList<>(CLAIMS);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String claim;
        try (InputStream body = exchange.getRequestBody()) {
            // the claim is kept and not looked at: no code is valid here
            claim = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
        boolean isClaim = "POST".equals(exchange.getRequestMethod())
                && exchange.getRequestURI().getPath().endsWith("/voucher/claim");
        if (isClaim) {
            synchronized (CLAIMS) {
                CLAIMS.add(claim);
            }
        }
        byte[] reply = (isClaim ? "{\"isValid\":false,\"error\":\"invalid_code\"}" : "{\"error\":\"not_found\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(isClaim ? 200 : 404, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
