/*
 * Stand-in for the Twitch API, which can't be reached here: a small HTTP server on 127.0.0.1 that
 * plays the sign-in and channel calls the app makes. Start it, then point the app at it with the
 * system property twitch.api=<address()>.
 *   GET  /oauth2/authorize/?redirect_uri=R...  redirects to R/?code=<new code>
 *   POST /oauth2/token (form: code=...)          {"access_token": ...} for a code it issued
 *   GET  /channel (Authorization: OAuth <token>) {"name": ..., "stream_key": ...} for a token it gave
 * Anything else is refused with 400 or 401.
 */
package twitch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TwitchApiServer {
    private final HttpServer server;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> channels = new ConcurrentHashMap<>();

    public TwitchApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth2/authorize", this::authorize);
        server.createContext("/oauth2/token", this::token);
        server.createContext("/channel", this::channel);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String redirect = form(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
        if (redirect == null) {
            send(exchange, 400, "{\"error\":\"no redirect_uri\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        // The code follows an added slash and no state is returned, whereas Twitch adds code and
        // any state parameter to the redirect URI as given.
        exchange.getResponseHeaders().set("Location", redirect + "/?code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = form(body).get("code");
        // Only the method and a code this server issued are checked, and each code works once;
        // Twitch's token endpoint also requires client id, client secret and grant type.
        if (!"POST".equals(exchange.getRequestMethod()) || code == null || !codes.remove(code)) {
            send(exchange, 400, "{\"error\":\"invalid code\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Names count up, channel1, channel2 and so on, and the stream key is live_ plus the token
        // without dashes, so both follow from the token alone.
        channels.put(token, "channel" + (channels.size() + 1));
        send(exchange, 200, "{\"access_token\":\"" + token + "\"}");
    }

    private void channel(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? null : authorization.replaceFirst("^OAuth ", "");
        String name = token == null ? null : channels.get(token);
        if (name == null) {
            send(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        send(exchange, 200, "{\"name\":\"" + name + "\",\"stream_key\":\"live_" + token.replace("-", "") + "\"}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in until stopped; the first argument is the port (default 8090). */
    public static void main(String[] args) throws IOException {
        TwitchApiServer server = new TwitchApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Twitch API stand-in at " + server.address());
    }
}
