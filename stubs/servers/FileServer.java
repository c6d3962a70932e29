// Stand-in for the file host of the area-of-availability polygon (the URL that remote config's
// areaOfAvailabilityMultiPolygon names, with the language in its path): GET <path> on 127.0.0.1
// answers the file at that path under the folder it is given, or 404. Example data:
// stubs/servers/files/en/am_multipolygon/area_of_availability.wkt.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileServer {
    private static HttpServer server;

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL. */
    public static synchronized String start(int port, String folder) throws IOException {
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
