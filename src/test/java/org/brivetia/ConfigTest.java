/*
 * Exercises ConfigDirectory and BotEditorOptions from the outside. The tests assert only on thrown
 * exceptions, their exact messages and the JSON files left in a JUnit temporary folder. Fresh
 * ConfigDirectory instances are built over the same folder, so the files written by one step are
 * what the next load sees, and the order of writes, deletes and loads inside a test matters.
 * Rewording a message in the production code breaks these assertions.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigDirectory's and BotEditorOptions' rules. */
class ConfigTest {
    /**
     * JUnit injects a new empty directory for each test, and it serves as the configuration
     * directory root.
     */
    @TempDir
    Path folder;

    @Test
    void refusesInvalidAndReservedIds() {
        // Every id in this list must be refused. The id is passed as the assertion message, so a
        // failure names the offending entry.
        for (String id : new String[] {"usage", "Pricing", "CON", "com1.txt", ".hidden", "dot.", "a b", "a/b"}) {
            assertThrows(IllegalArgumentException.class, () -> ConfigDirectory.validateBotId(id), id);
        }
        // Brackets, braces, caret and backtick must stay accepted, so a narrower character rule
        // would fail here.
        assertDoesNotThrow(() -> ConfigDirectory.validateBotId("bot-[1]{x}^`"));
    }

    @Test
    void loadRefusesCollisionsAndConflictsAndKeepsABackup() throws Exception {
        Path root = folder.resolve("irc-gpt-bot.json");
        // The keys Bot and bot differ only in case, which the load must refuse before it writes
        // any per-bot file.
        JsonFiles.write(root, new JSONObject().put("bots", new JSONObject().put("Bot", new JSONObject()).put("bot", new JSONObject())));
        assertTrue(assertThrows(IOException.class, () -> new ConfigDirectory(folder).load(null)).getMessage()
                .startsWith("Bot identifiers collide on case-insensitive filesystems"));
        // The inline bot a has nickname x and a.json has nickname y, so both sources define a with
        // different contents.
        JsonFiles.write(root, new JSONObject().put("bots", new JSONObject().put("a", new JSONObject().put("nickname", "x"))));
        JsonFiles.write(folder.resolve("a.json"), new JSONObject().put("nickname", "y"));
        assertEquals("Conflicting inline and file configuration for bot a",
                assertThrows(IOException.class, () -> new ConfigDirectory(folder).load(null)).getMessage());
        // Once a.json is removed, only the inline entry remains, and the next load is expected to
        // move it out to its own file.
        Files.delete(folder.resolve("a.json"));
        // usage.json lands here when logPath names this folder.
        JsonFiles.write(folder.resolve("usage.json"), new JSONObject());
        // After this load, a.json holds x and the root file has lost its bots key. The previous
        // root content survives in irc-gpt-bot.json.bak, while the returned settings still list
        // bot a.
        JSONObject settings = new ConfigDirectory(folder).load(null);
        assertFalse(settings.getJSONObject("bots").has("usage"));
        assertEquals("x", JsonFiles.read(folder.resolve("a.json")).getString("nickname"));
        assertFalse(JsonFiles.read(root).has("bots"));
        assertTrue(JsonFiles.read(folder.resolve("irc-gpt-bot.json.bak")).has("bots"));
        assertEquals("x", settings.getJSONObject("bots").getJSONObject("a").getString("nickname"));
    }

    @Test
    void saveRefusesToOverwriteAFileItDidNotWrite() throws Exception {
        ConfigDirectory directory = new ConfigDirectory(folder);
        // Loading an empty folder must still yield a bots object, or the getJSONObject call below
        // would throw.
        JSONObject settings = directory.load(null);
        // other.json is written after the load, so the directory did not create it and must treat
        // it as foreign.
        JsonFiles.write(folder.resolve("other.json"), new JSONObject().put("nickname", "theirs"));
        settings.getJSONObject("bots").put("other", new JSONObject().put("nickname", "mine"));
        assertTrue(assertThrows(IOException.class, () -> directory.save(settings)).getMessage()
                .startsWith("Refusing to overwrite existing bot configuration"));
        // After the refusal, the foreign file keeps its own nickname.
        assertEquals("theirs", JsonFiles.read(folder.resolve("other.json")).getString("nickname"));
    }

