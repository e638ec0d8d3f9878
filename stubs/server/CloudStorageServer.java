/*
 * Stand-in for the vendor's cloud storage service (cloud.example/storage/ and the migration register
 * call under cloud.example/zushi/), a hosted service that no registry serves, so that the sync, its
 * conflicts and the move of the legacy notebooks have a server to work against. It serves the calls of
 * app.api.CloudStorageApi, DownloadApi and MigrationApi for real, in memory: each user (known by the
 * access token the account stand-in issued, see TokenRegistry) has a root directory with one
 * directory per notebook, and documents (the pages' will2 files) whose version rises with each
 * upload. A document's content is fetched from the temporary link the listings hand out.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class CloudStorageServer implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static final String ROOT = "root";

    /** One notebook on the server. */
    static final class Directory {
        String id;
        String parentId;
        String name;
        Boolean favourite;
        String externalId;
        long created;
        long lastModified;
        Map<String, String> properties = new LinkedHashMap<>();
        List<String> documentIds = new ArrayList<>();
    }

    /** One page on the server: its will2 content, with the version each upload raises. */
    static final class Document {
        String id;
        int version;
        long created;
        byte[] content;
        String key = UUID.randomUUID().toString();
    }

    /** What one user keeps on the server. */
    static final class Space {
        final Map<String, Directory> directories = new LinkedHashMap<>();
        final Map<String, Document> documents = new LinkedHashMap<>();
        boolean migrationRequested;
    }

    private final Map<String, Space> spaces = new HashMap<>();
    /** The migration error reports received, as their JSON bodies. */
    private final List<String> errorReports = new ArrayList<>();
    private static CloudStorageServer instance;

    private CloudStorageServer() {
    }

    /** Whether the user with this access token has handed the move of the legacy notebooks to the server. */
    public static boolean migrationRequested(String accessToken) {
        synchronized (instance) {
            Space space = instance.spaces.get(TokenRegistry.userFor(accessToken));
            return space != null && space.migrationRequested;
        }
    }

    /** The migration error reports received so far. */
    public static List<String> errorReports() {
        synchronized (instance) {
            return new ArrayList<>(instance.errorReports);
        }
    }

    /** Registers the storage service and the migration register call with LocalServers. */
    static void register() {
        CloudStorageServer server = new CloudStorageServer();
        instance = server;
        LocalServers.register("cloud.example/storage", server);
        LocalServers.register("cloud.example/zushi", server);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.replaceFirst("^/cloud\\.example/", "").split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            synchronized (this) {
                // a temporary link carries its own key instead of a token
                if (parts.length == 4 && parts[0].equals("storage") && parts[1].equals("documents")
                        && parts[3].equals("content") && "GET".equals(method)) {
                    Document document = findByKey(parts[2], query.get("key"));
                    if (document == null) {
                        send(exchange, 404, "{\"error\":\"not_found\"}");
                    } else {
                        sendBytes(exchange, 200, "application/octet-stream", document.content);
                    }
                    return;
                }
                String user = TokenRegistry.userFor(bearer(exchange));
                if (user == null) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                Space space = spaces.computeIfAbsent(user, u -> new Space());
                if (parts[0].equals("zushi")) {
                    if (parts.length == 3 && parts[1].equals("migration") && parts[2].equals("register") && "POST".equals(method)) {
                        space.migrationRequested = true;
                        send(exchange, 200, "{}");
                    } else {
                        send(exchange, 404, "{\"error\":\"not_found\"}");
                    }
                    return;
                }
                route(exchange, space, method, parts, query, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"bad_request\"}");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, Space space, String method, String[] parts,
                       Map<String, String> query, byte[] body) throws IOException {
        String base = "https://cloud.example/storage/";
        String kind = parts.length > 1 ? parts[1] : "";
        if (kind.equals("directories")) {
            if (parts.length == 2 && "POST".equals(method)) {
                addDirectory(exchange, space, query.get("externalId"), json(body));
            } else if (parts.length == 4 && parts[3].equals("tree") && "GET".equals(method)) {
                sendDirectory(exchange, space, parts[2], true, base);
            } else if (parts.length == 3 && "GET".equals(method)) {
                sendDirectory(exchange, space, parts[2], false, base);
            } else if (parts.length == 3 && "PUT".equals(method)) {
                Directory directory = space.directories.get(parts[2]);
                if (directory == null) {
                    send(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
                }
                apply(space, directory, json(body));
                send(exchange, 200, directoryResponse(directory, false));
            } else if (parts.length == 3 && "DELETE".equals(method)) {
                Directory directory = space.directories.remove(parts[2]);
                send(exchange, directory == null ? 404 : 200, "{}");
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } else if (kind.equals("documents")) {
            if (parts.length == 2 && "POST".equals(method)) {
                Document document = new Document();
                document.id = UUID.randomUUID().toString();
                document.version = 1;
                document.created = System.currentTimeMillis();
                document.content = body;
                space.documents.put(document.id, document);
                send(exchange, 201, uploadResponse(document, base));
            } else if (parts.length == 3 && "PUT".equals(method)) {
                Document document = space.documents.get(parts[2]);
                if (document == null) {
                    send(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
                }
                // an upload made from an older version than the stored one is refused unless forced
                int version = Integer.parseInt(query.getOrDefault("version", "0"));
                if (version != document.version && !Boolean.parseBoolean(query.get("force"))) {
                    send(exchange, 409, "{\"error\":\"version_conflict\",\"versionNumber\":" + document.version + "}");
                    return;
                }
                document.version++;
                document.content = body;
                send(exchange, 200, uploadResponse(document, base));
            } else if (parts.length == 3 && "DELETE".equals(method)) {
                Document document = space.documents.remove(parts[2]);
                for (Directory directory : space.directories.values()) {
                    directory.documentIds.remove(parts[2]);
                }
                send(exchange, document == null ? 404 : 200, "{}");
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } else if (kind.equals("migration") && parts.length == 3 && parts[2].equals("records") && "GET".equals(method)) {
            send(exchange, 200, "[]");
        } else if (kind.equals("errors") && "POST".equals(method)) {
            errorReports.add(new String(body, StandardCharsets.UTF_8));
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** A directory whose externalId is already known is updated instead, and answered as not new. */
    private void addDirectory(HttpExchange exchange, Space space, String externalId, JsonObject request) throws IOException {
        Directory directory = null;
        if (externalId != null) {
            for (Directory existing : space.directories.values()) {
                if (externalId.equals(existing.externalId)) {
                    directory = existing;
                }
            }
        }
        boolean isNew = directory == null;
        if (isNew) {
            directory = new Directory();
            directory.id = UUID.randomUUID().toString();
            directory.externalId = externalId;
            directory.created = System.currentTimeMillis();
            space.directories.put(directory.id, directory);
        }
        String parentId = string(request, "parentId");
        directory.parentId = parentId == null ? ROOT : parentId;
        apply(space, directory, request);
        send(exchange, isNew ? 201 : 200, directoryResponse(directory, isNew));
    }

    private void apply(Space space, Directory directory, JsonObject request) {
        directory.name = string(request, "name");
        JsonElement favourite = request.get("isFavourite");
        directory.favourite = favourite == null || favourite.isJsonNull() ? null : favourite.getAsBoolean();
        JsonElement properties = request.get("properties");
        if (properties != null && properties.isJsonObject()) {
            directory.properties = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : properties.getAsJsonObject().entrySet()) {
                directory.properties.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
            }
        }
        JsonElement ids = request.get("documentIds");
        if (ids != null && ids.isJsonArray()) {
            List<String> documentIds = new ArrayList<>();
            for (JsonElement id : ids.getAsJsonArray()) {
                if (space.documents.containsKey(id.getAsString())) {
                    documentIds.add(id.getAsString());
                }
            }
            directory.documentIds = documentIds;
        }
        // each change gives a new time stamp, so clients see the directory as changed
        directory.lastModified = Math.max(System.currentTimeMillis(), directory.lastModified + 1);
    }

    private void sendDirectory(HttpExchange exchange, Space space, String id, boolean tree, String base) throws IOException {
        JsonObject json;
        if (ROOT.equals(id)) {
            json = new JsonObject();
            json.addProperty("id", ROOT);
            json.addProperty("label", "root");
            JsonArray children = new JsonArray();
            for (Directory directory : space.directories.values()) {
                children.add(directoryJson(space, directory, tree, base));
            }
            json.add("directories", children);
            JsonArray documents = new JsonArray();
            for (Document document : space.documents.values()) {
                documents.add(documentJson(document, base));
            }
            json.add("documents", documents);
        } else {
            Directory directory = space.directories.get(id);
            if (directory == null) {
                send(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            json = directoryJson(space, directory, true, base);
        }
        send(exchange, 200, GSON.toJson(json));
    }

    private JsonObject directoryJson(Space space, Directory directory, boolean withDocuments, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("id", directory.id);
        json.addProperty("parentId", directory.parentId);
        json.addProperty("label", directory.name);
        json.addProperty("isFavourite", directory.favourite);
        json.addProperty("lastModified", date(directory.lastModified));
        json.add("properties", GSON.toJsonTree(directory.properties));
        json.addProperty("externalId", directory.externalId);
        if (withDocuments) {
            JsonArray documents = new JsonArray();
            for (String documentId : directory.documentIds) {
                documents.add(documentJson(space.documents.get(documentId), base));
            }
            json.add("documents", documents);
        }
        return json;
    }

    private JsonObject documentJson(Document document, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("documentId", document.id);
        json.addProperty("versionNumber", document.version);
        json.addProperty("created", date(document.created));
        json.addProperty("thumbAndPreviewVersion", 0);
        json.addProperty("temporaryWill2Link", link(document, base));
        return json;
    }

    private static String link(Document document, String base) {
        return base + "documents/" + document.id + "/content?key=" + document.key;
    }

    private static String uploadResponse(Document document, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("documentId", document.id);
        json.addProperty("versionNumber", document.version);
        json.addProperty("will2FileUrl", link(document, base));
        return GSON.toJson(json);
    }

    private static String directoryResponse(Directory directory, boolean isNew) {
        JsonObject json = new JsonObject();
        json.addProperty("id", directory.id);
        json.addProperty("lastModified", date(directory.lastModified));
        json.addProperty("created", date(directory.created));
        json.addProperty("isNew", isNew);
        json.addProperty("updatedEntries", directory.documentIds.size());
        return GSON.toJson(json);
    }

    private Document findByKey(String id, String key) {
        for (Space space : spaces.values()) {
            Document document = space.documents.get(id);
            if (document != null && document.key.equals(key)) {
                return document;
            }
        }
        return null;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        sendBytes(exchange, status, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
