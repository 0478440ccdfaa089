/*
 * Tests GPTTools. It builds tool definitions for a bot in one conversation, named by a channel or
 * a nickname, and executes tool calls given as JSON argument strings. The results checked here are
 * text, with refusals beginning with error:. Each test gets a real bot named tools over a
 * temporary log folder through the static settings. Tests change bot.getBotOptions() directly and
 * then build a new GPTTools to see the effect. The mode-tool test also connects the bot to a local
 * IRC server from TestHosts and watches the channel through a second client.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GPTTools' rules, run for a real bot on a temporary log folder. */
class GPTToolsTest {
    @TempDir
    Path folder;
    IRCGPTBot bot;

    @BeforeEach
    void bot() {
        IRCGPTBotMain.settings = new JSONObject().put("logPath", folder.toString());
        bot = new IRCGPTBot("tools", new JSONObject().put("nickname", "toolbot"));
    }

    /**
     * Each definition converts to a Map, and the helper collects their name values in order.
     */
    static List<String> names(JSONArray definitions) {
        return definitions.toList().stream().map(d -> ((java.util.Map<?, ?>) d).get("name").toString()).toList();
    }

    @Test
    void hidesChannelToolsInPrivateAndFiltersByGptTools() {
        // A nickname target counts as a private conversation, where the kick tool is hidden. A
        // channel target shows it.
        assertFalse(names(new GPTTools(bot, "alice").getToolDefinitions()).contains(GPTTools.KICK_USER));
        assertTrue(names(new GPTTools(bot, "#chan").getToolDefinitions()).contains(GPTTools.KICK_USER));
        // Executing a channel-only tool in private is refused with the same not-available text
        // used for filtered tools.
        assertEquals("error: tool 'set_topic' is not available", new GPTTools(bot, "alice").execute(GPTTools.SET_TOPIC, "{}"));
        // A gptTools list acts as a whitelist. Only read_note remains defined, and write_note is
        // refused even in a channel.
        bot.getBotOptions().put("gptTools", new JSONArray().put(GPTTools.READ_NOTE));
        assertEquals(List.of(GPTTools.READ_NOTE), names(new GPTTools(bot, "#chan").getToolDefinitions()));
        assertEquals("error: tool 'write_note' is not available", new GPTTools(bot, "#chan").execute(GPTTools.WRITE_NOTE, "{}"));
    }

    @Test
    void normalizesUrlToolsAndNamesThem() {
        // Of the four entries, only the last survives. The others have an empty purpose, an ftp
        // URL, or are not an object at all.
        JSONArray tools = GPTTools.normalizeToolUrls(new JSONArray()
                .put(new JSONObject().put("purpose", "").put("url", "http://a"))
                .put(new JSONObject().put("purpose", "x").put("url", "ftp://a"))
                .put("not an object")
                .put(new JSONObject().put("purpose", "Weather Lookup!").put("url", " http://w/api ").put("method", "put")
                        .put("params", new JSONArray().put("city").put(new JSONObject().put("name", "key")
                                .put("mode", "exactly").put("value", "k1")).put("bad name").put(new JSONObject().put("unit", "")))));
        assertEquals(1, tools.length());
        JSONObject tool = tools.getJSONObject(0);
        // The URL is trimmed, and the method value put is not carried into the normalized tool.
        assertEquals("http://w/api", tool.getString("url"));
        assertFalse(tool.has("method"));
        // The expected params show the rules. A bare string becomes its own description, and an
        // object with a name becomes a fixed-value entry. A name with a space is dropped, and an
        // empty description is replaced by the parameter's name.
        assertTrue(new JSONObject("{\"unit\":\"unit\",\"city\":\"city\",\"key\":{\"mode\":\"exactly\",\"value\":\"k1\"}}")
                .similar(tool.getJSONObject("params")), tool.toString());
        // An unknown mode is refused, and so is an exactly mode whose value is not a string.
        assertThrows(IllegalArgumentException.class, () -> GPTTools.normalizeParams(new JSONObject()
                .put("p", new JSONObject().put("mode", "guess"))));
        assertThrows(IllegalArgumentException.class, () -> GPTTools.normalizeParams(new JSONObject()
                .put("p", new JSONObject().put("mode", "exactly").put("value", 3))));
        // The ftp entry is invalid and comes first, and the valid weather entry follows it.
        bot.getBotOptions().put("toolUrls", new JSONArray().put(new JSONObject().put("purpose", "x").put("url", "ftp://a"))
                .put(new JSONObject().put("purpose", "Weather Lookup!").put("url", "http://w").put("params",
                        new JSONObject().put("city", "City").put("key", new JSONObject().put("mode", "exactly").put("value", "k")))));
        JSONObject definition = new GPTTools(bot, "#c").getToolDefinitions().toList().stream().map(d -> new JSONObject((java.util.Map<?, ?>) d))
                .filter(d -> d.getString("name").startsWith("url_")).findFirst().orElseThrow();
        // The number 0 goes to the weather entry even though it is second in the list. Its purpose
        // becomes lowercase words joined by underscores, with the trailing ! dropped.
        assertEquals("url_0_weather_lookup", definition.getString("name"));
        // Only city is required, because key has a fixed value and is left out of what the model
        // must supply.
        assertEquals("[\"city\"]", definition.getJSONObject("parameters").getJSONArray("required").toString());
    }

