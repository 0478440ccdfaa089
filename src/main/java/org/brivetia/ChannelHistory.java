/*
 * Keeps today's messages for each channel in memory, restores them lazily from the channel's log
 * file, and appends new ones to that file as structured lines. day returns the per-channel entry,
 * or rebuilds it when the date changes. restore parses the log, and append assigns ids and
 * enforces the size cap. record and snapshot are synchronized and share the day map and the id
 * counter.
 */
package org.brivetia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelHistory {
    static final String MARKER = "(CHANNEL HISTORY) ";
    /**
     * The limit applies per channel and day; beyond it the oldest message is dropped.
     */
    static final int MAX_MESSAGES = 10_000;
    /**
     * Only the last 16 MiB of a log are read when restoring.
     */
    private static final int MAX_LOG_BYTES = 16 * 1024 * 1024;
    private static final Pattern ENTRY = Pattern.compile("^\\[(\\d{2}:\\d{2}:\\d{2} \\d{4}-\\d{2}-\\d{2})\\] (.*)$");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss yyyy-MM-dd");
    private final Map<String, Day> days = new HashMap<>();
    /**
     * During restore, unstructured log lines are used only if they are stamped before this
     * instance was created.
     */
    private final LocalDateTime started = LocalDateTime.now().withNano(0);
    /**
     * Ids keep increasing across all channels for the life of this instance.
     */
    private long sequence;

    private static final class Day {
        LocalDate date;
        JSONArray messages = new JSONArray();
        boolean truncated;
        boolean writable;
        String error;
        Day(LocalDate date) { this.date = date; }
    }

    private Day day(IRCGPTBot bot, String channel) {
        // Channel names are compared case-insensitively, so #Chat and #chat share one entry.
        String key = channel.toLowerCase(Locale.ROOT);
        LocalDate today = LocalDate.now();
        Day day = days.get(key);
        // A cached entry is reused only on the same date; on a new day, history is rebuilt from
        // the log.
        if (day != null && day.date.equals(today)) return day;
        day = new Day(today);
        days.put(key, day);
        try {
            Path base = bot.getLogFolder().toPath().toRealPath();
            // The log must sit directly in the real log folder and must not be a symlink. A
            // channel name containing a path separator or .. resolves elsewhere and is refused.
            Path file = base.resolve(channel + ".log").normalize();
            if (!file.getParent().equals(base) || Files.isSymbolicLink(file)) {
                throw new IOException("Unsafe channel log path");
            }
            boolean exists = Files.exists(file, LinkOption.NOFOLLOW_LINKS);
            if (exists && !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Channel log is not a regular file");
            }
            // This is set before reading, so a later read failure still lets new messages be
            // appended to the log.
            day.writable = true;
            if (!exists) return day;
            try (FileChannel input = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                // For a 20 MiB file the offset is 4 MiB, so the last 16 MiB are read and truncated
                // marks the skipped older history.
                long offset = Math.max(0, input.size() - MAX_LOG_BYTES);
                day.truncated = offset > 0;
                input.position(offset);
                ByteBuffer bytes = ByteBuffer.allocate((int) (input.size() - offset));
                while (bytes.hasRemaining() && input.read(bytes) != -1);
                bytes.flip();
                String contents = StandardCharsets.UTF_8.decode(bytes).toString();
                // A read that starts mid-file may start mid-line, so everything up to the first
                // newline is discarded.
                if (offset > 0) {
                    int newline = contents.indexOf('\n');
                    contents = newline < 0 ? "" : contents.substring(newline + 1);
                }
                restore(day, contents);
            }
        } catch (IOException | RuntimeException e) {
            day.error = "Unable to restore channel history: " + e.getMessage();
            bot.log(e);
        }
        return day;
    }

    private void restore(Day day, String contents) {
        // After the first marker line, plain chat lines are ignored.
        boolean structured = false;
        JSONObject previous = null;
        for (String line : contents.split("\\r?\\n")) {
            Matcher entry = ENTRY.matcher(line);
            if (!entry.matches()) {
                // A line without a timestamp continues the body of the previous plain message; in
                // structured mode it is dropped.
                if (!structured && previous != null) {
                    previous.put("body", previous.getString("body") + "\n" + line);
                }
                continue;
            }
            previous = null;
            LocalDateTime time = LocalDateTime.parse(entry.group(1), TIME);
            // Entries stamped with another date are skipped.
            if (!time.toLocalDate().equals(day.date)) continue;
            String text = entry.group(2);
            if (text.startsWith(MARKER)) {
                structured = true;
                try {
                    JSONObject message = new JSONObject(text.substring(MARKER.length()));
                    previous = append(day, message.getString("sender"), message.getString("body"), message.getLong("timestamp"));
                } catch (JSONException e) {
                    // A marker cut short, such as by a crash while writing, is skipped.
                }
                continue;
            }
            // A plain line is used only before any marker line, only if stamped before this
            // instance started, and only if it is not tagged (OQ or (BOT).
            if (structured || !time.isBefore(started) || text.startsWith("(OQ") || text.startsWith("(BOT)")) continue;
            // A leading tag in parentheses is stripped, so "(X) nick: hi" yields sender nick and
            // body hi.
            if (text.startsWith("(")) {
                int end = text.indexOf(") ");
                if (end < 0) continue;
                text = text.substring(end + 2);
            }
            int colon = text.indexOf(": ");
            // The sender must be non-empty and contain no whitespace; otherwise the line is not
            // read as a chat message.
            if (colon <= 0 || text.substring(0, colon).chars().anyMatch(Character::isWhitespace)) continue;
            previous = append(day, text.substring(0, colon), text.substring(colon + 2),
                    time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
    }

    private JSONObject append(Day day, String sender, String body, long timestamp) {
        JSONObject message = new JSONObject()
                .put("id", ++sequence).put("sender", sender).put("body", body)
                .put("timestamp", timestamp);
        day.messages.put(message);
        // Holds at most MAX_MESSAGES by dropping the oldest and flagging truncation.
        if (day.messages.length() > MAX_MESSAGES) {
            day.messages.remove(0);
            day.truncated = true;
        }
        return message;
    }

    synchronized void record(IRCGPTBot bot, String channel, String sender, String body) {
        Day day = day(bot, channel);
        JSONObject message = append(day, sender, body, System.currentTimeMillis());
        // The message is always kept in memory, but written to the log only if the path checks
        // passed.
        if (day.writable) bot.logAppend(channel + ".log", MARKER + message);
    }

    synchronized JSONObject snapshot(IRCGPTBot bot, String channel) {
        Day day = day(bot, channel);
        // Messages are copied by reparsing, so callers cannot alter stored history.
        JSONObject result = new JSONObject()
                .put("messages", new JSONArray(day.messages.toString()))
                .put("historyDate", day.date.toString()).put("historyTruncated", day.truncated);
        if (day.error != null) result.put("historyError", day.error);
        return result;
    }
}
