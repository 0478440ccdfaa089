/*
 * Drives IRCGPTBotMain end to end. The tests cover starting on a config path, migrating an old
 * single-bot file into a folder of per-bot files, headless mode, and the text window rendered by
 * Lanterna into a virtual terminal of 120 by 40 cells. One IRC server from TestHosts is shared by
 * the whole class, while each test gets its own temporary config folder. Keys are queued into the
 * terminal with short pauses, and results are checked by polling the rendered screen or the saved
 * JSON files, so the key sequences depend on each form's exact focus order. The static
 * IRCGPTBotMain.settings and bots are read after each start.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start and its main window, driven through a virtual terminal. */
class IRCGPTBotMainTest {
    /**
     * This server is started once before all tests and closed after them. Each test starts its
     * bots on it under a nickname of its own.
     */
    static TestHosts.Ngircd irc;
    @TempDir
    Path folder;
    IRCGPTBotMain main;
    DefaultVirtualTerminal terminal;
    Thread window;

    @BeforeAll
    static void hosts(@TempDir Path hosts) throws Exception {
        irc = new TestHosts.Ngircd(hosts);
    }

    @AfterAll
    static void stopHosts() {
        irc.close();
    }

    /**
     * The window thread is interrupted only while still running. main can be null when a test
     * failed before start returned.
     */
    @AfterEach
    void stop() throws Exception {
        if (window != null && window.isAlive()) {
            window.interrupt();
        }
        if (main != null) main.shutdown();
    }