    @Test
    void notesStayInTheirFolderWithinTheirLimitAndReadInChunks() throws Exception {
        GPTTools tools = new GPTTools(bot, "alice");
        // A name that climbs out with ../ is refused, and 65537 bytes is one byte over the
        // 65536-byte limit.
        assertEquals("error: invalid note name '../escape.txt'",
                tools.execute(GPTTools.WRITE_NOTE, "{\"name\": \"../escape.txt\", \"content\": \"x\"}"));
        assertEquals("error: notes are limited to 65536 bytes", tools.execute(GPTTools.WRITE_NOTE,
                new JSONObject().put("name", "big.txt").put("content", "x".repeat(65537)).toString()));
        tools.execute(GPTTools.WRITE_NOTE, "{\"name\": \"a.txt\", \"content\": \"one\"}");
        // Appending adds a newline between parts, so one, a newline and two give 7 bytes.
        assertEquals("note 'a.txt' appended to (7 bytes)",
                tools.execute(GPTTools.WRITE_NOTE, "{\"name\": \"a.txt\", \"content\": \"two\", \"append\": true}"));
        assertEquals("one\ntwo", Files.readString(bot.getNotesFolder().toPath().resolve("a.txt")));
        // A note of 8100 characters is read in chunks of 8000. The first chunk ends with a hint
        // naming offset 8000, and the second returns the last 100 characters.
        tools.execute(GPTTools.WRITE_NOTE, new JSONObject().put("name", "long.txt").put("content", "y".repeat(8100)).toString());
        String first = tools.execute(GPTTools.READ_NOTE, "{\"name\": \"long.txt\"}");
        assertTrue(first.endsWith("...(characters 0-8000 of 8100; call read_note with offset 8000 to continue)"));
        assertEquals("y".repeat(100) + "\n...(characters 8000-8100 of 8100)",
                tools.execute(GPTTools.READ_NOTE, "{\"name\": \"long.txt\", \"offset\": 8000}"));
        // An offset equal to the note length is refused, not returned as an empty chunk.
        assertEquals("error: offset 8100 is past the end of the note (8100 characters)",
                tools.execute(GPTTools.READ_NOTE, "{\"name\": \"long.txt\", \"offset\": 8100}"));
    }

