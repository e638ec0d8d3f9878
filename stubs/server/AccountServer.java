/*
 * Stand-in for the account (sign-in) server that app.account.AccountService calls, registered in
 * LocalServers under the host the code names (ink.vendor.example). It keeps the accounts
 * registered through it in memory and signs in only a registered e-mail with its password.
 *
 *   POST vendorid/nimbus/register              SignUpRequest JSON -> 200 tokens; 409 e-mail taken;
 *                                              400 missing or invalid field
 *   POST vendorid/nimbus/login?getBeijingToken {"Email","Password"} -> 200 tokens; 401 wrong
 *                                              e-mail or password
 *   POST vendorid/nimbus/refresh-access-token  {"refreshToken"} -> 200 new tokens; 401 unknown
 *   GET  vendorid/users/nomenclature           -> {"countries":[{"code","name"}...]}
 *   POST vendorid/users/email-check            {"Email"} -> {"isAvailable":bool}
 *
 * Tokens: {"accessToken","refreshToken"}, in the format described in TokenRegistry. Errors:
 * {"code":<status>,"message":...}.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class AccountServer implements HttpHandler {
    /** How long an access token is valid. */
    static final long ACCESS_TOKEN_LIFETIME_MILLIS = 60L * 60L * 1000L;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Map<String, String> COUNTRIES = new LinkedHashMap<>();

    static {
        String[][] countries = {
            {"AU", "Australia"}, {"BR", "Brazil"}, {"CA", "Canada"}, {"CN", "China"}, {"FR", "France"},
            {"DE", "Germany"}, {"IN", "India"}, {"IT", "Italy"}, {"JP", "Japan"}, {"KR", "Korea"},
            {"ES", "Spain"}, {"GB", "United Kingdom"}, {"US", "United States"},
        };
        for (String[] country : countries) {
            COUNTRIES.put(country[0], country[1]);
        }
    }

    private static final class Account {
        String userId;
        String email;
        byte[] passwordHash;
        String firstName;
        String lastName;
        String country;
    }

    private final Map<String, Account> accounts = new HashMap<>();

    static void register() {
        LocalServers.register("ink.vendor.example", new AccountServer());
    }
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/vendorid/nimbus/register") && method.equals("POST")) {
                register(exchange, body(exchange));
            } else if (path.endsWith("/vendorid/nimbus/login") && method.equals("POST")) {
                login(exchange, body(exchange));
            } else if (path.endsWith("/vendorid/nimbus/refresh-access-token") && method.equals("POST")) {
                refresh(exchange, body(exchange));
            } else if (path.endsWith("/vendorid/users/nomenclature") && method.equals("GET")) {
                nomenclature(exchange);
            } else if (path.endsWith("/vendorid/users/email-check") && method.equals("POST")) {
                emailCheck(exchange, body(exchange));
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (JsonParseException | IllegalStateException e) {
            error(exchange, 400, "Malformed request body");
        } finally {
            exchange.close();
        }
    }

    private synchronized void register(HttpExchange exchange, JsonObject request) throws IOException {
        String email = text(request, "Email").trim();
        String password = text(request, "Password");
        String firstName = text(request, "FirstName").trim();
        String lastName = text(request, "LastName").trim();
        String country = text(request, "Country");
        if (!EMAIL.matcher(email).matches() || password.isEmpty() || firstName.isEmpty() || lastName.isEmpty()
                || !COUNTRIES.containsKey(country)) {
            error(exchange, 400, "Missing or invalid field");
            return;
        }
        if (accounts.containsKey(key(email))) {
            error(exchange, 409, "E-mail already registered");
            return;
        }
        Account account = new Account();
        account.userId = UUID.randomUUID().toString();
        account.email = email;
        account.passwordHash = hash(password);
        account.firstName = firstName;
        account.lastName = lastName;
        account.country = country;
        accounts.put(key(email), account);
        tokens(exchange, account);
    }

    private synchronized void login(HttpExchange exchange, JsonObject request) throws IOException {
        Account account = accounts.get(key(text(request, "Email").trim()));
        if (account == null || !MessageDigest.isEqual(account.passwordHash, hash(text(request, "Password")))) {
            error(exchange, 401, "Wrong e-mail or password");
            return;
        }
        tokens(exchange, account);
    }

    private synchronized void refresh(HttpExchange exchange, JsonObject request) throws IOException {
        String userId = TokenRegistry.redeemRefreshToken(text(request, "refreshToken"));
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (candidate.userId.equals(userId)) {
                account = candidate;
            }
        }
        if (account == null) {
            error(exchange, 401, "Invalid refresh token");
            return;
        }
        tokens(exchange, account);
    }

    private void nomenclature(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{\"countries\":[");
        boolean first = true;
        for (Map.Entry<String, String> country : COUNTRIES.entrySet()) {
            json.append(first ? "" : ",").append("{\"code\":").append(gson.toJson(country.getKey()))
                    .append(",\"name\":").append(gson.toJson(country.getValue())).append('}');
            first = false;
        }
        send(exchange, 200, json.append("]}").toString());
    }

    private synchronized void emailCheck(HttpExchange exchange, JsonObject request) throws IOException {
        String email = text(request, "Email").trim();
        boolean available = EMAIL.matcher(email).matches() && !accounts.containsKey(key(email));
        send(exchange, 200, "{\"isAvailable\":" + available + "}");
    }

    /** Issues a new token pair to the account and sends it. */
    private void tokens(HttpExchange exchange, Account account) throws IOException {
        long expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MILLIS;
        JsonObject profile = new JsonObject();
        profile.addProperty("email", account.email);
        profile.addProperty("firstName", account.firstName);
        profile.addProperty("lastName", account.lastName);
        profile.addProperty("country", account.country);
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", account.userId);
        payload.add("rights", JsonParser.parseString("[\"sync\"]"));
        payload.add("profile", profile);
        payload.addProperty("exp", expiresAt / 1000L);
        payload.addProperty("jti", randomHex());
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String accessToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        String refreshToken = randomHex();
        TokenRegistry.add(accessToken, expiresAt, refreshToken, account.userId);
        JsonObject response = new JsonObject();
        response.addProperty("accessToken", accessToken);
        response.addProperty("refreshToken", refreshToken);
        send(exchange, 200, response.toString());
    }

    private String randomHex() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static byte[] hash(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        send(exchange, code, error.toString());
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