    /** Starts the program on an old single-bot file, as main does, and opens its window. */
    void startWithWindow(String nickname) throws Exception {
        Path legacy = folder.resolve("irc-gpt-bot.json");
        // The file has the flat single-bot layout, with server settings, openAiKey and apiPort all
        // at the top level, which is the layout that migration converts.
        Files.writeString(legacy, TestHosts.bot(irc, nickname).put("openAiKey", "old-key").put("apiPort", 7000).toString());
        // The second argument is false here. The starts that pass true run headless, with the
        // headless setting on and no gui.
        main = IRCGPTBotMain.start(legacy, false);
        terminal = new DefaultVirtualTerminal(new TerminalSize(120, 40));
        TerminalScreen screen = new TerminalScreen(terminal);
        // showWindow blocks until the user quits, so it runs on its own thread. An exception there
        // becomes an AssertionError on that thread, not in the test.
        window = new Thread(() -> {
            try {
                main.showWindow(screen);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        window.start();
        // The status line shows the host, the connected state, channel #test and zero counters,
        // which proves the bot has connected and joined.
        awaitScreen(nickname + "@127.0.0.1  connected  #test  0 requests  0 tokens  $0.0000");
    }

    /**
     * Reads a file from irc-gpt-bot.d, the folder created beside the old file. IOException is
     * wrapped so the helper can be used inside waitFor conditions.
     */
    JSONObject saved(String file) {
        try {
            return JsonFiles.read(folder.resolve("irc-gpt-bot.d/" + file + ".json"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Rows are read cell by cell and end with newlines, so a text that wraps across two rows will
     * not match.
     */
    String screen() {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < terminal.getTerminalSize().getRows(); row++) {
            for (int column = 0; column < terminal.getTerminalSize().getColumns(); column++) {
                text.append(terminal.getCharacter(column, row).getCharacterString());
            }
            text.append('\n');
        }
        return text.toString();
    }

    void awaitScreen(String text) throws InterruptedException {
        try {
            TestHosts.waitFor(text, () -> screen().contains(text));
        } catch (AssertionError e) {
            // On timeout, the whole current screen is appended to the failure message.
            throw new AssertionError(e.getMessage() + " on\n" + screen());
        }
    }

    void press(KeyType... keys) throws InterruptedException {
        for (KeyType key : keys) {
            terminal.addInput(new KeyStroke(key));
            // The 150 ms pause after each key gives the window time to react before the next key
            // arrives.
            Thread.sleep(150);
        }
    }

    void type(String text) throws InterruptedException {
        // All characters are queued at once and followed by a single pause.
        for (char c : text.toCharArray()) terminal.addInput(new KeyStroke(c, false, false));
        Thread.sleep(150);
    }

    @Test
    void migratesAnOldFileAndListsItsBot() throws Exception {
        startWithWindow("migrated");
        assertFalse(Files.exists(folder.resolve("irc-gpt-bot.json")));
        JSONObject master = saved("irc-gpt-bot");
        assertEquals("old-key", master.getString("openAiKey"));
        // The log folder is set to irc-gpt-bot-logs beside the old file, and the bot's fields end
        // up only in migrated.json.
        assertEquals(folder.resolve("irc-gpt-bot-logs").toString(), master.getString("logPath"));
        assertFalse(master.has("bots") || master.has("nickname"));
        assertEquals("127.0.0.1", saved("migrated").getString("server"));
    }

    @Test
    void startsOnANewConfigPathOrAnExistingFolder() throws Exception {
        // A new .json path leads to a sibling .d folder holding the master file and pricing.json.
        main = IRCGPTBotMain.start(folder.resolve("fresh.json"), true);
        assertTrue(Files.exists(folder.resolve("fresh.d/irc-gpt-bot.json")));
        assertTrue(Files.exists(folder.resolve("fresh.d/pricing.json")));
        JsonFiles.write(folder.resolve("fresh.d/later.json"), TestHosts.bot(irc, "later"));
        // Starting on the folder path picks up later.json, which was added by hand, and that bot
        // connects without any window.
        main = IRCGPTBotMain.start(folder.resolve("fresh.d"), true);
        assertTrue(IRCGPTBotMain.settings.getBoolean("headless"));
        assertNull(main.gui);
        TestHosts.waitFor("headless bot", () -> IRCGPTBotMain.bots.get("later").getClient() != null);
    }

    @Test
    void launchesABotFromTheForm() throws Exception {
        startWithWindow("first");
        // F2 opens the new-bot form. Its pages are the identifier, a launch confirmation, the
        // model, and then server and port.
        press(KeyType.F2);
        awaitScreen("Bot identifier");
        type("second");
        press(KeyType.Tab, KeyType.Enter);
        awaitScreen("Launch second");
        press(KeyType.Enter);
        awaitScreen("Model ID");
        type("gpt-4o");
        press(KeyType.ReverseTab, KeyType.Enter, KeyType.Tab, KeyType.Enter);
        awaitScreen("Blank USER / real name uses nickname");
        type("127.0.0.1");
        // Four Backspaces after End clear the port field before the shared server's port is typed.
        press(KeyType.Tab, KeyType.End, KeyType.Backspace, KeyType.Backspace, KeyType.Backspace, KeyType.Backspace);
        type(String.valueOf(irc.port));
        press(KeyType.ReverseTab, KeyType.ReverseTab, KeyType.Enter, KeyType.ReverseTab, KeyType.ReverseTab, KeyType.ReverseTab, KeyType.Enter);
        awaitScreen("second  second@127.0.0.1  connected");
        JSONObject saved = saved("second");
        assertEquals("gpt-4o", saved.getString("model"));
        assertEquals(irc.port, saved.getInt("port"));
        // The duplicate check ignores case, so SECOND collides with the existing bot second.
        assertEquals("A bot named second already exists.", assertThrows(IllegalArgumentException.class,
                () -> main.launchBot("SECOND", new JSONObject())).getMessage());
    }

    @Test
    void botMenuEditsOpensAChannelAndRemoves() throws Exception {
        startWithWindow("menubot");
        // Enter on the selected bot row opens its menu. Edit comes first, Open channel leads to
        // the channel view, and Remove is two rows down.
        press(KeyType.Enter);
        awaitScreen("Remove bot");
        press(KeyType.Enter);
        awaitScreen("Edit menubot");
        press(KeyType.Enter);
        awaitScreen("Model ID");
        type("edited-");
        press(KeyType.ReverseTab, KeyType.Enter, KeyType.ReverseTab, KeyType.ReverseTab, KeyType.Enter);
        // The check uses contains because the typed text is inserted into the model field's
        // existing value.
        TestHosts.waitFor("saved edit", () -> saved("menubot").optString("model").contains("edited-"));
        press(KeyType.Enter);
        awaitScreen("Channel #test");
        press(KeyType.ArrowDown, KeyType.Enter);
        awaitScreen("[menubot] [#test] [");
        // Escape leaves the channel view and returns to the main list, whose footer names the bot
        // menu key.
        press(KeyType.Escape);
        awaitScreen("Enter: Bot menu");
        press(KeyType.Enter);
        awaitScreen("Remove bot");
        press(KeyType.ArrowDown, KeyType.ArrowDown, KeyType.Enter);
        awaitScreen("Disconnect and remove menubot?");
        press(KeyType.Enter);
        TestHosts.waitFor("removed", () -> !Files.exists(folder.resolve("irc-gpt-bot.d/menubot.json")));
        TestHosts.waitFor("row gone", () -> !screen().contains("menubot@"));
    }

    @Test
    void masterConfigSavesTheKeyAndUrlsAndShowsPricingAndUsage() throws Exception {
        startWithWindow("masterbot");
        // F10 opens the master configuration. Its items used here are the API key, the URL
        // overrides, pricing and usage.
        press(KeyType.F10);
        awaitScreen("Master Configuration");
        press(KeyType.Enter);
        awaitScreen("New OpenAI API key");
        type("new-key");
        press(KeyType.Tab, KeyType.Enter);
        TestHosts.waitFor("key saved", () -> "new-key".equals(saved("irc-gpt-bot").optString("openAiKey")));
        press(KeyType.Tab, KeyType.Tab, KeyType.Enter);
        awaitScreen("Shared API URL Overrides");
        type("ftp://x");
        press(KeyType.Tab, KeyType.Tab, KeyType.Tab, KeyType.Enter);
        awaitScreen("modelsApiUrl must be an HTTP or HTTPS URL.");
        press(KeyType.Enter, KeyType.ReverseTab, KeyType.ReverseTab, KeyType.ReverseTab);
        for (int i = 0; i < 7; i++) press(KeyType.Backspace);
        type("http://127.0.0.1:1/v1/models");
        press(KeyType.Tab, KeyType.Tab, KeyType.Tab, KeyType.Enter);
        TestHosts.waitFor("URL saved", () -> "http://127.0.0.1:1/v1/models".equals(saved("irc-gpt-bot").optString("modelsApiUrl")));
        press(KeyType.Tab, KeyType.Enter);
        awaitScreen("\"modelCount\": 9");
        press(KeyType.Enter, KeyType.Tab, KeyType.Tab, KeyType.Enter);
        awaitScreen("Historical Usage");
        awaitScreen("\"untrackedRequests\": 0");
    }

    @Test
    void openWebInterfaceNamesF10WhileTheServerIsOffAndQuitDisconnects() throws Exception {
        // The nickname quitwatch watches the channel to see the bot leave when the program quits.
        startWithWindow("quitbot");
        IRCGPTBot bot = IRCGPTBotMain.bots.get("quitbot");
        try (TestHosts.IrcUser alice = new TestHosts.IrcUser(irc.port, "quitwatch")) {
            alice.send("JOIN #test");
            alice.await("366");
            press(KeyType.F3);
            // With the API server off, F3 shows where to enable it instead of opening anything.
            awaitScreen("The API server is not running. Enable it in F10: Master Config > Web Interface Settings.");
            press(KeyType.Enter, KeyType.Escape);
            awaitScreen("Disconnect all bots and quit?");
            press(KeyType.Enter);
            // Confirming quit ends the window thread within 10 seconds. The bot's client is
            // cleared, and the watcher receives a line from quitbot.
            window.join(10_000);
            assertFalse(window.isAlive());
            assertNull(bot.getClient());
            alice.await(":quitbot!");
        }
    }

    @Test
    void apiSettingsAndUrlsRefuseBadValues() throws Exception {
        main = IRCGPTBotMain.start(folder.resolve("irc-gpt-bot.json"), true);
        // The arguments are enabled, port and password. Port 0 is refused, and enabling with a
        // blank password is refused, so the server stays off.
        assertEquals("API port must be between 1 and 65535.", assertThrows(IllegalArgumentException.class,
                () -> main.updateApiSettings(false, 0, "pw")).getMessage());
        assertEquals("Set an API password to enable the API server.", assertThrows(IllegalArgumentException.class,
                () -> main.updateApiSettings(true, TestHosts.freePort(), " ")).getMessage());
        assertFalse(main.isApiServerRunning());
        IRCGPTBotMain.settings.put("responsesApiUrl", "http://kept/v1/responses");
        // One bad URL, http:nohost with no host, rejects the whole update, so the valid
        // modelsApiUrl is not stored either.
        assertThrows(IllegalArgumentException.class, () -> main.updateApiUrls(new JSONObject()
                .put("modelsApiUrl", "http://ok/v1/models").put("completionsApiUrl", "http:nohost")));
        assertFalse(IRCGPTBotMain.settings.has("modelsApiUrl"));
        // The kept value is trimmed before saving, and an empty string removes the previously set
        // responsesApiUrl key.
        main.updateApiUrls(new JSONObject().put("modelsApiUrl", " http://ok/v1/models ").put("responsesApiUrl", ""));
        JSONObject master = saved("irc-gpt-bot");
        assertEquals("http://ok/v1/models", master.getString("modelsApiUrl"));
        assertFalse(master.has("responsesApiUrl"));
    }

    @Test
    void migrationMovesBotFieldsAndKeepsMasterFields() {
        JSONObject old = new JSONObject().put("nickname", "n").put("server", "s").put("openAiKey", "k")
                .put("completionsApiUrl", "http://c");
        // A flat file is keyed by its nickname under bots and keeps only server and nickname
        // there. Master fields such as openAiKey and the completions URL stay at the top level.
        JSONObject migrated = IRCGPTBotMain.migrateConfigIfNeeded(old);
        assertEquals("{\"n\":{\"server\":\"s\",\"nickname\":\"n\"}}", migrated.getJSONObject("bots").toString());
        assertEquals("k", migrated.getString("openAiKey"));
        assertEquals("http://c", migrated.getString("completionsApiUrl"));
        JSONObject current = new JSONObject().put("bots", new JSONObject()).put("nickname", "x");
        // A config that already has bots is returned as the very same object, even with a stray
        // top-level nickname.
        assertTrue(current == IRCGPTBotMain.migrateConfigIfNeeded(current));
    }
}
