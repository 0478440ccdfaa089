/*
 * Runs the bot program: main takes the configuration path and the headless flag, start loads
 * settings through ConfigDirectory, builds one IRCGPTBot for each entry under "bots", connects the
 * enabled ones and can open the ApiServer, then main either blocks forever when headless or runs
 * the Lanterna terminal window. The static fields hold state shared with the rest of the program.
 * settings is the live JSONObject that launchBot, removeBot and the settings editors change and
 * then persist. bots holds the bots by id, and listeners receive bot events through
 * notifyListeners. The window registers as a listener and rebuilds its bot list on each event and
 * on a two-second timer, always posting the rebuild to the GUI thread with invokeLater.
 */
package org.brivetia;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.ActionListBox;
import com.googlecode.lanterna.gui2.AsynchronousTextGUIThread;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.SeparateTextGUIThread;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowListenerAdapter;
import com.googlecode.lanterna.gui2.dialogs.ActionListDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.gui2.dialogs.TextInputDialogBuilder;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.graalvm.nativeimage.ImageInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kitteh.irc.client.library.event.channel.ChannelMessageEvent;
import org.kitteh.irc.client.library.event.user.PrivateMessageEvent;

/**
 * The program's start: loads the configuration, starts the bots and the API server, and shows the
 * main terminal window that lists the bots.
 */
public final class IRCGPTBotMain implements IRCGPTBotListener {
    /**
     * These keys belong to the whole program rather than to one bot; migrateConfigIfNeeded keeps
     * them at the top level and moves every other key into the single bot's object.
     */
    private static final Set<String> MASTER_FIELDS = Set.of("openAiKey", "apiServer", "apiPort", "apiPassword",
            "logPath", "modelsApiUrl", "responsesApiUrl", "completionsApiUrl");
    /**
     * Second-precision time stamp written before each exceptions.log entry.
     */
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Replaced on every call to start, so the most recent start wins.
     */
    static IRCGPTBotMain instance;
    /**
     * Master configuration, including the "bots" object; it is null until start runs, which log
     * checks for.
     */
    static JSONObject settings;
    static UsageTracker usageTracker;
    static ChatGPT chatGPT;
    static ConfigDirectory configDirectory;
    /**
     * The skip-list map keeps ids in String order, so the terminal list and shutdown walk the bots
     * in a stable order, and it allows reads from the refresh timer while launchBot or removeBot
     * change it.
     */
    static final Map<String, IRCGPTBot> bots = new ConcurrentSkipListMap<>();
    /**
     * Copy-on-write, so notifyListeners can iterate while showWindow adds or removes the window.
     */
    static final List<IRCGPTBotListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set only by showWindow; the dialogs in editOpenAiKey and botMenu draw on it, so they work
     * only once the window is up.
     */
    MultiWindowTextGUI gui;
    /**
     * Null whenever no server runs; read and written under this object's lock.
     */
    private ApiServer apiServer;
    private BasicWindow window;
    private ActionListBox botList;
    private Label activity;

    public static void main(String[] args) throws Exception {
        // The parent console is attached only inside a GraalVM native image; on a plain JVM this
        // step is skipped.
        if (ImageInfo.inImageRuntimeCode()) WindowsConsole.attachParentConsole();
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        // remove both reports and drops the flag, so the first remaining argument is the path
        // wherever --headless stood; for example [--headless, bots.json] gives headless true and
        // path bots.json.
        boolean headless = arguments.remove("--headless");
        // Without arguments the path is irc-gpt-bot.json, relative to the working directory.
        IRCGPTBotMain main = start(Path.of(arguments.isEmpty() ? "irc-gpt-bot.json" : arguments.get(0)), headless);
        if (headless) {
            // Nothing ever counts this latch down, so the main thread parks forever, the bots and
            // API server keep running, and the window code below is never reached.
            new CountDownLatch(1).await();
        }
        main.showWindow(new DefaultTerminalFactory().createScreen());
        System.exit(0);
    }

