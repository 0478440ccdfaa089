package org.brivetia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads and writes the program's JSON files. */
final class JsonFiles {
    private JsonFiles() {
    }

    static JSONObject read(Path file) throws IOException {
        try {
            return new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type, which names the file.
            throw new IOException("Invalid JSON in " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Creates missing parent folders and replaces the file whole: the text goes to a temporary file
     * beside it, which is then moved over the old one.
     */
    static void write(Path file, JSONObject data) throws IOException {
        // Made absolute because a bare file name has no parent.
        Path folder = file.toAbsolutePath().getParent();
        Files.createDirectories(folder);
        // Created in the same folder so the move can replace the file in one step. Readers see
        // either the old text or the new, never part of it.
        Path temporary = Files.createTempFile(folder, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporary, data.toString(2), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing. After a failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(temporary);
        }
    }
}
