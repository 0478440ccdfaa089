package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The channel view's status line and chat pane, and the browser launcher's commands. */
class TerminalChannelViewTest {
    static JSONObject snapshot() {
        return new JSONObject().put("name", "#c").put("topic", "line one\nline\ttwo").put("rosterComplete", false)
                .put("historyTruncated", true)
                .put("messages", new JSONArray().put(new JSONObject().put("sender", "al\u0007ice").put("body", "hi").put("timestamp", 0)))
                .put("roster", new JSONArray().put(new JSONObject().put("prefix", "@").put("nickname", "bot"))
                        .put(new JSONObject().put("prefix", "").put("nickname", "alice")));
    }

    @Test
    void statusLineShowsMarkersOrTheHistoryError() {
        TerminalChannelView view = new TerminalChannelView("#c", "bot");
        view.update(snapshot());
        assertEquals("line one line two", view.topic.getText());
        assertTrue(view.status.getText().endsWith("] [bot] [#c] [2 nicks] [roster loading] [earlier history omitted]"),
                view.status.getText());
        assertTrue(view.messages.getText().endsWith(" <alice> hi\n"));
        assertEquals("@bot\nalice\n", view.roster.getText());
        view.update(snapshot().put("historyError", "Unable to restore channel history: x"));
        assertEquals("Unable to restore channel history: x", view.status.getText());
    }

    @Test
    void chatPaneWrapsAndKeepsItsPlaceWhileScrolledUp() {
        TerminalChannelView.ChatPane pane = new TerminalChannelView.ChatPane();
        List<TerminalChannelView.ChatPane.Entry> entries = new ArrayList<>();
        for (int i = 0; i < 30; i++) entries.add(new TerminalChannelView.ChatPane.Entry("00:00", "n", "message " + i));
        pane.setEntries(entries);
        assertEquals(0, pane.getScrollOffset());
        assertEquals(10, pane.firstVisibleRow());
        pane.scrollBy(4);
        entries.add(new TerminalChannelView.ChatPane.Entry("00:01", "n", "word ".repeat(30)));
        pane.setEntries(new ArrayList<>(entries));
        assertEquals(7, pane.getScrollOffset());
        pane.scrollToTop();
        assertEquals(13, pane.getScrollOffset());
        pane.scrollBy(-100);
        assertEquals(0, pane.getScrollOffset());
    }

    @Test
    void browserLauncherPicksTheSystemsCommand() {
        URI address = URI.create("http://localhost:6553/");
        assertArrayEquals(new String[] {"rundll32", "url.dll,FileProtocolHandler", "http://localhost:6553/"},
                BrowserLauncher.command("Windows 11", address));
        assertArrayEquals(new String[] {"open", "http://localhost:6553/"}, BrowserLauncher.command("Mac OS X", address));
        assertArrayEquals(new String[] {"xdg-open", "http://localhost:6553/"}, BrowserLauncher.command("Linux", address));
    }
}
