// Stand-in of the earthquake data service: answers GET /mceew on 127.0.0.1:30006 with the content
// of FILE, read at each request, while FILE exists, else 404. It holds no answer of its own.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class DataSource {
    public static HttpServer serve(Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 30006), 0);
        server.createContext("/mceew", exchange -> {
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    // java -cp bukkit-stand-in-1.0.jar standin.DataSource FILE
    public static void main(String[] args) throws IOException {
        serve(Path.of(args[0]));
        System.out.println("DataSource: serving " + args[0] + " at GET http://127.0.0.1:30006/mceew");
    }
}
