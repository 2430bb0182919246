// Stand-in for the update server, which can't be had here. It serves one folder:
// any ".../version.php" request gets the descriptor file version.json (VPGenerator's output),
// any other path the file of that name. The updater reaches it as its HTTP proxy.
// Start: java stubs/UpdateServer.java FOLDER PORT
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

  public static void main(String[] args) throws Exception {
    Path folder = Path.of(args[0]).toAbsolutePath().normalize();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Path file = path.endsWith("/version.php") ? folder.resolve("version.json") : folder.resolve(path.substring(1)).normalize();
      System.out.println(exchange.getRequestURI() + " -> " + file);
      if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    System.out.println("Serveur de mise à jour sur 127.0.0.1:" + args[1] + " (" + folder + ")");
  }
}
