/*
 * Integration tests of the HTTP API. Before each test, a configuration directory is written with
 * the API enabled on a free port and one bot aimed at an IRC server from TestHosts; start runs
 * headless, and the test waits until the bot has joined #test. Each test then calls the server
 * through request with Basic authentication and checks status codes, JSON bodies and files on
 * disk, and shutdown after each test disconnects the bots and stops the server. Because start
 * clears and refills the static map, tests reach bots through IRCGPTBotMain.bots.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API server, started headless from the settings, as main does. */
class ApiServerTest {
    /**
     * One IRC server serves the whole class; hosts starts it and stopHosts closes it.
     */
    static TestHosts.Ngircd irc;
    @TempDir
    Path folder;
    IRCGPTBotMain main;
    /**
     * request builds its URL from this field, so moving the server means updating it.
     */
    int port;
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void hosts(@TempDir Path hosts) throws Exception {
        irc = new TestHosts.Ngircd(hosts);
    }

    @AfterAll
    static void stopHosts() {
        irc.close();
    }

    @BeforeEach
    void start() throws Exception {
        // A fresh free port per test keeps each server's listener apart from the last one's.
        port = TestHosts.freePort();
        Files.createDirectories(folder.resolve("config"));
        // s3cret is the password every authenticated request below sends.
        JsonFiles.write(folder.resolve("config/irc-gpt-bot.json"), new JSONObject().put("apiServer", true)
                .put("apiPort", port).put("apiPassword", "s3cret").put("logPath", folder.resolve("logs").toString()));
        JsonFiles.write(folder.resolve("config/webbot.json"), TestHosts.bot(irc, "webbot"));
        // Passing the directory rather than a file makes start hand null to load.
        main = IRCGPTBotMain.start(folder.resolve("config"), true);
        TestHosts.waitFor("join", () -> IRCGPTBotMain.bots.get("webbot").joinedChannels().contains("#test"));
    }

    @AfterEach
    void stop() {
        main.shutdown();
    }

    /**
     * The user name is always "any", so only the password matters; s3cret is sent as base64 of
     * "any:s3cret". A null password sends no Authorization header, and a null body sends an empty
     * one.
     */
    HttpResponse<String> request(String method, String path, String password, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (password != null) request.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(("any:" + password).getBytes(StandardCharsets.UTF_8)));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void everyRequestNeedsThePassword() throws Exception {
        // Even the page at / needs credentials, and a wrong password gets 401 with a Basic
        // challenge.
        assertEquals(401, request("GET", "/", null, null).statusCode());
        HttpResponse<String> wrong = request("GET", "/api/bots", "guess", null);
        assertEquals(401, wrong.statusCode());
        assertTrue(wrong.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
        HttpResponse<String> page = request("GET", "/", "s3cret", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/api/bots"));
    }

    @Test
    void listsBotsWithStateAndUsage() throws Exception {
        JSONArray bots = new JSONArray(request("GET", "/api/bots", "s3cret", null).body());
        JSONObject bot = bots.getJSONObject(0);
        assertEquals("webbot", bot.getString("id"));
        assertTrue(bot.getBoolean("connected"));
        assertEquals("[\"#test\"]", bot.getJSONArray("channels").toString());
        // A new bot and the overall /api/usage both start at zero requests.
        assertEquals(0, bot.getJSONObject("usage").getInt("requests"));
        assertEquals(0, new JSONObject(request("GET", "/api/usage", "s3cret", null).body()).getInt("requests"));
    }

    @Test
    void showsAChannelView() throws Exception {
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "webalice")) {
            alice.send("JOIN #test");
            alice.send("TOPIC #test :web topic");
            alice.send("PRIVMSG #test :seen on the web");
            // The channel is URL-encoded because a raw '#' would start a fragment and never reach
            // the server.
            String path = "/api/bots/webbot/channels/" + URLEncoder.encode("#test", StandardCharsets.UTF_8);
            // Messages arrive asynchronously, so the view is polled until the text appears;
            // request errors are wrapped in AssertionError so the test fails on them.
            TestHosts.waitFor("message", () -> {
                try {
                    return request("GET", path, "s3cret", null).body().contains("seen on the web");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            JSONObject view = new JSONObject(request("GET", path, "s3cret", null).body());
            assertEquals("#test", view.getString("name"));
            assertTrue(view.getJSONArray("roster").toString().contains("\"nickname\":\"webalice\""), view.toString());
        }
    }

    @Test
    void importsABotAndRefusesBadImports() throws Exception {
        JSONObject imported = TestHosts.bot(irc, "imported").put("systemPreamble", "Imported.");
        // The body becomes config/imported.json and a new bot that connects on its own.
        HttpResponse<String> accepted = request("POST", "/api/bots/imported", "s3cret", imported.toString());
        assertEquals(200, accepted.statusCode(), accepted.body());
        assertEquals("Imported.", JsonFiles.read(folder.resolve("config/imported.json")).getString("systemPreamble"));
        TestHosts.waitFor("imported bot connects", () -> IRCGPTBotMain.bots.get("imported").getClient() != null);
        // Four refusals, each answered with a JSON error: a master key, an empty configuration,
        // the reserved id "usage", and an id that differs from an existing one only in case.
        HttpResponse<String> master = request("POST", "/api/bots/other", "s3cret", "{\"openAiKey\": \"k\"}");
        assertEquals(400, master.statusCode());
        assertEquals("Import a single bot configuration, not master settings (openAiKey).",
                new JSONObject(master.body()).getString("error"));
        assertEquals("The bot configuration is empty.",
                new JSONObject(request("POST", "/api/bots/other", "s3cret", "{}").body()).getString("error"));
        assertEquals("Invalid or reserved bot identifier: usage",
                new JSONObject(request("POST", "/api/bots/usage", "s3cret", imported.toString()).body()).getString("error"));
        assertEquals("A bot named imported already exists.",
                new JSONObject(request("POST", "/api/bots/Imported", "s3cret", imported.toString()).body()).getString("error"));
    }

    @Test
    void webInterfaceSettingsRestartTheServer() throws Exception {
        int other = TestHosts.freePort();
        // A blank password keeps s3cret, so the old credentials still work once the server moves
        // to the new port.
        main.updateApiSettings(true, other, "");
        port = other;
        assertEquals(200, request("GET", "/api/usage", "s3cret", null).statusCode());
        assertEquals(URI.create("http://localhost:" + other + "/"), main.webInterfaceAddress());
        // Disabling stops the server and leaves none running.
        main.updateApiSettings(false, other, "");
        assertTrue(!main.isApiServerRunning());
    }
}