    /** Loads the configuration at location, then starts the bots and, when enabled, the API server. */
    static IRCGPTBotMain start(Path location, boolean headless) throws IOException {
        configDirectory = ConfigDirectory.open(location);
        // load receives the path only when it names a regular file; a directory or a missing path
        // loads with null.
        settings = configDirectory.load(Files.isRegularFile(location) ? location : null);
        // A missing logPath is filled with irc-gpt-bot-logs beside the configuration directory and
        // saved, so later runs reuse the same folder.
        if (!settings.has("logPath")) {
            settings.put("logPath", configDirectory.directory.resolveSibling("irc-gpt-bot-logs").toString());
            configDirectory.saveMaster(settings);
        }
        if (headless) settings.put("headless", true);
        usageTracker = new UsageTracker(configDirectory.directory, Path.of(settings.getString("logPath")));
        chatGPT = new ChatGPT();
        instance = new IRCGPTBotMain();
        // Clearing both lets start run again in the same JVM, as each test does, without bots from
        // an earlier run staying in the map.
        listeners.clear();
        bots.clear();
        // getJSONObject throws JSONException when there is no "bots" object, so start fails unless
        // the loaded settings contain one.
        JSONObject configured = settings.getJSONObject("bots");
        for (String id : configured.keySet()) {
            IRCGPTBot bot = new IRCGPTBot(id, configured.getJSONObject(id));
            bots.put(id, bot);
            // Connection failures are handled per bot inside startBot, so one bad bot does not
            // stop the others from starting.
            startBot(bot);
        }
        // A failure to open the API server is written to exceptions.log and startup continues
        // without it.
        if (settings.optBoolean("apiServer")) {
            try {
                instance.startApiServer();
            } catch (IOException | RuntimeException e) {
                log(e);
            }
        }
        return instance;
    }

    /**
     * Only enabled bots connect; a RuntimeException from connect goes to that bot's own log and
     * the bot stays in the map.
     */
    private static void startBot(IRCGPTBot bot) {
        try {
            if (bot.isEnabled()) bot.connect();
        } catch (RuntimeException e) {
            bot.log("Unable to connect - ", e);
        }
    }

    /**
     * Turns a single-bot file into the multi-bot layout; a file that already has "bots", or has no
     * "nickname", comes back unchanged. For example {openAiKey:k, nickname:gptbot, server:s}
     * becomes {openAiKey:k, bots:{gptbot:{nickname:gptbot, server:s}}}, where the nickname both
     * names the bot and stays inside it.
     */
    static JSONObject migrateConfigIfNeeded(JSONObject config) {
        if (config.has("bots") || !config.has("nickname")) return config;
        JSONObject migrated = new JSONObject();
        JSONObject bot = new JSONObject();
        for (String field : config.keySet()) {
            (MASTER_FIELDS.contains(field) ? migrated : bot).put(field, config.get(field));
        }
        return migrated.put("bots", new JSONObject().put(config.getString("nickname"), bot));
    }

    /**
     * Compares through toList, so a match must equal the String exactly; ["#a"] contains "#a" but
     * not "#A".
     */
    static boolean inJSONArray(JSONArray array, String value) {
        return array.toList().contains(value);
    }

    static void saveSettings() throws IOException {
        configDirectory.save(settings);
    }

