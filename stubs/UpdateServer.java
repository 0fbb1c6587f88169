/*
 * Stand-in for the update site https://updates.example/msj/..., which can't be had here. It serves
 * HTTPS on 127.0.0.1:443, the only port NativeUpdates.open lets through, with the certificate that
 * the build makes for updates.example (the JVM's trust store, see pom.xml), to a JVM whose hosts
 * file maps updates.example to 127.0.0.1 (stubs/hosts). From a folder holding one sub-folder per
 * release version, each with that release's files, it works out at each request:
 *   /msj/updates/version.php              the feed, naming the highest version;
 *   /msj/app/releases/V/manifest.json     path, size and SHA-256 of every file of release V;
 *   /msj/app/releases/V/PATH              that file's bytes;
 * and answers anything else with 404. Only what NativeUpdates reads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    private static final String RELEASES = "/msj/app/releases/";
    private final Path releases;
    private final HttpsServer server;

    public UpdateServer(Path releases) throws Exception {
        this.releases = releases.toRealPath();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    @Override
    public void close() { server.stop(0); }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = body(exchange.getRequestURI().getPath());
        } catch (Exception failure) {
            body = null;
        }
        // Each connection serves one request, so a later server on the port meets no stale one.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
        exchange.close();
    }

    private byte[] body(String path) throws Exception {
        if (path.equals("/msj/updates/version.php")) {
            String version = latest();
            return version == null ? null : new JSONObject().put("schema", 1).put("product", "garrelin-prayer-web")
                    .put("channel", "stable").put("version", version)
                    .put("offline", new JSONObject().put("manifestUrl", "https://updates.example" + RELEASES + version + "/manifest.json"))
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
        int slash = path.startsWith(RELEASES) ? path.indexOf('/', RELEASES.length()) : -1;
        if (slash < 0) return null;
        String version = path.substring(RELEASES.length(), slash);
        Path folder = releases.resolve(version).normalize();
        Path file = folder.resolve(path.substring(slash + 1)).normalize();
        if (!folder.getParent().equals(releases) || !file.startsWith(folder)) return null;
        if (file.equals(folder.resolve("manifest.json"))) return manifest(version, folder);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** The highest version among the release folders, compared part by part as numbers. */
    private String latest() throws IOException {
        try (Stream<Path> folders = Files.list(releases)) {
            return folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString())
                    .filter(name -> name.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
                    .max(Comparator.comparing(UpdateServer::rank))
                    .orElse(null);
        }
    }

    private static String rank(String version) {
        String[] parts = version.split("\\.");
        return String.format("%06d.%06d.%06d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    private static byte[] manifest(String version, Path folder) throws Exception {
        if (!Files.isDirectory(folder)) return null;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        JSONArray entries = new JSONArray();
        for (Path file : files) {
            byte[] data = Files.readAllBytes(file);
            String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
            entries.put(new JSONObject().put("path", folder.relativize(file).toString())
                    .put("bytes", data.length).put("sha256", sha256));
        }
        return new JSONObject().put("schema", 1).put("product", "garrelin-prayer-web").put("version", version)
                .put("files", entries).toString().getBytes(StandardCharsets.UTF_8);
    }
}
