/*
 * Runs one IRC bot. connect builds a Kitteh client from the options and registers an Events
 * listener bound to that client. The handlers write log files, append to the per-target in-memory
 * chat logs and decide whether to answer. Answers run on the bot's single reply thread. ask sends
 * the recent chat log through IRCGPTBotMain.chatGPT and runs requested GPTTools calls until the
 * model stops calling tools or the round limit is hit; reply then sends and records the text.
 * Option reads fall back to the bot defaults.
 */
package org.brivetia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.engio.mbassy.listener.Handler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kitteh.irc.client.library.Client;
import org.kitteh.irc.client.library.Client.Builder.Server.SecurityType;
import org.kitteh.irc.client.library.element.Channel;
import org.kitteh.irc.client.library.element.mode.ChannelUserMode;
import org.kitteh.irc.client.library.event.channel.ChannelInviteEvent;
import org.kitteh.irc.client.library.event.channel.ChannelJoinEvent;
import org.kitteh.irc.client.library.event.channel.ChannelMessageEvent;
import org.kitteh.irc.client.library.event.client.ClientNegotiationCompleteEvent;
import org.kitteh.irc.client.library.event.connection.ClientConnectionEndedEvent;
import org.kitteh.irc.client.library.event.user.PrivateMessageEvent;

/**
 * One IRC bot: its connection, logs, chat logs and replies through the OpenAI client. Its options
 * are the live object inside the master settings, so a save writes what it changed.
 */
final class IRCGPTBot {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss yyyy-MM-dd");
    /**
     * Per-target cap on the in-memory chat log; addChat drops the oldest entry beyond it.
     */
    private static final int CHAT_LOG_SIZE = 256;

    private final String id;
    private final JSONObject options;
    private final JSONObject defaults;
    private final ChannelHistory history = new ChannelHistory();
    /**
     * Keyed by lowercased target, so "#Java" and "#java" share one log; private chats are keyed by
     * the other user's nick.
     */
    private final Map<String, List<ChatMessage>> chatLogs = new ConcurrentHashMap<>();
    /** The bot's last reply per channel, for replyCooldownSeconds. */
    private final Map<String, Long> lastReply = new ConcurrentHashMap<>();
    /** When the bot last answered a user in a channel ("channel nick"), for followUpSeconds. */
    private final Map<String, Long> answered = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending open question per lowercased channel; a newer question replaces
     * and cancels the older one.
     */
    private final Map<String, OpenQuestion> openQuestions = new ConcurrentHashMap<>();
    /**
     * A single thread, so this bot's replies and open-question answers never overlap and run in
     * the order they were submitted or fell due.
     */
    private final ScheduledExecutorService replies =
            Executors.newSingleThreadScheduledExecutor(IRCGPTBotMain.daemonThreads("Bot replies"));
    /**
     * Set by connect and cleared by disconnect; it is also non-null while a connection is still
     * being negotiated, which is why getClient checks connected too.
     */
    private volatile Client client;
    private final Object logLock = new Object();
    /**
     * True only between completed IRC negotiation and the end of that connection or a disconnect.
     */
    private volatile boolean connected;

    private record OpenQuestion(String asker, ScheduledFuture<?> answer) {
    }

    IRCGPTBot(String id, JSONObject options) {
        this.id = id;
        this.options = options;
        this.defaults = BotEditorOptions.defaults(id, false);
    }

    /**
     * A field that is present but JSON null also falls back, so {"port": null} reads the default
     * port.
     */
    private Object option(String field) {
        return options.has(field) && !options.isNull(field) ? options.get(field) : defaults.opt(field);
    }

    private String text(String field) {
        Object value = option(field);
        return value == null ? "" : value.toString().trim();
    }

    private long number(String field) {
        // Fails with ClassCastException when the value is not a number, or NullPointerException
        // when neither the options nor the defaults have it.
        return ((Number) option(field)).longValue();
    }

    private boolean flag(String field) {
        // Only a JSON boolean true counts; the string "true" reads as false.
        return Boolean.TRUE.equals(option(field));
    }

    private boolean listed(String field, String name) {
        Object list = option(field);
        return list instanceof JSONArray && ((JSONArray) list).toList().stream()
                .anyMatch(entry -> name.equalsIgnoreCase(entry.toString()));
    }

    String getBotId() {
        return id;
    }