    @Test
    void validatesNumbersAndSecrets() {
        // The same update object is passed to the three rejected calls, and it is compared for
        // exact equality later, so those calls must leave no entries in it.
        JSONObject update = new JSONObject();
        // Port 0 is one below the allowed range, and contextDepth 256 is one above its range of 0
        // to 255.
        assertEquals("port must be between 1 and 65535.", assertThrows(IllegalArgumentException.class,
                () -> BotEditorOptions.validateAdditional(new JSONObject().put("port", 0), update)).getMessage());
        assertEquals("contextDepth must be between 0 and 255.", assertThrows(IllegalArgumentException.class,
                () -> BotEditorOptions.validateAdditional(new JSONObject().put("contextDepth", 256), update)).getMessage());
        assertEquals("Choose either replacing or clearing password.", assertThrows(IllegalArgumentException.class,
                () -> BotEditorOptions.validateAdditional(new JSONObject().put("password", "p").put("clearPassword", true), update)).getMessage());
        // The expected result shows the rules: the empty operatorPassword adds no entry, server is
        // trimmed, and an empty user becomes an explicit JSON null.
        BotEditorOptions.validateAdditional(new JSONObject().put("password", "new").put("operatorPassword", "")
                .put("server", " irc.example ").put("user", ""), update);
        // similar compares keys and values without regard to order, and the update text is used as
        // the failure message.
        assertTrue(new JSONObject("{\"server\":\"irc.example\",\"password\":\"new\",\"user\":null}").similar(update), update.toString());
        JSONObject cleared = new JSONObject();
        // The clear flag alone must put an explicit null under operatorPassword, which is
        // different from leaving the key absent.
        BotEditorOptions.validateAdditional(new JSONObject().put("clearOperatorPassword", true), cleared);
        assertTrue(cleared.isNull("operatorPassword"));
    }

    /**
     * Gives a minimal importable config. Each call returns a new object because put changes the
     * object it is called on.
     */
    static JSONObject server() {
        return new JSONObject().put("server", "irc.test");
    }

    @Test
    void importRefusesBadChannelsToolsAndNumbers() {
        // A channel key without a leading channel prefix such as # is refused by name.
        assertEquals("Invalid channel name: nochan", assertThrows(IllegalArgumentException.class, () -> BotEditorOptions.importedConfig(
                server().put("channels", new JSONObject().put("nochan", new JSONObject())), "b")).getMessage());
        assertEquals("Channel join must be true or false.", assertThrows(IllegalArgumentException.class, () -> BotEditorOptions.importedConfig(
                server().put("channels", new JSONObject().put("#c", new JSONObject().put("join", "yes"))), "b")).getMessage());
        // A URL tool entry that has a purpose but no url is refused as a whole.
        assertEquals("Invalid URL tool configuration.", assertThrows(IllegalArgumentException.class, () -> BotEditorOptions.importedConfig(
                server().put("toolUrls", new JSONArray().put(new JSONObject().put("purpose", "p"))), "b")).getMessage());
        // The string 66x cannot be read as a whole number, so the error is about format, not
        // range.
        assertEquals("port must be a whole number.", assertThrows(IllegalArgumentException.class,
                () -> BotEditorOptions.importedConfig(server().put("port", "66x"), "b")).getMessage());
        // The string 6697 comes back as the number 6697 and the nickname is trimmed, while server
        // and systemPreamble pass through unchanged.
        JSONObject imported = BotEditorOptions.importedConfig(server().put("port", "6697").put("systemPreamble", "Hi")
                .put("nickname", " nick "), "b");
        assertTrue(new JSONObject("{\"server\":\"irc.test\",\"systemPreamble\":\"Hi\",\"port\":6697,\"nickname\":\"nick\"}").similar(imported), imported.toString());
    }
}
