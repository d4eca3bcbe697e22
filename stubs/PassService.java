// Stand-in for the pass web service behind pass links, which can't be had here. It answers GET /api/pass/<id> with
// the pass JSON stored as <id>.json in the folder it is given, and 404 for an unknown id; it listens on 127.0.0.1
// only and does nothing else.
// Start: java stubs/PassService.java <folder> <port>    (port 0 takes a free one; the first line printed names it)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PassService {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/api/pass/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/api/pass/".length());
            Path file = folder.resolve(id + ".json");
            boolean found = exchange.getRequestMethod().equals("GET") && id.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "{\"error\":\"no such pass\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Pass service on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