    String getNickname() {
        return text("nickname");
    }

    String getModel() {
        // Read from the options alone, without the defaults fallback, so an unset model gives "".
        return options.optString("model", "");
    }

    String getPreamble() {
        return options.optString("systemPreamble", "");
    }

    JSONObject getBotOptions() {
        return options;
    }

    /** The client, or null while not connected. */
    Client getClient() {
        return connected ? client : null;
    }

    boolean isEnabled() {
        return flag("enabled");
    }

    File getLogFolder() {
        File folder = new File(IRCGPTBotMain.settings.getString("logPath"), id);
        folder.mkdirs();
        return folder;
    }

    File getNotesFolder() {
        File folder = new File(getLogFolder(), "notes");
        folder.mkdirs();
        return folder;
    }

    File getNoteFile(String name, boolean allowNew) {
        // Rejects names that could leave the notes folder: "../x" and "a/b" contain a separator,
        // and "." or ".." name a folder itself.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("invalid note name '" + name + "'");
        }
        File file = new File(getNotesFolder(), name);
        // With allowNew false the note must already exist as a regular file, so directories are
        // refused too.
        if (!allowNew && !file.isFile()) {
            throw new IllegalArgumentException("note '" + name + "' does not exist");
        }
        return file;
    }

    void log(Throwable e) {
        IRCGPTBotMain.logException(getLogFolder().toPath(), "", e);
    }

    void log(String message, Exception e) {
        IRCGPTBotMain.logException(getLogFolder().toPath(), message, e);
    }

    /**
     * Appends "[HH:mm:ss yyyy-MM-dd] line", the format ChannelHistory reads back. It locks its own
     * object: GPTTools holds the bot's lock while it waits for Kitteh's event thread, which logs.
     */
    void logAppend(String file, String line) {
        synchronized (logLock) {
            try {
                Files.writeString(new File(getLogFolder(), file).toPath(),
                        "[" + LocalDateTime.now().format(LOG_TIME) + "] " + line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log(e);
            }
        }
    }

    void recordChannelMessage(String to, String sender, String body) {
        // Only channel targets go into ChannelHistory; private conversations are kept only in the
        // chat log and the log file.
        if (GPTTools.isChannelName(to)) history.record(this, to, sender, body);
    }

    List<ChatMessage> getChatLog(String target) {
        // The list is synchronized for single calls, but any code iterating it must hold its lock,
        // as addChat and ask do.
        return chatLogs.computeIfAbsent(target.toLowerCase(Locale.ROOT),
                key -> Collections.synchronizedList(new ArrayList<>()));
    }

    private ChatMessage addChat(String target, String sender, String body) {
        ChatMessage message = new ChatMessage(sender, target, body, new Date());
        List<ChatMessage> log = getChatLog(target);
        synchronized (log) {
            log.add(message);
            // The add and the trim happen under one lock, so the size never stays above 256: the
            // 257th message removes index 0.
            if (log.size() > CHAT_LOG_SIZE) log.remove(0);
        }
        return message;
    }

    JSONObject getEditorOptions() {
        return BotEditorOptions.view(options, id);
    }

    /**
     * Maps editor input onto option names. "preamble" is stored as systemPreamble untrimmed, and
     * the model is trimmed and must be non-blank. Each list field, when present, must be a list of
     * strings, with gptTools entries limited to GPTTools.ALL_TOOLS.
     * BotEditorOptions.validateAdditional then adds its own fields; nothing is written to the
     * options here.
     */
    static JSONObject validateEditorUpdate(JSONObject input) {
        if (!(input.opt("model") instanceof String) || input.getString("model").isBlank()) {
            throw new IllegalArgumentException("Enter a model.");
        }
        if (!(input.opt("preamble") instanceof String)) {
            throw new IllegalArgumentException("preamble must be text.");
        }
        JSONObject update = new JSONObject().put("model", input.getString("model").trim())
                .put("systemPreamble", input.getString("preamble"));
        for (String field : new String[] {"ignore", "aliases", "botOps", "gptTools"}) {
            if (!input.has(field)) continue;
            if (!(input.get(field) instanceof JSONArray)) {
                throw new IllegalArgumentException(field + " must be a list.");
            }
            for (Object entry : input.getJSONArray(field)) {
                if (!(entry instanceof String)) {
                    throw new IllegalArgumentException(field + " must be a list of text.");
                }
                if ("gptTools".equals(field) && !Arrays.asList(GPTTools.ALL_TOOLS).contains(entry)) {
                    throw new IllegalArgumentException("Unknown GPT tool: " + entry);
                }
            }
            // Parsing the list back from its text gives the update its own JSONArray.
            update.put(field, new JSONArray(input.getJSONArray(field).toString()));
        }
        BotEditorOptions.validateAdditional(input, update);
        return update;
    }

    /**
     * Applies a validated update, saves it, then announces a preamble change. A disabled bot
     * disconnects. A bot that was just enabled or asked to reconnect is disconnected and connected
     * again, because connect does nothing while a client exists and would otherwise keep the old
     * options.
     */
    void updateEditorOptions(JSONObject state) throws IOException {
        JSONObject update = validateEditorUpdate(state);
        String preamble = getPreamble();
        boolean wasEnabled = isEnabled();
        for (String field : update.keySet()) {
            // A null in the update removes the field, so the bot falls back to its default.
            if (update.isNull(field)) options.remove(field);
            else options.put(field, update.get(field));
        }
        IRCGPTBotMain.saveSettings();
        if (!preamble.equals(getPreamble())) IRCGPTBotMain.notifyListeners(l -> l.onPreambleChange(this));
        if (!isEnabled()) {
            disconnect();
        } else if (!wasEnabled || state.optBoolean("reconnect")) {
            disconnect();
            connect();
        }
    }

    synchronized void connect() {
        // Synchronized with disconnect; an existing client, connected or still connecting, makes
        // this call do nothing.
        if (client != null) return;
        String nickname = getNickname();
        Client.Builder.Server server = Client.builder().name(id).nick(nickname)
                .user(text("user").isEmpty() ? nickname : text("user"))
                .realName(text("realName").isEmpty() ? nickname : text("realName"))
                .listeners().exception(this::log).then()
                .server().host(text("server"))
                .port((int) number("port"), flag("secure") ? SecurityType.SECURE : SecurityType.INSECURE);
        if (!options.optString("password", "").isEmpty()) server.password(options.getString("password"));
        client = server.then().build();
        // The listener is bound to this client instance, so events still arriving from a replaced
        // client are ignored.
        client.getEventManager().registerEventListener(new Events(client));
        client.connect();
    }

    synchronized void disconnect() {
        if (client == null) return;
        client.shutdown();
        // Clearing the field makes current() fail in the Events of the shut-down client.
        client = null;
        connected = false;
        IRCGPTBotMain.notifyListeners(l -> l.onBotStats(this));
    }

    private JSONObject channels() {
        JSONObject channels = options.optJSONObject("channels");
        // An absent channels object is created and stored in the options, so later puts land in
        // the saved settings.
        if (channels == null) options.put("channels", channels = new JSONObject());
        return channels;
    }

    /** Stores whether the bot joins a channel at start, keeping its key. */
    private void storeJoin(String name, boolean join) {
        JSONObject channels = channels();
        JSONObject channel = channels.optJSONObject(name);
        channels.put(name, (channel == null ? new JSONObject() : channel).put("join", join));
        try {
            IRCGPTBotMain.saveSettings();
        } catch (IOException e) {
            // A failed save is logged rather than thrown, so event handlers and leaveChannel carry
            // on.
            log(e);
        }
    }

    /** Kitteh's events for one client; events of a client that was replaced are ignored. */
    public final class Events {
        private final Client owner;

        Events(Client owner) {
            this.owner = owner;
        }

        private boolean current() {
            return owner == client;
        }

        @Handler
        public void onConnected(ClientNegotiationCompleteEvent event) {
            if (!current()) return;
            // Set before joining, so getClient already works for anything these joins trigger.
            connected = true;
            String operator = text("operatorName");
            String password = options.optString("operatorPassword", "");
            if (!operator.isEmpty() && !password.isEmpty()) owner.sendRawLine("OPER " + operator + " " + password);
            JSONObject channels = channels();
            for (String name : channels.keySet()) {
                JSONObject channel = channels.getJSONObject(name);
                // Channels without a join flag are joined; join false keeps the entry and its key
                // without joining.
                if (!channel.optBoolean("join", true)) continue;
                logAppend(name + ".log", "(BOT) connected to " + text("server") + ":" + number("port"));
                if (channel.optString("key", "").isEmpty()) owner.addChannel(name);
                else owner.addKeyProtectedChannel(name, channel.getString("key"));
            }
            IRCGPTBotMain.notifyListeners(l -> l.onBotStats(IRCGPTBot.this));
        }

        @Handler
        public void onConnectionEnded(ClientConnectionEndedEvent event) {
            if (!current()) return;
            connected = false;
            event.getCause().ifPresent(IRCGPTBot.this::log);
            IRCGPTBotMain.notifyListeners(l -> l.onBotStats(IRCGPTBot.this));
        }

        @Handler
        public void onInvite(ChannelInviteEvent event) {
            // Only invites addressed to the bot's own nick are accepted, and the channel is stored
            // with join true so it is rejoined after reconnecting.
            if (!current() || !flag("acceptInvites") || !event.getTarget().equalsIgnoreCase(owner.getNick())) return;
            String name = event.getChannel().getName();
            owner.addChannel(name);
            storeJoin(name, true);
        }

        @Handler
        public void onJoin(ChannelJoinEvent event) {
            if (!current()) return;
            String channel = event.getChannel().getName();
            String nick = event.getUser().getNick();
            if (nick.equalsIgnoreCase(owner.getNick())) {
                logAppend(channel + ".log", "(BOT) joined " + channel);
                IRCGPTBotMain.notifyListeners(l -> l.onBotStats(IRCGPTBot.this));
            } else if (flag("gptEnabled") && flag("greet") && !listed("ignore", nick)) {
                // With greetPublic the greeting goes to the channel; otherwise it goes to a
                // private conversation with the newcomer, whose chat log gets a "(joined #chan)"
                // line as the trigger.
                String target = flag("greetPublic") ? channel : nick;
                ChatMessage greeting = addChat(target, nick, "(joined " + channel + ")");
                replies.execute(() -> reply(target, greeting));
            }
        }

        @Handler
        public void onChannelMessage(ChannelMessageEvent event) {
            if (!current()) return;
            String channel = event.getChannel().getName();
            String sender = event.getActor().getNick();
            String body = event.getMessage();
            // The history marker goes first: ChannelHistory reads plain lines only until the first
            // marker, so the plain line after it is not restored a second time.
            recordChannelMessage(channel, sender, body);
            logAppend(channel + ".log", sender + ": " + body);
            ChatMessage message = addChat(channel, sender, body);
            IRCGPTBotMain.notifyListeners(l -> l.onChannelMessage(IRCGPTBot.this, event));
            // Messages from the bot's own nick are logged and kept as context but never answered.
            if (!sender.equalsIgnoreCase(owner.getNick())) decideChannelReply(channel, message);
        }

        @Handler
        public void onPrivateMessage(PrivateMessageEvent event) {
            if (!current() || !event.isToClient()) return;
            String sender = event.getActor().getNick();
            logAppend(sender + ".log", sender + ": " + event.getMessage());
            // The conversation is keyed by the sender's nick, so the reply goes back to that user
            // privately.
            ChatMessage message = addChat(sender, sender, event.getMessage());
            IRCGPTBotMain.notifyListeners(l -> l.onPrivateMessage(IRCGPTBot.this, event));
            if (flag("gptEnabled") && flag("privateMessages") && !listed("ignore", sender)
                    && !sender.equalsIgnoreCase(owner.getNick())) {
                replies.execute(() -> reply(sender, message));
            }
        }
    }

    /** True when the text names the nickname or an alias as a whole word. */
    boolean namesBot(String body) {
        List<String> names = new ArrayList<>();
        names.add(getNickname());
        Object aliases = option("aliases");
        if (aliases instanceof JSONArray) ((JSONArray) aliases).forEach(alias -> names.add(alias.toString()));
        for (String name : names) {
            // Each name is quoted, so characters like "." match literally, and it must not touch
            // letters, digits or "_". Nickname "Bob" matches "hey bob," but not "bobby" or
            // "bob_x"; blank aliases are skipped.
            if (!name.isBlank() && Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(name.trim())
                    + "(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(body).find()) {
                return true;
            }
        }
        return false;
    }

    private boolean coolingDown(String channel) {
        Long last = lastReply.get(channel.toLowerCase(Locale.ROOT));
        // With replyCooldownSeconds 30, a reply 20 seconds ago makes this true and one 31 seconds
        // ago false.
        return last != null && System.currentTimeMillis() - last < number("replyCooldownSeconds") * 1000;
    }

    /** Applies the channel reply rules to a message from another user. */
    void decideChannelReply(String channel, ChatMessage message) {
        // The checks run in order and the first that applies wins. Being named replies at once,
        // even during the cooldown. A follow-up from a user answered within followUpSeconds
        // replies unless the channel is cooling down. Otherwise a message ending in "?" starts an
        // open-question timer.
        String key = channel.toLowerCase(Locale.ROOT);
        String sender = message.getSender();
        OpenQuestion pending = openQuestions.get(key);
        // Someone other than the asker spoke, so the open question counts as answered.
        if (pending != null && !pending.asker().equalsIgnoreCase(sender) && openQuestions.remove(key, pending)) {
            pending.answer().cancel(false);
        }
        if (!flag("gptEnabled") || listed("ignore", sender)) return;
        if (namesBot(message.getBody())) {
            replies.execute(() -> reply(channel, message));
            return;
        }
        // The key format matches the one reply stores: lowercased "channel nick".
        Long answeredAt = answered.get(key + " " + sender.toLowerCase(Locale.ROOT));
        if (answeredAt != null && System.currentTimeMillis() - answeredAt <= number("followUpSeconds") * 1000) {
            if (!coolingDown(channel)) replies.execute(() -> reply(channel, message));
            return;
        }
        long wait = number("openQuestionSeconds");
        // Zero turns open-question answers off.
        if (wait > 0 && message.getBody().trim().endsWith("?")) {
            // The one-element array lets the scheduled task compare against its own record, which
            // exists only once schedule has returned.
            OpenQuestion[] question = new OpenQuestion[1];
            question[0] = new OpenQuestion(sender, replies.schedule(() -> {
                // The task gives up if its question was answered, replaced or cancelled in the
                // meantime, or if the bot replied in the channel too recently.
                if (!openQuestions.remove(key, question[0]) || coolingDown(channel)) return;
                logAppend(channel + ".log", "(OQ) answering an open question from " + sender);
                reply(channel, message);
            }, wait, TimeUnit.SECONDS));
            OpenQuestion previous = openQuestions.put(key, question[0]);
            if (previous != null) previous.answer().cancel(false);
        }
    }

    /** Asks the model about the conversation and sends its answer there. */
    private void reply(String target, ChatMessage trigger) {
        try {
            String text = ask(target, trigger);
            Client current = getClient();
            // An empty answer or a lost connection sends and records nothing, so neither the
            // cooldown nor the follow-up timer starts.
            if (text.isEmpty() || current == null) return;
            // Kitteh cuts long lines but refuses line breaks, so each line goes out on its own.
            for (String line : text.split("\\R")) {
                if (!line.isBlank()) current.sendMultiLineMessage(target, line);
            }
            recordChannelMessage(target, getNickname(), text);
            logAppend(target + ".log", getNickname() + ": " + text);
            addChat(target, getNickname(), text);
            long now = System.currentTimeMillis();
            lastReply.put(target.toLowerCase(Locale.ROOT), now);
            // Both timers use the same timestamp. The follow-up key pairs the target with the
            // trigger's sender, which for a greeting is the user who joined.
            answered.put(target.toLowerCase(Locale.ROOT) + " " + trigger.getSender().toLowerCase(Locale.ROOT), now);
        } catch (IOException | RuntimeException e) {
            // Failures go to the bot's exception log and the conversation's log and are not
            // rethrown, so the reply thread keeps running.
            log("Reply in " + target + " failed - ", e);
            logAppend(target + ".log", "(BOT) reply failed: " + e.getMessage());
        }
    }

    String ask(String target, ChatMessage trigger) throws IOException {
        GPTTools tools = new GPTTools(this, target);
        JSONArray input = new JSONArray();
        List<ChatMessage> log = getChatLog(target);
        synchronized (log) {
            // The last contextDepth chat-log entries form the input: with contextDepth 20 and 50
            // entries, that is entries 30 to 49; with fewer entries than that, all of them.
            for (ChatMessage message : log.subList((int) Math.max(0, log.size() - number("contextDepth")), log.size())) {
                // The bot's own lines are assistant turns with the bare text; other lines are user
                // turns prefixed "nick: ", so the model sees who spoke.
                boolean own = message.getSender().equalsIgnoreCase(getNickname());
                input.put(new JSONObject().put("role", own ? "assistant" : "user")
                        .put("content", own ? message.getBody() : message.getSender() + ": " + message.getBody()));
            }
        }
        JSONObject request = new JSONObject().put("model", getModel()).put("input", input)
                .put("instructions", getPreamble() + "\n\n" + tools.getInstructions() + "\n\n"
                        + ContextNotes.forMessage(this, trigger));
        JSONArray definitions = tools.getToolDefinitions();
        if (!definitions.isEmpty()) request.put("tools", definitions);
        // Each round sends the whole accumulated input and records its usage. Rounds count from 0,
        // so maxToolRounds 2 allows up to three requests, and the tool calls of the last request
        // are not run.
        for (int round = 0; ; round++) {
            ChatGPT.Response response = IRCGPTBotMain.chatGPT.respond(options, request);
            IRCGPTBotMain.usageTracker.record(id, response.endpoint(), response.raw());
            IRCGPTBotMain.notifyListeners(l -> l.onBotStats(this));
            StringBuilder text = new StringBuilder();
            List<JSONObject> calls = new ArrayList<>();
            for (Object value : response.output()) {
                JSONObject item = (JSONObject) value;
                if ("function_call".equals(item.optString("type"))) calls.add(item);
                else if ("message".equals(item.optString("type"))) text.append(ChatGPT.text(item));
            }
            if (calls.isEmpty() || round >= number("maxToolRounds")) return text.toString().trim();
            // The model's output items, calls included, are appended ahead of their results, so
            // each function_call_output follows the call with the same call_id.
            response.output().forEach(input::put);
            for (JSONObject call : calls) {
                input.put(new JSONObject().put("type", "function_call_output").put("call_id", call.getString("call_id"))
                        .put("output", tools.execute(call.getString("name"), call.optString("arguments"))));
            }
        }
    }

    private Channel channel(String name) {
        Client current = getClient();
        return current == null ? null : current.getChannel(name).orElse(null);
    }

    boolean botIsOp(String channel) {
        Channel joined = channel(channel);
        return joined != null && joined.getUserModes(client.getNick())
                .map(modes -> modes.stream().anyMatch(mode -> mode.getChar() == 'o')).orElse(false);
    }

    boolean giveOp(String channel, String nick) {
        Channel joined = channel(channel);
        // Only nicks currently in the channel, compared case-insensitively, get a MODE line; true
        // means the line was sent, not that the server granted it.
        if (joined == null || joined.getNicknames().stream().noneMatch(nick::equalsIgnoreCase)) return false;
        client.sendRawLine("MODE " + joined.getName() + " +o " + nick);
        return true;
    }

    void leaveChannel(String name) {
        Client current = getClient();
        if (current != null) current.removeChannel(name);
        logAppend(name + ".log", "(BOT) left " + name);
        // The join flag is cleared even while disconnected, so the channel is not joined on the
        // next connect.
        storeJoin(name, false);
        IRCGPTBotMain.notifyListeners(l -> l.onBotStats(this));
    }

    /** The joined channels' names, for the bot lists. */
    List<String> joinedChannels() {
        Client current = getClient();
        return current == null ? List.of()
                : current.getChannels().stream().map(Channel::getName).sorted().toList();
    }

    JSONObject getChannelView(String name) {
        // Combines the channel history snapshot with the live topic and roster; when the bot is
        // not in the channel, the topic is "", the roster is empty and rosterComplete is false.
        JSONObject view = history.snapshot(this, name).put("name", name);
        Channel joined = channel(name);
        JSONArray roster = new JSONArray();
        if (joined != null) {
            for (String nick : joined.getNicknames()) {
                SortedSet<ChannelUserMode> modes = joined.getUserModes(nick).orElse(null);
                roster.put(new JSONObject().put("nickname", nick).put("prefix",
                        modes == null || modes.isEmpty() ? "" : String.valueOf(modes.first().getNickPrefix())));
            }
        }
        return view.put("topic", joined == null ? "" : joined.getTopic().getValue().orElse(""))
                .put("roster", roster).put("rosterComplete", joined != null && joined.hasCompleteUserData());
    }
}
