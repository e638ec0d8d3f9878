package app.network;

/**
 * The one setting that points every server address the code names at another machine: the system
 * property {@code servers.base} (for example {@code http://127.0.0.1:8089}). When it is set, an
 * address such as {@code https://cloud.example/v1/} becomes {@code <base>/cloud.example/v1/}, so that
 * one local server can answer for each host by the first segment of the path. Unset, the code's own
 * address stays.
 */
public final class ServerAddress {
    public static final String PROPERTY = "servers.base";

    private ServerAddress() {
    }

    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        return base.replaceAll("/+$", "") + "/" + rest;
    }
}
