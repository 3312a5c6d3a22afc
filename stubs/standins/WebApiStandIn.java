// Stand-in for the web APIs that the app calls (OpenWeatherMap current weather, daily forecast and
// condition icons; Google Places details and photos): one HTTP server on 127.0.0.1 and a free
// port. It answers a request from the file at the request's path under its folder (stubs/webapi),
// followed by /<value> when the query names an id, a place id or a photo reference; any other
// request gets 404. Point the app at it with NetworkUtils.API_HOST_SETTING = address().
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class WebApiStandIn implements HttpHandler {

    /** The query parameters that name what is asked for. */
    private static final String[] ID_PARAMETERS = {"id", "placeid", "photoreference"};

    private final File root;
    private final HttpServer server;

    public WebApiStandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Scheme, host and port of the server. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath() + idPath(exchange.getRequestURI().getQuery()));
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        // A missing file gets 404 with no body, unlike OpenWeatherMap, whose 404 carries a JSON
        // message.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String idPath(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                for (String id : ID_PARAMETERS) {
                    if (parameter.startsWith(id + "=")) {
                        return "/" + parameter.substring(id.length() + 1);
                    }
                }
            }
        }
        return "";
    }
}
