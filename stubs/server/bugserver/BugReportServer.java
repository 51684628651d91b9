// Stand-in for the bug-report server (https://files.app.example/submit_bug/): takes report POSTs on 127.0.0.1 and keeps their bodies.
package bugserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BugReportServer {
    public final List<String> reports = new CopyOnWriteArrayList<>();
    // Status sent back for a POST.
    public volatile int status = 200;
    private final HttpServer server;

    public BugReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/submit_bug/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/submit_bug/";
    }

    public void stop() {
        server.stop(0);
    }
}
