/*
 * Drives the whole program end to end: one ngircd server and one OpenAI stub process are started
 * for the class. Each test writes its own config into a fresh temporary folder, starts one bot
 * through startProgram, and talks to it over raw IrcUser connections. The stub answers a plain
 * message with "Echo: <nick>: <text>" and treats a tool name followed by JSON as a tool call, so
 * each assertion shows whether and what the bot forwarded. Because the servers are shared, every
 * test uses nicknames and a channel with their own digit suffix, so one test's traffic cannot
 * satisfy another test's awaits.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bot's jobs and reply rules against a real ngircd and the OpenAI stand-in. */
class IRCGPTBotTest {
    /**
     * Shared by every test in the class; created in hosts and stopped in stopHosts.
     */
    static TestHosts.Ngircd irc;
    static TestHosts.Stub stub;
    @TempDir
    Path folder;
    /**
     * Set by start and by the restart in the editor test; it stays null when a test fails before
     * start, which stop checks.
     */
    IRCGPTBotMain main;

    @BeforeAll
    static void hosts(@TempDir Path hosts) throws Exception {
        // ngircd writes its config, pid file and log into the class-level temp folder, separate
        // from each test's folder.
        irc = new TestHosts.Ngircd(hosts);
        stub = new TestHosts.Stub();
    }

    @AfterAll
    static void stopHosts() {
        irc.close();
        stub.close();
    }

    @AfterEach
    void stop() {
        // Shuts down whichever program instance is current, including one restarted inside a test,
        // so its bots do not stay connected into the next test.
        if (main != null) main.shutdown();
    }

    /** Starts the program with one bot in channel and a user there; returns the connected bot. */
    IRCGPTBot start(String id, String channel, JSONObject extra) throws Exception {
        // The defaults turn model replies on and the cooldown off, so a named message is answered
        // without waiting; this channel map replaces the #test entry from TestHosts.bot.
        JSONObject options = TestHosts.bot(irc, id).put("gptEnabled", true).put("replyCooldownSeconds", 0)
                .put("channels", new JSONObject().put(channel, new JSONObject().put("join", true)));
        // Keys in extra overwrite the defaults one level deep: passing channels would replace the
        // whole channel map rather than merge into it.
        extra.keySet().forEach(key -> options.put(key, extra.get(key)));
        main = TestHosts.startProgram(folder, stub, new JSONObject().put(id, options));
        // Reads the running bot from the program's static registry, keyed by the same id used in
        // the config.
        IRCGPTBot bot = IRCGPTBotMain.bots.get(id);
        // Connecting and joining happen asynchronously, so callers get the bot only once its
        // joined channels include the channel.
        TestHosts.waitFor("join", () -> bot.joinedChannels().contains(channel));
        return bot;
    }

