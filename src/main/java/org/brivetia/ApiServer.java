/*
 * Serves the bot's web page and a small JSON API over the JDK HttpServer, which starts as soon as
 * the object is built. Each request passes through handle. It checks the Basic credentials against
 * the stored password bytes, splits and decodes the path, and dispatches on segment count, segment
 * names and method. The routes are the page, usage totals, the bot list, a bot import and a
 * channel view. Every answer goes out through send, and the exchange is closed when handle ends.
 */
package org.brivetia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API server and web interface. Every request needs HTTP Basic authentication with the API
 * password; the user name is not checked.
 */
final class ApiServer {
    private final HttpServer server;
    private final IRCGPTBotMain main;
    private final byte[] password;

    ApiServer(IRCGPTBotMain main, int port, String password) throws IOException {
        this.main = main;
        this.password = password.getBytes(StandardCharsets.UTF_8);
        // Backlog 0 lets the system pick its default, and start() makes the server accept requests
        // before the constructor returns.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(IRCGPTBotMain.daemonThreads("API server")));
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return false;
        try {
            // The header is "Basic " (six characters) followed by Base64 of "user:password"; an
            // invalid Base64 string makes the decoder throw IllegalArgumentException, which is
            // caught below as a refusal.
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            // Only the first colon splits, so the password may itself contain colons while the
            // user part may not; for "admin:a:b" the password compared is "a:b".
            int colon = credentials.indexOf(':');
            return colon >= 0 && MessageDigest.isEqual(password,
                    credentials.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorized(exchange)) {
                // The challenge header makes browsers prompt for credentials and send them as
                // UTF-8.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"irc-gpt-bot\", charset=\"UTF-8\"");
                send(exchange, 401, "application/json", new JSONObject().put("error", "Authentication required").toString());
                return;
            }
            // Split drops trailing empty segments, so "/" gives zero segments and both
            // "/api/usage" and "/api/usage/" give ["", "api", "usage"]. Decoding after splitting
            // turns "%23java" into "#java" without an encoded slash creating a new segment.
            String[] path = exchange.getRequestURI().getRawPath().split("/");
            for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            if (path.length == 0 && "GET".equals(method)) {
                try (InputStream page = ApiServer.class.getResourceAsStream("/irc-gpt-bot/web/index.html")) {
                    send(exchange, 200, "text/html; charset=utf-8", new String(page.readAllBytes(), StandardCharsets.UTF_8));
                }
            } else if (path.length == 3 && "api".equals(path[1]) && "usage".equals(path[2]) && "GET".equals(method)) {
                json(exchange, 200, IRCGPTBotMain.usageTracker.totals());
            } else if (path.length == 3 && "api".equals(path[1]) && "bots".equals(path[2]) && "GET".equals(method)) {
                send(exchange, 200, "application/json", bots().toString());
            } else if (path.length == 4 && "api".equals(path[1]) && "bots".equals(path[2]) && "POST".equals(method)) {
                importBot(exchange, path[3]);
            } else if (path.length == 6 && "api".equals(path[1]) && "bots".equals(path[2]) && "channels".equals(path[4])
                    && "GET".equals(method) && IRCGPTBotMain.bots.containsKey(path[3])) {
                json(exchange, 200, IRCGPTBotMain.bots.get(path[3]).getChannelView(path[5]));
            } else {
                json(exchange, 404, new JSONObject().put("error", "Not found"));
            }
        } catch (RuntimeException e) {
            IRCGPTBotMain.log(e);
        }
    }

    private static JSONArray bots() {
        JSONArray list = new JSONArray();
        for (IRCGPTBot bot : IRCGPTBotMain.bots.values()) {
            list.put(new JSONObject().put("id", bot.getBotId()).put("nickname", bot.getNickname())
                    .put("server", bot.getBotOptions().optString("server")).put("enabled", bot.isEnabled())
                    .put("connected", bot.getClient() != null).put("channels", new JSONArray(bot.joinedChannels()))
                    .put("usage", IRCGPTBotMain.usageTracker.forBot(bot.getBotId())));
        }
        return list;
    }

    private void importBot(HttpExchange exchange, String id) throws IOException {
        try {
            JSONObject config = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // launchBot receives the body only after BotEditorOptions.importedConfig has prepared
            // it for this id.
            main.launchBot(id, BotEditorOptions.importedConfig(config, id));
            json(exchange, 200, new JSONObject().put("id", id));
        } catch (UncheckedIOException e) {
            IRCGPTBotMain.log(e);
            json(exchange, 500, new JSONObject().put("error", e.getCause().getMessage()));
        } catch (IllegalArgumentException | JSONException e) {
            json(exchange, 400, new JSONObject().put("error", e.getMessage()));
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is the byte count, not the character count, so multi-byte text is not cut
        // short; a length of 0 makes HttpServer use chunked encoding.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
