/*
 * Shows one chat channel in a full-screen Lanterna window, with a topic bar on top, a scrollable
 * word-wrapped message pane with a nick column on its right, and a status bar and action buttons
 * at the bottom. show builds the window and starts a daemon thread that fetches the bot's channel
 * snapshot every two seconds and passes it to update, which cleans the strings and pushes them
 * into the components. The calling thread waits until the window closes and then stops the poller.
 * The components are written by the refresh thread and drawn by the GUI thread, so Bar and
 * NickList replace volatile fields and ChatPane locks on itself.
 */
package org.brivetia;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TerminalTextUtils;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.graphics.SimpleTheme;
import com.googlecode.lanterna.gui2.AbstractComponent;
import com.googlecode.lanterna.gui2.AbstractInteractableComponent;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.ComponentRenderer;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.Interactable;
import com.googlecode.lanterna.gui2.InteractableRenderer;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextGUIGraphics;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowListenerAdapter;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.TextInputDialogBuilder;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.input.MouseAction;
import com.googlecode.lanterna.input.MouseActionType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class TerminalChannelView {
    /**
     * Formats epoch instants as hour and minute in the JVM's default zone. It is used both for
     * message times and for the status bar clock.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    private static final TextColor BAR_BG = TextColor.ANSI.RED;
    /**
     * Palette for other users' nicks, chosen by hash in nickColor.
     */
    private static final TextColor[] NICK_COLORS = {
        TextColor.ANSI.CYAN_BRIGHT, TextColor.ANSI.GREEN_BRIGHT, TextColor.ANSI.MAGENTA_BRIGHT,
        TextColor.ANSI.YELLOW_BRIGHT, TextColor.ANSI.RED_BRIGHT, TextColor.ANSI.BLUE_BRIGHT,
        TextColor.ANSI.CYAN, TextColor.ANSI.GREEN, TextColor.ANSI.MAGENTA, TextColor.ANSI.YELLOW
    };

    /**
     * Package-private so show can place these components in the layout and update can fill them.
     */
    final Bar topic = new Bar();
    final ChatPane messages = new ChatPane();
    final NickList roster = new NickList();
    final Bar status = new Bar();
    /**
     * Used as the status bar's channel label when a snapshot has no "name" field.
     */
    private final String channelName;
    /**
     * When null, the status bar has no own-nick tag and no chat line is highlighted as the user's
     * own.
     */
    private final String selfNick;

    TerminalChannelView() {
        this("", null);
    }

    TerminalChannelView(String channelName, String selfNick) {
        this.channelName = channelName;
        this.selfNick = selfNick;
        this.messages.selfNick = selfNick;
        // Stays visible until the first successful refresh replaces it.
        this.status.setText("Loading...");
    }

    /**
     * floorMod keeps the index in 0..9 even when hashCode is negative. For example, a hash of -7
     * gives floorMod(-7, 10) = 3, which is YELLOW_BRIGHT. Lowercasing first gives "Bob" and "bob"
     * the same colour.
     */
    static TextColor nickColor(String nick) {
        return NICK_COLORS[Math.floorMod(nick.toLowerCase().hashCode(), NICK_COLORS.length)];
    }

    /**
     * Tabs are turned into spaces before control characters are stripped, because a tab is itself
     * a control character and would otherwise vanish. Newlines are kept so bodies can be split
     * into paragraphs. For example, "a\tb\r\n" becomes "a b\n", and null becomes "".
     */
    static String clean(String text) {
        return text == null ? "" : text.replace('\t', ' ').replaceAll("[\\p{Cntrl}&&[^\n]]", "");
    }

    /**
     * Rebuilds every component from one snapshot. Each get* call throws if its field is missing,
     * and show's poller catches that. The status is built last so that it sees the scroll offset
     * as adjusted by setEntries.
     */
    void update(JSONObject snapshot) {
        // The topic bar is a single row, so newlines are flattened to spaces.
        this.topic.setText(clean(snapshot.getString("topic")).replace('\n', ' '));
        List<ChatPane.Entry> entries = new ArrayList<>();
        for (Object value : snapshot.getJSONArray("messages")) {
            JSONObject message = (JSONObject) value;
            entries.add(new ChatPane.Entry(
                TIME.format(Instant.ofEpochMilli(message.getLong("timestamp"))),
                clean(message.getString("sender")),
                clean(message.getString("body"))
            ));
        }
        this.messages.setEntries(entries);
        List<String[]> nicks = new ArrayList<>();
        for (Object value : snapshot.getJSONArray("roster")) {
            JSONObject user = (JSONObject) value;
            // Each roster entry becomes a {prefix, nickname} pair. NickList draws only the first
            // character of the prefix.
            nicks.add(new String[] { user.getString("prefix"), user.getString("nickname") });
        }
        this.roster.setNicks(nicks);
        // Gives text such as "[12:34] [bot] [#chan] [3 nicks] [roster loading]". The own-nick tag
        // is left out when selfNick is null.
        String text = "[" + TIME.format(Instant.now()) + "]"
            + (this.selfNick == null ? "" : " [" + this.selfNick + "]")
            + " [" + snapshot.optString("name", this.channelName) + "]"
            + " [" + nicks.size() + " nicks]"
            + (snapshot.getBoolean("rosterComplete") ? "" : " [roster loading]");
        if (snapshot.optBoolean("historyTruncated")) text += " [earlier history omitted]";
        // Tells the user that newer rows exist below the current view.
        if (this.messages.getScrollOffset() > 0) text += " [-- more --]";
        // A history error replaces the whole status line rather than being appended to it.
        if (snapshot.has("historyError")) text = snapshot.getString("historyError");
        this.status.setText(text);
    }

    /**
     * Returns only after the window has closed. The poller started here lives exactly as long as
     * the window does.
     */
    static void show(IRCGPTBot bot, String name) {
        TerminalChannelView view = new TerminalChannelView(name, bot.getNickname());
        BasicWindow window = new BasicWindow(name);
        window.setHints(Arrays.asList(Window.Hint.FULL_SCREEN, Window.Hint.NO_DECORATIONS));
        // Black-on-white focus colours and red selection colours are set for the whole window. The
        // bars paint their own red background.
        window.setTheme(SimpleTheme.makeTheme(true, TextColor.ANSI.WHITE, TextColor.ANSI.BLACK,
            TextColor.ANSI.WHITE, TextColor.ANSI.BLACK, TextColor.ANSI.BLACK, TextColor.ANSI.RED, TextColor.ANSI.BLACK));
        Panel panel = new Panel(new BorderLayout());
        panel.addComponent(view.topic, BorderLayout.Location.TOP);
        Panel columns = new Panel(new BorderLayout());
        columns.addComponent(view.messages, BorderLayout.Location.CENTER);
        columns.addComponent(view.roster, BorderLayout.Location.RIGHT);
        panel.addComponent(columns, BorderLayout.Location.CENTER);
        Panel footer = new Panel();
        footer.addComponent(view.status, LinearLayout.createLayoutData(LinearLayout.Alignment.Fill));
        Panel actions = new Panel(new LinearLayout(Direction.HORIZONTAL));
        actions.addComponent(new Button("Set Operator", () -> {
            // Checks first whether the bot holds operator status in this channel, since it can't
            // grant operator status without it.
            if (!bot.botIsOp(name)) {
                MessageDialog.showMessageDialog(IRCGPTBotMain.instance.gui, "Set Operator", bot.getNickname()
                    + " is not an operator in " + name + ", so it can't give operator status.");
                return;
            }
            String nickname = new TextInputDialogBuilder()
                .setTitle("Enter Nickname")
                .setInitialContent("")
                .setTextBoxSize(new TerminalSize(30, 1))
                .build()
                .showDialog(IRCGPTBotMain.instance.gui);
            // The dialog returns null when it is cancelled. Both null and an empty entry are
            // ignored, and a false result from giveOp is reported as the nick not being present.
            if (nickname != null && !nickname.isEmpty() && !bot.giveOp(name, nickname)) {
                MessageDialog.showMessageDialog(IRCGPTBotMain.instance.gui, "Set Operator", nickname + " is not in " + name);
            }
        }));
        actions.addComponent(new Button("Leave Channel", () -> {
            // Asks for confirmation. Only Yes leaves the channel and closes the window, which ends
            // show.
            if (MessageDialog.showMessageDialog(IRCGPTBotMain.instance.gui, "Leave Channel", "Leave " + name + "?",
                MessageDialogButton.Yes, MessageDialogButton.No) == MessageDialogButton.Yes) {
                bot.leaveChannel(name);
                window.close();
            }
        }));
        actions.addComponent(new Button("Back", window::close));
        footer.addComponent(actions);
        panel.addComponent(footer, BorderLayout.Location.BOTTOM);
        window.setComponent(panel);
        // Focus starts on the chat pane so arrow and page keys scroll it at once.
        window.setFocusedInteractable(view.messages);
        window.addWindowListener(new WindowListenerAdapter() {
            @Override
            public void onUnhandledInput(Window basePane, KeyStroke keyStroke, AtomicBoolean hasBeenHandled) {
                // Escape reaches this listener only if no focused component consumed it. It closes
                // the window, just like Back.
                if (keyStroke.getKeyType() == KeyType.Escape) {
                    hasBeenHandled.set(true);
                    window.close();
                }
            }
        });
        // A daemon thread, so a lingering poller doesn't keep the JVM alive.
        ScheduledExecutorService refresh = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Terminal channel refresh");
            thread.setDaemon(true);
            return thread;
        });
        IRCGPTBotMain.instance.gui.addWindow(window);
        // The first run is immediate, and later runs start two seconds after the previous one
        // finishes. A run is skipped while the window isn't visible.
        refresh.scheduleWithFixedDelay(() -> {
            if (!window.isVisible()) return;
            try {
                view.update(bot.getChannelView(name));
            } catch (RuntimeException e) {
                // Only the first failure in a streak is logged. After that the status already
                // starts with "Unable", so repeated failures every two seconds don't flood the
                // log. A successful update resets the status text and with it the streak.
                if (!view.status.getText().startsWith("Unable")) bot.log(e);
                view.status.setText("Unable to refresh: " + e.getMessage());
            }
        }, 0, 2, TimeUnit.SECONDS);
        try {
            window.waitUntilClosed();
        } finally {
            // In finally, so the poller is stopped even if waiting ends with an exception.
            refresh.shutdownNow();
        }
    }

    /**
     * A single-row bar of black text on a red background, used for both the topic and the status
     * line.
     */
    static final class Bar extends AbstractComponent<Bar> {
        /**
         * Volatile because the refresh thread writes it while the GUI thread reads it to draw.
         */
        private volatile String text = "";

        String getText() {
            return this.text;
        }

        void setText(String text) {
            // Skipping equal text avoids a redraw every two seconds when the status hasn't
            // changed.
            if (!this.text.equals(text)) {
                this.text = text;
                invalidate();
            }
        }

        @Override
        protected ComponentRenderer<Bar> createDefaultRenderer() {
            return new ComponentRenderer<>() {
                @Override
                public TerminalSize getPreferredSize(Bar bar) {
                    // The extra column accounts for the leading space added in drawComponent.
                    return new TerminalSize(TerminalTextUtils.getColumnWidth(bar.text) + 1, 1);
                }

                @Override
                public void drawComponent(TextGUIGraphics graphics, Bar bar) {
                    graphics.setBackgroundColor(BAR_BG).setForegroundColor(TextColor.ANSI.BLACK);
                    graphics.fill(' ');
                    // fitString cuts the text to the component's width, so a long topic is
                    // truncated rather than wrapped.
                    graphics.putString(0, 0, TerminalTextUtils.fitString(" " + bar.text,
                        graphics.getSize().getColumns()));
                }
            };
        }
    }

    /**
     * A read-only column of channel nicks, one per row, with no scrolling. Nicks past the last
     * visible row are not drawn.
     */
    static final class NickList extends AbstractComponent<NickList> {
        private volatile List<String[]> nicks = List.of();

        String getText() {
            StringBuilder text = new StringBuilder();
            for (String[] nick : this.nicks) {
                text.append(nick[0]).append(nick[1]).append("\n");
            }
            return text.toString();
        }

        void setNicks(List<String[]> nicks) {
            // The list is copied and stored in a volatile field, so later changes to the caller's
            // list don't reach the renderer, and the GUI thread sees the new list whole.
            this.nicks = List.copyOf(nicks);
            invalidate();
        }

        @Override
        protected ComponentRenderer<NickList> createDefaultRenderer() {
            return new ComponentRenderer<>() {
                @Override
                public TerminalSize getPreferredSize(NickList list) {
                    // The width is at least 10 and at most 22 columns. The extra 2 covers the
                    // separator line and the gap after it. For example, "@" plus "alice" is 6
                    // wide, which becomes 8 and is then raised to 10.
                    int width = 10;
                    for (String[] nick : list.nicks) {
                        width = Math.max(width, TerminalTextUtils.getColumnWidth(nick[0] + nick[1]) + 2);
                    }
                    return new TerminalSize(Math.min(width, 22), 1);
                }

                @Override
                public void drawComponent(TextGUIGraphics graphics, NickList list) {
                    graphics.setBackgroundColor(TextColor.ANSI.BLACK).fill(' ');
                    int rows = graphics.getSize().getRows();
                    int width = graphics.getSize().getColumns() - 2;
                    graphics.setForegroundColor(BAR_BG);
                    // Column 0 holds the vertical separator, drawn down the full height. Column 1
                    // is left blank.
                    for (int row = 0; row < rows; row++) graphics.setCharacter(0, row, '│');
                    List<String[]> nicks = list.nicks;
                    for (int row = 0; row < rows && row < nicks.size(); row++) {
                        String prefix = nicks.get(row)[0];
                        graphics.setForegroundColor(TextColor.ANSI.WHITE_BRIGHT).enableModifiers(SGR.BOLD);
                        // The prefix takes column 2, or a space if it is empty. The nickname
                        // starts at column 3 and is cut to columns minus 3 so it stays inside the
                        // component.
                        graphics.putString(2, row, prefix.isEmpty() ? " " : prefix.substring(0, 1));
                        graphics.disableModifiers(SGR.BOLD).setForegroundColor(TextColor.ANSI.WHITE);
                        graphics.putString(3, row, TerminalTextUtils.fitString(nicks.get(row)[1], Math.max(0, width - 1)));
                    }
                }
            };
        }
    }

    /**
     * The focusable chat pane. It word-wraps entries under a time-and-sender header and scrolls by
     * wrapped row. Every access to the scroll state goes through the pane's lock, because the
     * refresh thread and the GUI thread both touch it.
     */
    static final class ChatPane extends AbstractInteractableComponent<ChatPane> {
        record Entry(String time, String sender, String body) {}
        /**
         * One wrapped display row. first marks the row that carries the entry's header, and indent
         * is the column where the body text starts.
         */
        private record Row(Entry entry, String text, boolean first, int indent) {}

        private List<Entry> entries = List.of();
        // number of wrapped rows scrolled up from the bottom
        private int scrollOffset;
        /**
         * The size from the last draw, used for scroll arithmetic so wrap counts match what is on
         * screen. The defaults of 80 by 20 apply only before the first draw.
         */
        private int lastWidth = 80;
        private int lastHeight = 20;
        volatile String selfNick;

        synchronized String getText() {
            StringBuilder text = new StringBuilder();
            for (Entry entry : this.entries) {
                text.append(entry.time()).append(" <").append(entry.sender()).append("> ")
                    .append(entry.body()).append("\n");
            }
            return text.toString();
        }

        synchronized int getScrollOffset() {
            return this.scrollOffset;
        }

        synchronized void setEntries(List<Entry> entries) {
            // An unchanged snapshot returns early, so polling doesn't cause redraws or scroll
            // changes.
            if (entries.equals(this.entries)) return;
            int before = wrap(this.entries, this.lastWidth).size();
            this.entries = List.copyOf(entries);
            // At offset 0 the view stays pinned to the bottom and follows new messages. When
            // scrolled up, the offset grows by the number of added rows so the same rows stay in
            // view. For example, going from 50 to 53 rows with offset 5 gives offset 8.
            if (this.scrollOffset > 0) {
                this.scrollOffset = Math.max(0, this.scrollOffset + wrap(this.entries, this.lastWidth).size() - before);
            }
            clampScroll();
            invalidate();
        }

        /**
         * Positive values scroll toward older rows and negative values toward newer ones. Clamping
         * keeps the result between 0 and the row count minus the height.
         */
        synchronized void scrollBy(int rows) {
            this.scrollOffset += rows;
            clampScroll();
            invalidate();
        }

        synchronized void scrollToTop() {
            // The offset is set directly instead of added to, which would overflow. Clamping then
            // brings it down to the top position.
            this.scrollOffset = Integer.MAX_VALUE;
            clampScroll();
            invalidate();
        }

        synchronized int firstVisibleRow() {
            // The index of the top visible wrapped row, using the same formula as drawComponent.
            return Math.max(0, wrap(this.entries, this.lastWidth).size() - this.lastHeight - this.scrollOffset);
        }

        private void clampScroll() {
            // The largest allowed offset is the wrapped row count minus the height. For example,
            // 30 rows in a height of 20 allows offsets 0 to 10. When there are fewer rows than the
            // height, the offset is forced to 0.
            this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, wrap(this.entries, this.lastWidth).size() - this.lastHeight));
        }

        private static List<Row> wrap(List<Entry> entries, int width) {
            List<Row> rows = new ArrayList<>();
            for (Entry entry : entries) {
                String prefix = entry.time() + " <" + entry.sender() + "> ";
                // The indent is the header's width, capped at half the width so a narrow pane
                // still leaves room for the body. For example, "12:34 <bob> " gives an indent of
                // 12.
                int indent = Math.min(TerminalTextUtils.getColumnWidth(prefix), Math.max(1, width / 2));
                boolean first = true;
                // The -1 limit keeps trailing empty paragraphs, so blank lines at the end of a
                // body still take rows.
                for (String paragraph : entry.body().split("\n", -1)) {
                    for (String line : TerminalTextUtils.getWordWrappedText(Math.max(1, width - indent), paragraph)) {
                        rows.add(new Row(entry, line, first, indent));
                        first = false;
                    }
                }
                // If wrapping produced no rows for the entry, one blank row is added so its header
                // is still shown.
                if (first) rows.add(new Row(entry, "", true, indent));
            }
            return rows;
        }

        @Override
        protected Interactable.Result handleKeyStroke(KeyStroke keyStroke) {
            if (keyStroke instanceof MouseAction mouse) {
                if (mouse.getActionType() == MouseActionType.SCROLL_UP) {
                    // The mouse wheel scrolls three rows per notch, and wheel up moves toward
                    // older messages.
                    scrollBy(3);
                    return Interactable.Result.HANDLED;
                }
                if (mouse.getActionType() == MouseActionType.SCROLL_DOWN) {
                    scrollBy(-3);
                    return Interactable.Result.HANDLED;
                }
                return super.handleKeyStroke(keyStroke);
            }
            // A page is one row less than the height, so one row stays on screen for context.
            int page = Math.max(1, this.lastHeight - 1);
            switch (keyStroke.getKeyType()) {
                case ArrowUp -> { scrollBy(1); return Interactable.Result.HANDLED; }
                case ArrowDown -> { scrollBy(-1); return Interactable.Result.HANDLED; }
                case PageUp -> { scrollBy(page); return Interactable.Result.HANDLED; }
                case PageDown -> { scrollBy(-page); return Interactable.Result.HANDLED; }
                case Home -> { scrollToTop(); return Interactable.Result.HANDLED; }
                // Half of Integer.MAX_VALUE keeps the sum with the current offset within int
                // range. Clamping then turns it into 0, which is the bottom.
                case End -> { scrollBy(-(Integer.MAX_VALUE / 2)); return Interactable.Result.HANDLED; }
                default -> { return super.handleKeyStroke(keyStroke); }
            }
        }

        @Override
        protected InteractableRenderer<ChatPane> createDefaultRenderer() {
            return new InteractableRenderer<>() {
                @Override
                public TerminalPosition getCursorLocation(ChatPane pane) {
                    // Returning null means the pane shows no text cursor.
                    return null;
                }

                @Override
                public TerminalSize getPreferredSize(ChatPane pane) {
                    return new TerminalSize(40, 10);
                }

                @Override
                public void drawComponent(TextGUIGraphics graphics, ChatPane pane) {
                    // Locks the pane so the refresh thread can't swap the entries or the offset in
                    // the middle of a draw.
                    synchronized(pane) {
                        pane.lastWidth = Math.max(1, graphics.getSize().getColumns());
                        pane.lastHeight = Math.max(1, graphics.getSize().getRows());
                        // Clamping again after a resize keeps the offset valid for the new height.
                        pane.clampScroll();
                        graphics.setBackgroundColor(TextColor.ANSI.BLACK).setForegroundColor(TextColor.ANSI.WHITE).fill(' ');
                        List<Row> rows = wrap(pane.entries, pane.lastWidth);
                        int start = Math.max(0, rows.size() - pane.lastHeight - pane.scrollOffset);
                        for (int y = 0; y < pane.lastHeight && start + y < rows.size(); y++) {
                            Row row = rows.get(start + y);
                            if (row.first()) {
                                Entry e = row.entry();
                                boolean self = e.sender().equalsIgnoreCase(pane.selfNick == null ? "" : pane.selfNick);
                                int x = 0;
                                graphics.setForegroundColor(TextColor.ANSI.WHITE);
                                graphics.putString(x, y, e.time());
                                x += e.time().length() + 1;
                                graphics.setForegroundColor(TextColor.ANSI.BLACK_BRIGHT).putString(x, y, "<");
                                x++;
                                graphics.setForegroundColor(self ? TextColor.ANSI.WHITE_BRIGHT : nickColor(e.sender()));
                                if (self) graphics.enableModifiers(SGR.BOLD);
                                // The nick is cut to leave room for "> " before the indent. For
                                // example, with the time "12:34", '<' sits at column 6 and the
                                // nick starts at 7. An indent of 12 leaves 3 columns for "bob",
                                // '>' goes at 10 and the body at 12.
                                String nick = TerminalTextUtils.fitString(e.sender(), Math.max(0, row.indent() - x - 2));
                                graphics.putString(x, y, nick);
                                x += TerminalTextUtils.getColumnWidth(nick);
                                // Bold is turned off again so the closing bracket and the rows
                                // after it aren't drawn bold.
                                graphics.disableModifiers(SGR.BOLD).setForegroundColor(TextColor.ANSI.BLACK_BRIGHT).putString(x, y, ">");
                            }
                            graphics.setForegroundColor(TextColor.ANSI.WHITE).putString(row.indent(), y, row.text());
                        }
                    }
                }
            };
        }
    }
}