    /**
     * Runs on the caller's thread; a listener that throws is logged and skipped, so the remaining
     * listeners still get the event.
     */
    static void notifyListeners(Consumer<IRCGPTBotListener> call) {
        for (IRCGPTBotListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                log(e);
            }
        }
    }

    static void log(Throwable e) {
        // When settings are not loaded yet or lack logPath, the entry goes to irc-gpt-bot-logs in
        // the working directory.
        logException(Path.of(settings == null ? "irc-gpt-bot-logs" : settings.optString("logPath", "irc-gpt-bot-logs")), "", e);
    }

    /** Appends a time-stamped stack trace to exceptions.log in folder. */
    static synchronized void logException(Path folder, String message, Throwable e) {
        // The stack trace is captured into one string so the whole entry goes out in a single
        // append, and the synchronized method keeps entries from different threads from
        // interleaving.
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try {
            // Creating the folder here lets the first error ever logged succeed on a fresh
            // install.
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("exceptions.log"), "[" + LocalDateTime.now().format(LOG_TIME) + "] "
                    + message + trace, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Logging is best effort; the terminal window leaves no place to report it.
        }
    }

    /**
     * Refuses an id that matches an existing one ignoring case, for example Imported when imported
     * exists. It saves the configuration before creating and connecting the bot, so a failed save
     * leaves neither an entry nor a running bot.
     */
    synchronized void launchBot(String id, JSONObject configured) {
        JSONObject configuredBots = settings.getJSONObject("bots");
        for (String existing : configuredBots.keySet()) {
            if (existing.equalsIgnoreCase(id)) throw new IllegalArgumentException("A bot named " + existing + " already exists.");
        }
        configuredBots.put(id, configured);
        try {
            saveSettings();
        } catch (IOException e) {
            // Takes the unsaved entry back out, so memory matches what was last written.
            configuredBots.remove(id);
            throw new UncheckedIOException(e);
        }
        IRCGPTBot bot = new IRCGPTBot(id, configured);
        bots.put(id, bot);
        startBot(bot);
        notifyListeners(l -> l.onBotAdded(bot));
    }

    /**
     * Disconnects first, then drops the bot from the map and from settings and saves; a save
     * failure reaches the caller as an IOException, which botMenu logs and shows.
     */
    synchronized void removeBot(IRCGPTBot bot) throws IOException {
        bot.disconnect();
        bots.remove(bot.getBotId());
        settings.getJSONObject("bots").remove(bot.getBotId());
        saveSettings();
        notifyListeners(l -> l.onBotRemoved(bot));
    }

    void editOpenAiKey() {
        String key = new TextInputDialogBuilder().setTitle("Replace OpenAI Key")
                .setDescription("New OpenAI API key (blank keeps the current key)")
                .setTextBoxSize(new TerminalSize(60, 1)).setPasswordInput(true).build().showDialog(gui);
        // Cancel gives null and blank input keeps the current key; otherwise the trimmed key is
        // stored and only the master settings are saved.
        if (key == null || key.isBlank()) return;
        settings.put("openAiKey", key.trim());
        try {
            configDirectory.saveMaster(settings);
        } catch (IOException e) {
            log(e);
            MessageDialog.showMessageDialog(gui, "Replace OpenAI Key", e.getMessage(), MessageDialogButton.OK);
        }
    }

    /**
     * Every field is validated before any is changed, so one bad URL leaves settings untouched; an
     * empty value removes the field instead of storing it.
     */
    void updateApiUrls(JSONObject values) throws IOException {
        for (String field : BotEditorOptions.API_URL_FIELDS) {
            BotEditorOptions.validateUrl(field, values.optString(field, "").trim());
        }
        for (String field : BotEditorOptions.API_URL_FIELDS) {
            String value = values.optString(field, "").trim();
            if (value.isEmpty()) settings.remove(field);
            else settings.put(field, value);
        }
        configDirectory.saveMaster(settings);
    }

    synchronized void updateApiSettings(boolean enabled, int port, String password) throws IOException {
        // The port is checked before anything is saved.
        if (port < 1 || port > 65535) throw new IllegalArgumentException("API port must be between 1 and 65535.");
        // A blank password keeps the saved one, so the server can be moved or re-enabled without
        // retyping it; enabling is refused only when no password was ever saved.
        String saved = password.isBlank() ? settings.optString("apiPassword", "") : password;
        if (enabled && saved.isEmpty()) throw new IllegalArgumentException("Set an API password to enable the API server.");
        settings.put("apiServer", enabled).put("apiPort", port).put("apiPassword", saved);
        configDirectory.saveMaster(settings);
        // After a successful save the old server is stopped, and a new one is started on the new
        // port only when enabled.
        stopApiServer();
        if (enabled) startApiServer();
    }

    private synchronized void startApiServer() throws IOException {
        // Checked again here because start calls this directly with whatever the loaded file
        // holds; the port defaults to 6553.
        String password = settings.optString("apiPassword", "");
        if (password.isEmpty()) throw new IllegalArgumentException("Set an API password to enable the API server.");
        apiServer = new ApiServer(this, settings.optInt("apiPort", 6553), password);
    }

    private synchronized void stopApiServer() {
        if (apiServer != null) apiServer.stop();
        // Cleared even when no server was running, so isApiServerRunning reports false afterwards.
        apiServer = null;
    }

    synchronized boolean isApiServerRunning() {
        return apiServer != null;
    }

    URI webInterfaceAddress() {
        // Uses the same 6553 default as startApiServer and gives an address even when no server is
        // running.
        return URI.create("http://localhost:" + settings.optInt("apiPort", 6553) + "/");
    }

    /** Disconnects the bots and stops the API server. */
    void shutdown() {
        // Called when the window closes and by the tests after each case; the bots stay in the
        // map, and start clears it before reuse.
        bots.values().forEach(IRCGPTBot::disconnect);
        stopApiServer();
    }

    /** Shows the main window on screen until the user quits, then shuts down. */
    void showWindow(Screen screen) throws IOException {
        screen.startScreen();
        // SeparateTextGUIThread runs the event loop on its own thread, started below; refresh and
        // showActivity hand their UI changes to that thread through invokeLater.
        gui = new MultiWindowTextGUI(new SeparateTextGUIThread.Factory(), screen);
        window = new BasicWindow("IRC GPT Bot");
        window.setHints(List.of(Window.Hint.FULL_SCREEN));
        Panel panel = new Panel(new LinearLayout(Direction.VERTICAL));
        botList = new ActionListBox();
        activity = new Label("No messages yet.");
        panel.addComponent(new Label("Bots: id, nickname@server, state, channels, requests, tokens, cost"));
        panel.addComponent(botList, LinearLayout.createLayoutData(LinearLayout.Alignment.Fill, LinearLayout.GrowPolicy.CanGrow));
        panel.addComponent(activity);
        panel.addComponent(new Label("Enter: Bot menu  F2: Launch bot  F3: Open web interface  F10: Master config  Esc: Quit"));
        window.setComponent(panel);
        window.addWindowListener(new WindowListenerAdapter() {
            @Override
            public void onInput(Window basePane, KeyStroke key, AtomicBoolean handled) {
                // F2, F3 and F10 open their screens straight from this callback, while Escape asks
                // for confirmation on a new thread, as the bot menu does.
                switch (key.getKeyType()) {
                    case F2 -> TerminalBotEditor.launch(IRCGPTBotMain.this);
                    case F3 -> TerminalMasterConfig.openWebInterface(IRCGPTBotMain.this);
                    case F10 -> TerminalMasterConfig.show(IRCGPTBotMain.this);
                    case Escape -> background(() -> {
                        if (MessageDialog.showMessageDialog(gui, "Quit", "Disconnect all bots and quit?",
                                MessageDialogButton.Yes, MessageDialogButton.No) == MessageDialogButton.Yes) window.close();
                    });
                    default -> {
                        // Unmatched keys leave handled false, so the list box still receives
                        // arrows and Enter.
                        return;
                    }
                }
                handled.set(true);
            }
        });
        ((AsynchronousTextGUIThread) gui.getGUIThread()).start();
        // The window registers only once the GUI thread runs, so earlier events are not shown
        // until the timer's first refresh.
        listeners.add(this);
        // Joins, parts and kicks change a bot's channels without a callback, so the list is also
        // refreshed every two seconds.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("Terminal main window refresh"));
        // The zero initial delay fills the list at once, and later runs come two seconds after the
        // previous one ends.
        timer.scheduleWithFixedDelay(this::refresh, 0, 2, TimeUnit.SECONDS);
        // Blocks until the window closes, for example after Yes on the Escape dialog.
        gui.addWindowAndWait(window);
        // The timer and the listener are removed before shutdown, so no refresh is posted to a GUI
        // that is being stopped.
        timer.shutdownNow();
        listeners.remove(this);
        shutdown();
        ((AsynchronousTextGUIThread) gui.getGUIThread()).stop();
        screen.stopScreen();
    }

    /** Threads that never keep the program alive. */
    static ThreadFactory daemonThreads(String name) {
        // Every thread made by this factory carries the same name.
        return r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void background(Runnable action) {
        // Each action gets a fresh non-daemon thread, so its dialog can wait for input without
        // holding up the calling thread.
        new Thread(action, "Terminal main window action").start();
    }

    /**
     * Builds one list line, for example "webbot  webbot@localhost  connected  #test  0 requests  0
     * tokens  $0.0000". A disabled bot shows "disabled" whatever its client, and the cost is
     * rounded half-up to four places, so 0.00005 becomes 0.0001.
     */
    static String row(IRCGPTBot bot) {
        JSONObject usage = usageTracker.forBot(bot.getBotId());
        String state = !bot.isEnabled() ? "disabled" : bot.getClient() != null ? "connected" : "connecting";
        return bot.getBotId() + "  " + bot.getNickname() + "@" + bot.getBotOptions().optString("server") + "  " + state
                + "  " + String.join(",", bot.joinedChannels()) + "  " + usage.getLong("requests") + " requests  "
                + usage.getLong("tokensSpent") + " tokens  $"
                + OpenAIUsage.number(usage, "costEstimate").setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    private void refresh() {
        // Called from the timer, from listener callbacks and from showActivity on other threads,
        // so the rebuild is posted to the GUI thread.
        gui.getGUIThread().invokeLater(() -> {
            int selected = botList.getSelectedIndex();
            botList.clearItems();
            for (IRCGPTBot bot : bots.values()) {
                botList.addItem(row(bot), () -> background(() -> botMenu(bot)));
            }
            // The selection is restored by position, so removing a bot above it moves the
            // highlight to the next bot; an index past the new end is dropped.
            if (selected >= 0 && selected < botList.getItemCount()) botList.setSelectedIndex(selected);
            // An empty list takes no focus, so the first bot listed brings it back.
            if (window.getFocusedInteractable() == null && !bots.isEmpty()) window.setFocusedInteractable(botList);
        });
    }

    /**
     * The menu lists the channels joined when it opens, so later joins only appear after reopening
     * it.
     */
    private void botMenu(IRCGPTBot bot) {
        ActionListDialogBuilder menu = new ActionListDialogBuilder().setTitle(bot.getBotId())
                .setDescription("Choose an action").setCanCancel(true)
                .addAction("Edit settings", () -> TerminalBotEditor.edit(bot));
        for (String channel : bot.joinedChannels()) {
            // Channel views and removal run on their own threads, while Edit settings runs on the
            // thread that shows this dialog.
            menu.addAction("Channel " + channel, () -> background(() -> TerminalChannelView.show(bot, channel)));
        }
        menu.addAction("Remove bot", () -> background(() -> {
            if (MessageDialog.showMessageDialog(gui, "Remove Bot", "Disconnect and remove " + bot.getBotId() + "?",
                    MessageDialogButton.Yes, MessageDialogButton.No) != MessageDialogButton.Yes) return;
            // A failed removal is logged and its message shown, and the menu thread then ends.
            try {
                removeBot(bot);
            } catch (IOException | RuntimeException e) {
                log(e);
                MessageDialog.showMessageDialog(gui, "Remove Bot", e.getMessage(), MessageDialogButton.OK);
            }
        }));
        menu.build().showDialog(gui);
    }

    private void showActivity(IRCGPTBot bot, String where, String sender, String body) {
        // The line reads like "[webbot] #test <alice> hi"; after TerminalChannelView.clean,
        // newlines become spaces so the label stays on one line.
        gui.getGUIThread().invokeLater(() -> activity.setText(TerminalChannelView.clean(
                "[" + bot.getBotId() + "] " + where + " <" + sender + "> " + body).replace('\n', ' ')));
        refresh();
    }

    /**
     * Lifecycle, stats and preamble events all just rebuild the list.
     */
    @Override
    public void onBotRemoved(IRCGPTBot bot) {
        refresh();
    }

    @Override
    public void onBotAdded(IRCGPTBot bot) {
        refresh();
    }

    @Override
    public void onBotStats(IRCGPTBot bot) {
        refresh();
    }

    @Override
    public void onPreambleChange(IRCGPTBot bot) {
        refresh();
    }

    @Override
    public void onPrivateMessage(IRCGPTBot bot, PrivateMessageEvent event) {
        // Private messages show "private" where a channel name would go.
        showActivity(bot, "private", event.getActor().getNick(), event.getMessage());
    }

    @Override
    public void onChannelMessage(IRCGPTBot bot, ChannelMessageEvent event) {
        showActivity(bot, event.getChannel().getName(), event.getActor().getNick(), event.getMessage());
    }
}
