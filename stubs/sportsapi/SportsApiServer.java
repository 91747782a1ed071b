// Stand-in for the sports API server that the widgets ask, which can't be reached here. It serves
// from a data folder: GET /get/app/module/<teamId> answers {"error":0,"data":<module/<teamId>.json>},
// or {"error":1002} when the folder has no data for that team; any other path serves that file of
// the folder (the logos and covers that the data name). Like the real API, it answers 401 to a
// request without Basic authorization.
//
// Run: java stubs/sportsapi/SportsApiServer.java 8080 stubs/sportsapi/data
// and start the app with the system property api.host=http://127.0.0.1:8080
package sportsapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SportsApiServer {

    private static final String MODULE = "/get/app/module/";

    /**
     * Serves the data folder on a loopback port (0 for a free one) until the server is stopped.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int status = 200;
            byte[] body;
            if (!path.startsWith(MODULE)) {
                Path file = data.resolve(path.substring(1));
                body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
                status = body.length > 0 ? 200 : 404;
            } else if (auth == null || !auth.startsWith("Basic ")) {
                status = 401;
                body = new byte[0];
            } else {
                Path module = data.resolve("module").resolve(path.substring(MODULE.length()) + ".json");
                String answer = Files.isRegularFile(module)
                    ? "{\"error\":0,\"data\":" + Files.readString(module) + "}"
                    : "{\"error\":1002}";
                body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Sports API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
