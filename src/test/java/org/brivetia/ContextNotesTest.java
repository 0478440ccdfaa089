/*
 * Tests ContextNotes and ChannelHistory. ContextNotes picks note files from a bot's notes folder
 * by file-name pattern and packs their content into context text. ChannelHistory rebuilds the
 * current day's channel messages from a log file. Before each test, the static
 * IRCGPTBotMain.settings is replaced so logPath points at the temporary folder, and a real bot
 * named notes is built whose folders are then filled directly through java.nio.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Automatic note memories and channel history, for a real bot on a temporary log folder. */
class ContextNotesTest {
    @TempDir
    Path folder;
    IRCGPTBot bot;
    Path notes;

    /**
     * Settings are assigned before the bot is built, so that its notes and log folders land inside
     * the temporary folder.
     */
    @BeforeEach
    void bot() {
        IRCGPTBotMain.settings = new JSONObject().put("logPath", folder.toString());
        bot = new IRCGPTBot("notes", new JSONObject());
        notes = bot.getNotesFolder().toPath();
    }

    @Test
    void matchesNicknamesAndWholeTokenWords() {
        // Nickname matching ignores case on both the file name and the sender. The name must be
        // whole, so alicex does not match alice. An empty nickname never matches a bare nickname.
        // prefix.
        assertTrue(ContextNotes.matches("Nickname.Alice.txt", "alice", Set.of()));
        assertFalse(ContextNotes.matches("nickname.alicex.txt", "alice", Set.of()));
        assertFalse(ContextNotes.matches("nickname.", "", Set.of()));
        // A token file matches when its token equals a word of the message, whatever suffix
        // follows the token. A near word such as flumbars, or a file without the token. prefix,
        // does not match.
        assertTrue(ContextNotes.matches("token.flumbar.notes.md", "bob", Set.of("flumbar")));
        assertFalse(ContextNotes.matches("token.flumbar.txt", "bob", Set.of("flumbars")));
        assertFalse(ContextNotes.matches("todo.txt", "bob", Set.of("todo")));
    }

    /**
     * Builds a message in channel #c stamped with the current time and returns the context text
     * built for it.
     */
    String context(String sender, String body) {
        return ContextNotes.forMessage(bot, new ChatMessage(sender, "#c", body, new Date()));
    }

    @Test
    void deliversAtMost64NotesWithinTheCharacterBudget() throws Exception {
        // This writes 65 files named token.many.00 to token.many.64. The two-digit format keeps
        // name order equal to numeric order.
        for (int i = 0; i < 65; i++) Files.writeString(notes.resolve(String.format("token.many.%02d", i)), "note " + i);
        String many = context("bob", "many things");
        // The result contains .63, which is the 64th note, but not .64, and it ends with the limit
        // notice.
        assertTrue(many.contains("\"name\":\"token.many.63\"") && !many.contains("token.many.64"));
        assertTrue(many.endsWith("Automatic memory context limit reached: content was truncated or further matching files omitted."));
        // The three notes hold 40000, 40000 and 65537 characters. The first fits whole, and the
        // second keeps only 25536 characters, which is what remains of 65536 after 40000, and it
        // is marked truncated.
        Files.writeString(notes.resolve("token.big.1"), "a".repeat(40_000));
        Files.writeString(notes.resolve("token.big.2"), "b".repeat(40_000));
        Files.writeString(notes.resolve("token.big.3"), "c".repeat(65_537));
        String big = context("bob", "big");
        assertTrue(big.contains("\"truncated\":true") && big.contains("b".repeat(25_536) + "\"") && !big.contains("b".repeat(25_537)));
        Files.delete(notes.resolve("token.big.1"));
        // With big.1 gone, big.3 is expected as an entry with the fixed error text rather than as
        // content.
        assertTrue(context("bob", "big").contains("{\"name\":\"token.big.3\",\"error\":\"Note unavailable; see exceptions.log.\"}"));
    }

    @Test
    void nicknameNotesReachTheSpeakersContextOnly() throws Exception {
        // The note is delivered when Carol speaks, even with different case. It is not delivered
        // when another sender merely mentions carol in the body.
        Files.writeString(notes.resolve("nickname.carol.txt"), "carol likes tea");
        assertTrue(context("Carol", "hi").contains("carol likes tea"));
        assertFalse(context("dave", "carol").contains("carol likes tea"));
    }

    @Test
    void restoresTheDayFromPlainAndMarkerLines() throws Exception {
        // Both dates come from the clock at run time, so a run that crosses midnight before the
        // snapshot could see a different day.
        String today = java.time.LocalDate.now().toString();
        String yesterday = java.time.LocalDate.now().minusDays(1).toString();
        // The log mixes the cases under test. The line from yesterday is dropped and the
        // continuation line joins alice's body. The (BOT) and (OQ) lines are dropped, the (TOOL)
        // prefix is stripped to leave bob, and the (CHANNEL HISTORY) JSON yields carol.
        Files.writeString(bot.getLogFolder().toPath().resolve("#h.log"), String.join("\n",
                "[00:00:01 " + yesterday + "] old: from yesterday",
                "[00:00:01 " + today + "] alice: plain one", "continued line",
                "[00:00:02 " + today + "] (BOT) joined #h",
                "[00:00:03 " + today + "] (OQ) answering an open question from alice",
                "[00:00:04 " + today + "] (TOOL) bob: (TOPIC) new",
                "[00:00:05 " + today + "] (CHANNEL HISTORY) {\"sender\":\"carol\",\"body\":\"marked\",\"timestamp\":5}",
                "[00:00:06 " + today + "] dave: plain after a marker", ""));
        JSONObject view = new ChannelHistory().snapshot(bot, "#h");
        // Each restored message is reduced to a sender and body pair. The expected list stops at
        // carol, so dave's plain line after the marker is not restored.
        assertEquals("[[\"alice\",\"plain one\\ncontinued line\"],[\"bob\",\"(TOPIC) new\"],[\"carol\",\"marked\"]]",
                new org.json.JSONArray(view.getJSONArray("messages").toList().stream()
                        .map(m -> java.util.List.of(((java.util.Map<?, ?>) m).get("sender"), ((java.util.Map<?, ?>) m).get("body"))).toList()).toString());
        assertEquals(today, view.getString("historyDate"));
        // A channel name containing ../ must produce a historyError entry instead of reading
        // outside the log folder.
        assertEquals("Unable to restore channel history: Unsafe channel log path",
                new ChannelHistory().snapshot(bot, "#a/../../x").getString("historyError"));
    }
}