    @Test
    void readsOnlyItsOwnLogsAndMarksPrivateOnes() throws Exception {
        // outside.log is written in the parent of the bot's log folder, which is exactly where
        // ../outside.log points.
        Files.writeString(folder.resolve("outside.log"), "secret");
        Files.writeString(bot.getLogFolder().toPath().resolve("bob.log"), "bob: hi");
        GPTTools tools = new GPTTools(bot, "#chan");
        assertEquals("error: path '../outside.log' is outside your log directory",
                tools.execute(GPTTools.READ_LOG_FILE, "{\"path\": \"../outside.log\"}"));
        // bob.log is a private log. Read from a channel it carries a confidentiality notice, and
        // read in the conversation with bob it says bob is the current user.
        assertTrue(tools.execute(GPTTools.READ_LOG_FILE, "{\"path\": \"bob.log\"}")
                .startsWith("(PRIVATE LOG of your private conversation with bob. Confidential"));
        assertTrue(new GPTTools(bot, "bob").execute(GPTTools.READ_LOG_FILE, "{\"path\": \"bob.log\"}")
                .startsWith("(PRIVATE LOG of your private conversation with bob, the user you are talking to now."));
        assertTrue(tools.execute(GPTTools.LIST_LOG_FILES, "{}").contains("{\"path\":\"bob.log\",\"private\":true"));
    }

    @Test
    void modeToolsRefuseBadArgumentsBeforeSending(@TempDir Path hosts) throws Exception {
        try (TestHosts.Ngircd irc = new TestHosts.Ngircd(hosts);
             TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "modealice")) {
            alice.send("JOIN #modes");
            // 366 is the IRC end-of-names reply, so alice's join is complete before the bot
            // arrives.
            alice.await("366");
            // modealice is listed in botOps, which makes her a protected operator for the removal
            // check below.
            JSONObject options = TestHosts.bot(irc, "modebot").put("channels", new JSONObject().put("#modes", new JSONObject()))
                    .put("botOps", new JSONArray().put("modealice"));
            bot = new IRCGPTBot("modes", options);
            bot.connect();
            // The test waits until the bot's channel view lists modealice, so the membership
            // checks in set_user_mode can see her.
            TestHosts.waitFor("roster", () -> bot.getChannelView("#modes").toString().contains("modealice"));
            GPTTools tools = new GPTTools(bot, "#modes");
            // Each call breaks one rule: unsigned letters, a user privilege mode, a missing key
            // parameter, an extra parameter, or a parameter with a space. A further call targets
            // an absent user.
            assertEquals("error: 'modes' must contain signed mode letters, such as '+m-i'",
                    tools.execute(GPTTools.SET_CHANNEL_MODE, "{\"modes\": \"m\"}"));
            assertEquals("error: use set_user_mode for user privileges", tools.execute(GPTTools.SET_CHANNEL_MODE, "{\"modes\": \"+o\"}"));
            assertEquals("error: missing parameter for mode 'k'", tools.execute(GPTTools.SET_CHANNEL_MODE, "{\"modes\": \"+k\"}"));
            assertEquals("error: too many mode parameters",
                    tools.execute(GPTTools.SET_CHANNEL_MODE, "{\"modes\": \"+m\", \"parameters\": [\"x\"]}"));
            assertEquals("error: 'parameter' must be a single nonempty IRC argument",
                    tools.execute(GPTTools.SET_CHANNEL_MODE, "{\"modes\": \"+k\", \"parameters\": [\"a b\"]}"));
            assertEquals("error: user is not in the current channel",
                    tools.execute(GPTTools.SET_USER_MODE, "{\"nickname\": \"ghost\", \"modes\": \"+v\"}"));
            // A mode string that removes op from a protected operator is refused as a whole, even
            // though it also adds v.
            assertEquals("error: cannot remove modes from the bot or a protected bot operator",
                    tools.execute(GPTTools.SET_USER_MODE, "{\"nickname\": \"modealice\", \"modes\": \"+v-o\"}"));
            // Nothing was sent, so alice sees no MODE line for the channel within 1000 ms.
            assertFalse(alice.sees(" MODE #modes", 1000));
            // After 100 chatter messages reach the channel, the server-scope listing must still
            // include #modes and carry no note field.
            for (int i = 0; i < 100; i++) alice.send("PRIVMSG #modes :chatter " + i);
            String listed = tools.execute(GPTTools.LIST_CHANNELS, "{\"scope\": \"server\"}");
            assertTrue(listed.contains("\"channel\":\"#modes\"") && !listed.contains("\"note\""), listed);
            bot.disconnect();
        }
    }
}
