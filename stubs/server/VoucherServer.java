/*
 * Stand-in for the vendor's voucher service (cloud.example/vouchers/voucher/claim), which can't be
 * had here. Like a licence server it always refuses: every promo code or device claim is answered
 * as not valid, with no token.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class VoucherServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            while (body.read() != -1) {
                // the claim is read and not looked at: no code is valid here
            }
        }
        boolean claim = "POST".equals(exchange.getRequestMethod())
                && exchange.getRequestURI().getPath().endsWith("/voucher/claim");
        byte[] reply = (claim ? "{\"isValid\":false,\"error\":\"invalid_code\"}" : "{\"error\":\"not_found\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(claim ? 200 : 404, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