    @Test
    void connectsJoinsAndFollowsAnInvite() throws Exception {
        IRCGPTBot bot = start("inviter", "#join1", new JSONObject().put("acceptInvites", true));
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice1")) {
            // alice creates the channel first and waits for 366, the end of the NAMES list, so the
            // channel exists before the invite names it.
            alice.send("JOIN #invited");
            alice.await("366");
            alice.send("INVITE inviter #invited");
            // A line prefixed with the bot's nickname here is its JOIN into #invited, showing that
            // the invite was followed.
            alice.await(":inviter!");
            // Saving can finish after the join, so the test polls until the invited channel
            // appears in the saved config.
            TestHosts.waitFor("stored invite", () -> Files.exists(folder.resolve("config/inviter.json")) && readBot("inviter")
                    .getJSONObject("channels").optJSONObject("#invited") != null);
            assertTrue(readBot("inviter").getJSONObject("channels").getJSONObject("#invited").getBoolean("join"));
            assertTrue(bot.joinedChannels().contains("#invited"));
        }
    }

    /**
     * Wraps the checked IOException in an AssertionError so this can be called inside the
     * BooleanSupplier lambdas passed to waitFor, which cannot throw checked exceptions.
     */
    JSONObject readBot(String id) {
        try {
            return JsonFiles.read(folder.resolve("config/" + id + ".json"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void answersInChannelOnlyWhenNamedAndNotIgnored() throws Exception {
        // followUpSeconds 0 keeps a reply from opening a window in which unnamed messages would
        // also be answered.
        IRCGPTBot bot = start("chanbot", "#chan2", new JSONObject().put("ignore", new JSONArray().put("troll2"))
                .put("followUpSeconds", 0));
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice2");
             TestHosts.IrcUser troll = new TestHosts.IrcUser(irc.port, "troll2")) {
            alice.send("JOIN #chan2");
            troll.send("JOIN #chan2");
            // Waiting for troll2's JOIN ensures both users are in the channel before any message
            // is sent.
            alice.await(":troll2!");
            alice.send("PRIVMSG #chan2 :nobody is named here");
            troll.send("PRIVMSG #chan2 :chanbot, answer me");
            // Neither the unnamed message nor the ignored user's named one may get a reply within
            // 1.5 seconds; the wait also consumes those lines from alice's queue.
            assertFalse(alice.sees("PRIVMSG #chan2 :Echo", 1500));
            alice.send("PRIVMSG #chan2 :hello chanbot!");
            alice.await("PRIVMSG #chan2 :Echo: alice2: hello chanbot!");
            // The channel log is read right after the reply arrives; each line has a bracketed
            // timestamp prefix followed by "nick: text".
            String log = Files.readString(bot.getLogFolder().toPath().resolve("#chan2.log"));
            assertTrue(log.contains("] alice2: hello chanbot!"), log);
            // The in-memory channel view is updated apart from the log, so the bot's own reply is
            // polled for.
            TestHosts.waitFor("reply in view", () -> bot.getChannelView("#chan2").getJSONArray("messages").toString()
                    .contains("Echo: alice2: hello chanbot!"));
        }
    }

    @Test
    void answersPrivateMessagesOnlyWhenAllowed() throws Exception {
        IRCGPTBot bot = start("privbot", "#priv3", new JSONObject().put("privateMessages", true));
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice3")) {
            alice.send("PRIVMSG privbot :are you there");
            alice.await("PRIVMSG alice3 :Echo: alice3: are you there");
            // Changing the live options map takes effect on the next message without a restart.
            bot.getBotOptions().put("privateMessages", false);
            alice.send("PRIVMSG privbot :and now");
            assertFalse(alice.sees("PRIVMSG alice3", 1500));
            // Even an unanswered private message is written to a log named after the sender.
            assertTrue(Files.readString(bot.getLogFolder().toPath().resolve("alice3.log")).contains("alice3: and now"));
        }
    }

    @Test
    void toolsNotesAndUrlToolsRunThroughTheModel() throws Exception {
        // A thread-safe list, because the HttpServer handler adds to it on a server thread while
        // the test thread reads it.
        List<String> served = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free loopback port, which is read back into the tool
        // URL.
        HttpServer weather = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        weather.createContext("/weather", exchange -> {
            served.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "sunny".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        weather.start();
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice4")) {
            // The tool with purpose "Weather lookup" at index 0 becomes url_0_weather_lookup
            // below; city is left for the model to fill, while apikey with mode exactly is sent as
            // the given fixed value whatever the model passes.
            IRCGPTBot bot = start("toolbot", "#tool4", new JSONObject().put("toolUrls", new JSONArray().put(new JSONObject()
                    .put("purpose", "Weather lookup").put("url", "http://127.0.0.1:" + weather.getAddress().getPort() + "/weather")
                    .put("params", new JSONObject().put("city", "City name")
                            .put("apikey", new JSONObject().put("mode", "exactly").put("value", "secret-1"))))));
            // A note named nickname.<nick>.txt must be included in the text sent to the model when
            // that user speaks, which the stub's printed requests are checked for.
            Files.writeString(bot.getNotesFolder().toPath().resolve("nickname.alice4.txt"), "alice4 likes green tea");
            alice.send("JOIN #tool4");
            alice.await("366");
            // The bot runs write_note on the stub's tool call, and the stub's next answer carries
            // the tool output back to the channel.
            alice.send("PRIVMSG #tool4 :toolbot write_note {\"name\": \"todo.txt\", \"content\": \"buy milk\"}");
            alice.await("PRIVMSG #tool4 :Tool output: note 'todo.txt' created");
            assertEquals("buy milk", Files.readString(bot.getNotesFolder().toPath().resolve("todo.txt")));
            assertTrue(stub.requests.stream().anyMatch(r -> r.contains("alice4 likes green tea")));
            // Only city is supplied here; the body the HTTP server receives must hold both city
            // and the fixed apikey.
            alice.send("PRIVMSG #tool4 :toolbot url_0_weather_lookup {\"city\": \"Oslo\"}");
            alice.await("PRIVMSG #tool4 :Tool output: HTTP 200");
            // The HTTP status and the response body arrive as separate IRC lines.
            alice.await("PRIVMSG #tool4 :sunny");
            assertEquals(1, served.size());
            assertTrue(new JSONObject(served.get(0)).similar(new JSONObject().put("city", "Oslo").put("apikey", "secret-1")));
            String log = Files.readString(bot.getLogFolder().toPath().resolve("tools.log"));
            // The tools log records the purpose and method but masks the fixed key as ***, and its
            // raw value must not appear anywhere in the log.
            assertTrue(log.contains("\"Weather lookup\" POST") && log.contains("\"apikey\":\"***\""));
            assertFalse(log.contains("secret-1"));
        } finally {
            // Stops the local HTTP server even when an assertion fails.
            weather.stop(0);
        }
    }

    @Test
    void usageCountsEachRequest() throws Exception {
        IRCGPTBot bot = start("usagebot", "#usage5", new JSONObject().put("privateMessages", true));
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice5")) {
            alice.send("PRIVMSG usagebot :one");
            alice.await(":Echo: alice5: one");
            // A tool call costs two model requests, one that returns the call and one that answers
            // with its output, which with the first message gives three.
            alice.send("PRIVMSG usagebot :write_note {\"name\": \"n.txt\", \"content\": \"x\"}");
            alice.await(":Tool output:");
            // Usage is saved per bot under logs/usage.json and must match the in-memory tracker.
            JSONObject usage = JsonFiles.read(folder.resolve("logs/usage.json")).getJSONObject("bots").getJSONObject("usagebot");
            assertEquals(3, usage.getInt("requests"));
            assertTrue(usage.getLong("tokensSpent") > 0);
            assertEquals(3, IRCGPTBotMain.usageTracker.forBot(bot.getBotId()).getInt("requests"));
        }
    }

    @Test
    void givesOperatorStatusAndLeavesChannels() throws Exception {
        IRCGPTBot bot = start("opbot", "#ops6", new JSONObject());
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice6")) {
            alice.send("JOIN #ops6");
            alice.await("366");
            // The bot joined the channel first and so holds operator status, which it learns from
            // the NAMES reply.
            TestHosts.waitFor("op status from NAMES", () -> bot.botIsOp("#ops6"));
            // giveOp returns false until alice6 is in the bot's roster, so it is retried until it
            // succeeds.
            TestHosts.waitFor("alice6 in the bot's roster", () -> bot.giveOp("#ops6", "alice6"));
            alice.await("MODE #ops6 +o alice6");
            // A nickname that is not in the roster is refused.
            assertFalse(bot.giveOp("#ops6", "nobody6"));
            bot.leaveChannel("#ops6");
            // alice sees the bot's PART as a line prefixed with its nickname.
            alice.await(":opbot!");
            // Leaving is saved to the bot's config as join false.
            assertFalse(readBot("opbot").getJSONObject("channels").getJSONObject("#ops6").getBoolean("join"));
        }
    }

    @Test
    void editorUpdatesAreValidatedSavedAndReconnect() throws Exception {
        IRCGPTBot bot = start("editbot", "#edit7", new JSONObject());
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice7")) {
            alice.send("JOIN #edit7");
            alice.await("366");
            alice.send("PRIVMSG #edit7 :before the restart");
            // The message must reach the channel view before the restart, so there is history to
            // restore.
            TestHosts.waitFor("logged", () -> bot.getChannelView("#edit7").toString().contains("before the restart"));
            // A model of only whitespace counts as missing and is rejected with the message shown
            // to the editor.
            JSONObject state = new JSONObject().put("model", " ").put("preamble", "p");
            assertEquals("Enter a model.", assertThrows(IllegalArgumentException.class,
                    () -> bot.updateEditorOptions(state)).getMessage());
            // The same state object gets a valid model, a new nickname and reconnect, so the bot
            // drops its connection and comes back as renamed7.
            bot.updateEditorOptions(state.put("model", "gpt-4o").put("nickname", "renamed7").put("reconnect", true));
            alice.await(":renamed7!");
            // The editor's preamble key is saved as systemPreamble in the bot's config file.
            assertEquals("p", readBot("editbot").getString("systemPreamble"));
            main.shutdown();
            // Restarts from the same config folder; the new instance replaces main so that stop
            // shuts it down.
            main = IRCGPTBotMain.start(folder.resolve("config"), true);
            JSONArray messages = IRCGPTBotMain.bots.get("editbot").getChannelView("#edit7").getJSONArray("messages");
            // The history restored after the restart must hold the earlier message exactly once,
            // not duplicated.
            assertEquals(1, messages.toList().stream().filter(m -> m.toString().contains("before the restart")).count(),
                    messages.toString());
        }
    }

    @Test
    void followUpsCooldownsAliasesOpenQuestionsAndGreetings() throws Exception {
        // helper is an extra name the bot answers to, an open question left one second without a
        // human reply is taken up by the bot, and greet with greetPublic makes it greet joiners in
        // the channel.
        start("rulebot", "#rules8", new JSONObject().put("aliases", new JSONArray().put("helper"))
                .put("openQuestionSeconds", 1).put("greet", true).put("greetPublic", true));
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "alice8");
             TestHosts.IrcUser bob = new TestHosts.IrcUser(irc.port, "bob8")) {
            alice.send("JOIN #rules8");
            // The greeting goes through the model, so the stub's echo of a join marker in the
            // channel shows it was sent publicly.
            alice.await("Echo: alice8: (joined #rules8)");
            // Options are switched live between steps so each rule is tested on its own.
            IRCGPTBotMain.bots.get("rulebot").getBotOptions().put("followUpSeconds", 0);
            alice.send("PRIVMSG #rules8 :the helpers are away");
            // The alias inside the word "helpers" gets no reply, while "Helper" standing as its
            // own word with a capital letter below does.
            assertFalse(alice.sees("PRIVMSG #rules8 :Echo", 1500));
            alice.send("PRIVMSG #rules8 :hey Helper");
            alice.await("Echo: alice8: hey Helper");
            // With a 60-second follow-up window, alice's next unnamed message is answered because
            // the bot has just replied to her.
            IRCGPTBotMain.bots.get("rulebot").getBotOptions().put("followUpSeconds", 60);
            alice.send("PRIVMSG #rules8 :thanks");
            alice.await("Echo: alice8: thanks");
            // A 60-second cooldown then suppresses a reply even inside the follow-up window.
            IRCGPTBotMain.bots.get("rulebot").getBotOptions().put("replyCooldownSeconds", 60);
            alice.send("PRIVMSG #rules8 :more");
            assertFalse(alice.sees("PRIVMSG #rules8 :Echo", 1500));
            IRCGPTBotMain.bots.get("rulebot").getBotOptions().put("replyCooldownSeconds", 0).put("followUpSeconds", 0);
            bob.send("JOIN #rules8");
            alice.await("Echo: bob8: (joined #rules8)");
            bob.send("PRIVMSG #rules8 :does anyone know?");
            // alice answers bob's question at once, so it is no longer open and the bot stays
            // silent.
            alice.send("PRIVMSG #rules8 :no idea");
            assertFalse(bob.sees("Echo: bob8: does anyone know?", 2000));
            // This question gets no human answer, so once openQuestionSeconds has passed the bot
            // answers it and logs the (OQ) marker.
            bob.send("PRIVMSG #rules8 :is it late?");
            bob.await("Echo: bob8: is it late?");
            String log = Files.readString(IRCGPTBotMain.bots.get("rulebot").getLogFolder().toPath().resolve("#rules8.log"));
            assertTrue(log.contains("(OQ) answering an open question from bob8"), log);
        }
    }
}
