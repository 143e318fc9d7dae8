// Stand-in for the live API server (the real one is not here): loopback HTTP that takes
// POST /api/atsa/live/match-activity with a bearer token, keeps each JSON body with its token, and answers 200.
// Run it with: java -cp target/classes liveapi.LiveApiServer [port], then start the app with -Datsa.live.api=http://127.0.0.1:PORT
package liveapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LiveApiServer implements AutoCloseable {
    public static final String PATH = "/api/atsa/live/match-activity";

    /** One request the server took: its bearer token and JSON body. */
    public static final class Received {
        public final String token;
        public final String body;

        Received(String token, String body) { this.token = token; this.body = body; }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    public LiveApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to give the app as atsa.live.api. */
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public synchronized List<Received> received() { return new ArrayList<>(received); }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            status = 401;
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { received.add(new Received(authorization.substring(7), body)); }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        LiveApiServer server = new LiveApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Live API stand-in on " + server.address() + PATH);
    }
}
