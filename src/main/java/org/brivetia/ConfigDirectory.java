/*
 * Stores the master settings and each bot's settings as separate JSON files in one directory. open
 * derives that directory, load merges the master file, a legacy single file and the per-bot files
 * into one settings object, and save writes it back out. savedBots records which bot files this
 * instance has read or written, and that set decides whether save may overwrite or delete a file.
 */
package org.brivetia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;

final class ConfigDirectory {
    final Path directory;
    private final Set<String> savedBots = new HashSet<>();

    ConfigDirectory(Path directory) {
        this.directory = directory.toAbsolutePath();
    }

    static ConfigDirectory open(Path location) throws IOException {
        // A path ending in .json, or naming an existing file, is treated as a settings file, and
        // its sibling with .json replaced by .d becomes the directory: /x/bots.json gives
        // /x/bots.d. Any other path is the directory itself.
        if (!location.toString().endsWith(".json") && !Files.isRegularFile(location)) {
            return new ConfigDirectory(location);
        }
        Path absolute = location.toAbsolutePath();
        String filename = absolute.getFileName().toString();
        return new ConfigDirectory(absolute.resolveSibling(filename.replaceFirst("\\.json$", "") + ".d"));
    }

    static void validateBotId(String id) {
        // Identifiers become file names. The check rejects characters outside a fixed set, leading
        // or trailing dots, the names of the shared JSON files, and reserved device names such as
        // con or com1.txt.
        if (id == null || !id.matches("[A-Za-z0-9_\\-\\[\\]{}^`.]+") || id.startsWith(".")
                || Set.of("irc-gpt-bot", "pricing", "usage").contains(id.toLowerCase(Locale.ROOT))
                || id.toLowerCase(Locale.ROOT).matches("(con|prn|aux|nul)(\\..*)?")
                || id.toLowerCase(Locale.ROOT).matches("(com|lpt)[1-9](\\..*)?") || id.endsWith(".")) {
            throw new IllegalArgumentException("Invalid or reserved bot identifier: " + id);
        }
    }

    synchronized JSONObject load(Path legacy) throws IOException {
        Path root = directory.resolve("irc-gpt-bot.json");
        Path migrated = null;
        JSONObject settings;
        // The directory's own master file takes precedence over the legacy file; with neither,
        // settings start empty.
        if (Files.exists(root)) {
            settings = IRCGPTBotMain.migrateConfigIfNeeded(JsonFiles.read(root));
        } else if (legacy != null && Files.exists(legacy)) {
            settings = IRCGPTBotMain.migrateConfigIfNeeded(JsonFiles.read(legacy));
            migrated = legacy;
            // A migrated legacy file keeps its logs beside it unless it already names a log path.
            if (!settings.has("logPath")) {
                settings.put("logPath", legacy.toAbsolutePath().getParent().resolve("irc-gpt-bot-logs").toString());
            }
        } else {
            settings = new JSONObject();
        }
        JSONObject bots = settings.has("bots") ? settings.getJSONObject("bots") : new JSONObject();
        Set<String> names = new HashSet<>();
        for (String id : bots.keySet()) {
            validateBotId(id);
            // Comparing lower-cased ids catches pairs such as Bot and bot, which would map to one
            // file on a case-insensitive filesystem.
            if (!names.add(id.toLowerCase(Locale.ROOT))) {
                throw new IOException("Bot identifiers collide on case-insensitive filesystems: " + id);
            }
        }
        if (Files.isDirectory(directory)) {
            try (Stream<Path> paths = Files.list(directory)) {
                // Files are merged in sorted order; the three shared files are not bots.
                for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    String filename = path.getFileName().toString();
                    if ("irc-gpt-bot.json".equals(filename) || "pricing.json".equals(filename)
                            || "usage.json".equals(filename)) continue;
                    String id = filename.substring(0, filename.length() - 5);
                    validateBotId(id);
                    JSONObject bot = JsonFiles.read(path);
                    if (bots.has(id)) {
                        // A bot defined both inline and in its own file must have matching
                        // contents in both.
                        if (!bots.getJSONObject(id).similar(bot)) {
                            throw new IOException("Conflicting inline and file configuration for bot " + id);
                        }
                    } else {
                        if (!names.add(id.toLowerCase(Locale.ROOT))) {
                            throw new IOException("Bot identifiers collide on case-insensitive filesystems: " + id);
                        }
                        bots.put(id, bot);
                    }
                    savedBots.add(id);
                }
            }
        }
        settings.put("bots", bots);
        if (Files.exists(root)) {
            JSONObject original = JsonFiles.read(root);
            // A master file still holding inline bots or a nickname is backed up once before being
            // rewritten without them.
            if ((original.has("bots") || original.has("nickname"))
                    && !Files.exists(root.resolveSibling("irc-gpt-bot.json.bak"))) {
                Files.copy(root, root.resolveSibling("irc-gpt-bot.json.bak"));
            }
        }
        // Settings are saved before the legacy file is deleted, so a failed write leaves the
        // legacy settings in place.
        save(settings);
        if (migrated != null) Files.deleteIfExists(migrated);
        return settings;
    }

    synchronized void save(JSONObject settings) throws IOException {
        JSONObject bots = settings.getJSONObject("bots");
        Set<String> names = new HashSet<>();
        // All ids are checked before any file is written, so a rejection leaves the directory
        // unchanged.
        for (String id : bots.keySet()) {
            validateBotId(id);
            if (!names.add(id.toLowerCase(Locale.ROOT))) {
                throw new IOException("Bot identifiers collide on case-insensitive filesystems: " + id);
            }
            Path file = directory.resolve(id + ".json");
            // A file that this instance neither loaded nor wrote is overwritten only if its
            // contents already match.
            if (!savedBots.contains(id) && Files.exists(file) && !JsonFiles.read(file).similar(bots.getJSONObject(id))) {
                throw new IOException("Refusing to overwrite existing bot configuration: " + file);
            }
        }
        for (String id : bots.keySet()) {
            JsonFiles.write(directory.resolve(id + ".json"), bots.getJSONObject(id));
            savedBots.add(id);
        }
        // Files of bots removed from settings are deleted, but only for ids in savedBots.
        for (String id : new HashSet<>(savedBots)) {
            if (!bots.has(id)) {
                Files.deleteIfExists(directory.resolve(id + ".json"));
                savedBots.remove(id);
            }
        }
        saveMaster(settings);
    }

    synchronized void saveMaster(JSONObject settings) throws IOException {
        // Works on a reparsed copy, so removing bots and headless leaves the caller's settings
        // intact.
        JSONObject root = new JSONObject(settings.toString());
        root.remove("bots");
        root.remove("headless");
        JsonFiles.write(directory.resolve("irc-gpt-bot.json"), root);
    }
}
