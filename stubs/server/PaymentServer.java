/*
 * Stand-in for the vendor's payment server (the PaymentApi and RegisterApi endpoints of
 * app.store), the maker's own service, which runs nowhere but at the maker. It answers unpaid:
 * no purchases are registered, no transaction is pending, a transaction's status is "failed",
 * and an order can't be started (402 Payment Required).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class PaymentServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            while (body.read() != -1) {
                // requests carry nothing that changes an unpaid answer
            }
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (path.endsWith("/register/queryPurchases") || path.endsWith("/payment/getPendingTransactions")) {
            reply = "{\"result\":[]}";
        } else if (path.endsWith("/payment/getTransactionStatus")) {
            reply = "{\"result\":\"failed\"}";
        } else if (path.endsWith("/payment/checkServer")) {
            reply = "\"ok\"";
        } else if (path.endsWith("/payment/initiateOrder")) {
            status = 402;
            reply = "{\"error\":\"payment_required\"}";
        } else {
            status = 404;
            reply = "{\"error\":\"not_found\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
