/*
 * Checks that OpenAIPriceUpdater.parse turns the pricing markdown and per-model pages under
 * stubs/pricing into a models map, and that it refuses a changed layout. parse takes the main
 * document's text and a function that fetches further pages by URL; document serves both from
 * local files, so no network is used. The last test feeds the parsed result to UsageTracker, which
 * only writes prices when a preview's token is applied.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pricing updates over the pricing documents in stubs/pricing. */
class OpenAIPriceUpdaterTest {
    static final Path DOCUMENTS = Path.of("stubs/pricing");

    /**
     * Maps a docs URL to a local file by removing the fixed prefix and adding .md to model pages:
     * a URL ending in models/gpt-5.4 reads stubs/pricing/models/gpt-5.4.md, while other names are
     * used as they stand. Every URL passed in must start with the prefix, or the cut lands in the
     * wrong place.
     */
    static String document(String url) throws IOException {
        String prefix = "https://developers.openai.com/api/docs/";
        String name = url.substring(prefix.length());
        return Files.readString(DOCUMENTS.resolve(name.startsWith("models/") ? name + ".md" : name));
    }

    @Test
    void parsesBothTablesAndSkipsModelsWithoutACachedPrice() throws Exception {
        JSONObject pricing = OpenAIPriceUpdater.parse(document(OpenAIPriceUpdater.SOURCE), OpenAIPriceUpdaterTest::document);
        JSONObject models = pricing.getJSONObject("models");
        // A model without a cached-input price is left out and listed under skipped with a reason,
        // instead of failing the whole parse.
        assertEquals("[\"o1-pro: no cached-input price published\"]", pricing.getJSONArray("skipped").toString());
        assertEquals(4, models.length());
        // compareTo ignores scale, so 0.5 and 0.50 compare equal here, where equals would not.
        assertEquals(0, models.getJSONObject("gpt-4.1").getBigDecimal("cachedInputPerMillion").compareTo(new java.math.BigDecimal("0.50")));
        JSONObject longContext = models.getJSONObject("gpt-5.4");
        assertEquals(272000, longContext.getLong("longContextThreshold"));
        // stripTrailingZeros turns a parsed 2.0 into 2 before the text comparison.
        assertEquals("2", longContext.getBigDecimal("longContextInputMultiplier").stripTrailingZeros().toPlainString());
        assertEquals("1.5", longContext.getBigDecimal("longContextOutputMultiplier").stripTrailingZeros().toPlainString());
    }

    @Test
    void refusesAChangedLayout() throws Exception {
        String markdown = document(OpenAIPriceUpdater.SOURCE);
        // Renaming one column header makes parse reject the table instead of reading prices into
        // the wrong fields.
        assertEquals("OpenAI pricing format changed: unsupported table header", assertThrows(IOException.class,
                () -> OpenAIPriceUpdater.parse(markdown.replace("| Cached input |", "| Cached |"),
                        OpenAIPriceUpdaterTest::document)).getMessage());
        // A model page with no explicit threshold is refused with an error naming the model,
        // rather than a threshold being assumed.
        assertEquals("No explicit long-context threshold published for gpt-5.4", assertThrows(IOException.class,
                () -> OpenAIPriceUpdater.parse(markdown, url -> url.endsWith("gpt-5.4") ? "no threshold" : document(url)))
                .getMessage());
    }

    @Test
    void appliesAPreviewOnceAndRefusesAStaleOne(@TempDir Path folder) throws Exception {
        // The static settings point logPath into the temp folder before the tracker is built.
        IRCGPTBotMain.settings = new JSONObject().put("logPath", folder.toString());
        UsageTracker tracker = new UsageTracker(folder, folder);
        JSONObject fetched = OpenAIPriceUpdater.parse(document(OpenAIPriceUpdater.SOURCE), OpenAIPriceUpdaterTest::document);
        // A preview lists the changes and returns a token; nothing is written until applyPrices is
        // called with that token.
        JSONObject preview = tracker.previewPrices(fetched);
        assertEquals(2, preview.getJSONArray("changes").length());
        JSONObject applied = tracker.applyPrices(preview.getString("token"));
        assertEquals(2, applied.getInt("updated"));
        assertEquals(OpenAIPriceUpdater.SOURCE, tracker.pricingStatus().getString("source"));
        // After applying, the saved file holds 11 models, more than the four that were fetched.
        assertEquals(11, JsonFiles.read(folder.resolve("pricing.json")).getJSONObject("models").length());
        // A token can be applied only once.
        assertThrows(IllegalArgumentException.class, () -> tracker.applyPrices(preview.getString("token")));
        JSONObject stale = tracker.previewPrices(fetched.put("models", new JSONObject().put("gpt-4o",
                new JSONObject().put("inputPerMillion", 1).put("cachedInputPerMillion", 1).put("outputPerMillion", 1))));
        // Editing pricing.json after a preview, even a field other than prices, makes that
        // preview's token stale.
        JsonFiles.write(folder.resolve("pricing.json"), JsonFiles.read(folder.resolve("pricing.json")).put("verifiedAt", "edited"));
        assertEquals("pricing.json changed since preview; fetch a new preview.", assertThrows(IllegalArgumentException.class,
                () -> tracker.applyPrices(stale.getString("token"))).getMessage());
    }
}
