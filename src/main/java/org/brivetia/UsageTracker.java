/*
 * Keeps running token counts and cost estimates per bot and per model in usage.json, and manages
 * pricing.json, the price table those estimates use. The constructor seeds pricing.json from a
 * bundled resource when absent, then loads, validates and rewrites usage.json. record handles each
 * API response: it extracts the tokens, looks up a price by endpoint and model, adds the result to
 * a copy of the usage tree, then swaps the copy in and persists it. Price updates take two phases:
 * previewPrices stores a diff, a snapshot of pricing.json and a random token that expires after
 * ten minutes, and applyPrices writes only if the token and the snapshot still match. Every
 * non-static method is synchronized, which guards the mutable fields.
 */
package org.brivetia;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists historical per-bot token counts and historical spend estimates. */
final class UsageTracker {
    private final Path usageFile;
    private final Path pricingFile;
    /**
     * Tree of version, currency and bots, each bot holding totals plus a models map. Only record
     * assigns it, always with a fully built copy.
     */
    private JSONObject usage;
    /**
     * Set when the last write of usage.json failed and cleared by the next successful write;
     * forBot and totals report it as trackingError.
     */
    private String persistenceError;
    /**
     * The pending preview, including its token and expiresAt. Null when none is pending, and reset
     * to null after a successful apply.
     */
    private JSONObject pricingPreview;
    /**
     * pricing.json as read when the preview was built; applyPrices requires the file to still be
     * equal to it.
     */
    private JSONObject previewBaseline;

    UsageTracker(Path configDir, Path logDir) throws IOException {
        usageFile = logDir.resolve("usage.json");
        pricingFile = configDir.resolve("pricing.json");
        if (!Files.exists(pricingFile)) {
            // Only when pricing.json is absent is it copied from the bundled default; if that
            // resource is missing, construction fails with IOException.
            try (InputStream input = UsageTracker.class.getResourceAsStream("/irc-gpt-bot/default-pricing.json")) {
                if (input == null) throw new IOException("Bundled default pricing is missing");
                JsonFiles.write(pricingFile, new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        // A fresh tracker starts at version 1, currency USD, with no bots.
        usage = Files.exists(usageFile) ? JsonFiles.read(usageFile) :
                new JSONObject().put("version", 1).put("currency", "USD").put("bots", new JSONObject());
        // Any other version or currency aborts construction instead of loading the file.
        if (usage.getInt("version") != 1 || !"USD".equals(usage.getString("currency")))
            throw new IOException("Unsupported usage format in " + usageFile);
        JSONObject bots = usage.getJSONObject("bots");
        // Each bot total and each of its per-model totals is validated, and any failure propagates
        // out of the constructor.
        for (String id : bots.keySet()) {
            JSONObject total = bots.getJSONObject(id);
            validateTotals(total);
            JSONObject models = total.getJSONObject("models");
            for (String model : models.keySet()) validateTotals(models.getJSONObject(model));
        }
        // Written even when just read, so usage.json exists on disk once construction succeeds.
        JsonFiles.write(usageFile, usage);
    }

    /**
     * Each token field, requests and untrackedRequests must pass OpenAIUsage.integer, and
     * costEstimate may not be negative.
     */
    private static void validateTotals(JSONObject totals) {
        for (String field : OpenAIUsage.TOKEN_FIELDS) OpenAIUsage.integer(totals, field);
        OpenAIUsage.integer(totals, "requests");
        OpenAIUsage.integer(totals, "untrackedRequests");
        if (OpenAIUsage.number(totals, "costEstimate").signum() < 0)
            throw new IllegalArgumentException("Negative historical cost estimate");
    }

    synchronized JSONObject forBot(String botId) {
        // Stored totals are deep-copied through a toString round trip, so callers cannot change
        // the tracked usage. An unknown bot gets zero totals with an empty models map.
        JSONObject totals = usage.getJSONObject("bots").optJSONObject(botId);
        JSONObject result = totals == null ? OpenAIUsage.emptyTotals().put("models", new JSONObject())
                : new JSONObject(totals.toString());
        result.put("currency", "USD");
        if (persistenceError != null) result.put("trackingError", persistenceError);
        return result;
    }

    synchronized JSONObject totals() {
        JSONObject result = OpenAIUsage.emptyTotals().put("currency", "USD");
        JSONObject bots = usage.getJSONObject("bots");
        for (String id : bots.keySet()) OpenAIUsage.add(result, bots.getJSONObject(id));
        if (persistenceError != null) result.put("trackingError", persistenceError);
        return result;
    }

    synchronized JSONObject pricingStatus() throws IOException {
        // Reads pricing.json on every call, so hand edits show up without a restart.
        return pricingStatus(JsonFiles.read(pricingFile));
    }

    /**
     * The optString fallbacks cover files without source or verifiedAt, such as the bundled
     * default before any update.
     */
    private static JSONObject pricingStatus(JSONObject pricing) {
        return new JSONObject().put("currency", pricing.getString("currency"))
                .put("source", pricing.optString("source", "Manually configured"))
                .put("verifiedAt", pricing.optString("verifiedAt", "Not recorded"))
                .put("modelCount", pricing.getJSONObject("models").length());
    }

    /**
     * Both tables must be USD, and the fetched table must hold 1 to 100 models. Each fetched price
     * is tried against empty totals so a malformed entry throws before anything is stored. Only
     * new models or models whose price differs by similar() become changes. Models present only in
     * pricing.json are left out and keep their prices on apply.
     */
    synchronized JSONObject previewPrices(JSONObject fetched) throws IOException {
        JSONObject baseline = JsonFiles.read(pricingFile);
        if (!"USD".equals(baseline.getString("currency")) || !"USD".equals(fetched.getString("currency")))
            throw new IllegalArgumentException("Pricing currency must be USD");
        JSONObject models = fetched.getJSONObject("models");
        if (models.isEmpty() || models.length() > 100)
            throw new IllegalArgumentException("Invalid pricing model count");
        JSONArray changes = new JSONArray();
        JSONObject current = baseline.getJSONObject("models");
        // TreeSet sorts the model names, so fetched models b and a yield changes for a, then b.
        for (String model : new TreeSet<>(models.keySet())) {
            JSONObject price = models.getJSONObject(model);
            OpenAIUsage.price(OpenAIUsage.emptyTotals(), price);
            JSONObject old = current.optJSONObject(model);
            if (old == null || !old.similar(price)) changes.put(new JSONObject()
                    .put("model", model)
                    .put("before", old == null ? JSONObject.NULL : old)
                    .put("after", price));
        }
        // Overwriting both fields invalidates any token from an earlier preview.
        previewBaseline = baseline;
        pricingPreview = new JSONObject()
                .put("source", fetched.getString("source"))
                .put("changes", changes)
                .put("skipped", fetched.getJSONArray("skipped"))
                .put("modelCount", models.length())
                .put("expiresAt", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10))
                .put("token", UUID.randomUUID().toString());
        // Returns a copy so edits by the caller cannot change the stored preview.
        return new JSONObject(pricingPreview.toString());
    }

    synchronized JSONObject applyPrices(String token) throws IOException {
        if (pricingPreview == null || !pricingPreview.getString("token").equals(token) ||
                System.currentTimeMillis() > pricingPreview.getLong("expiresAt"))
            throw new IllegalArgumentException("Pricing preview expired or was replaced; fetch a new preview.");
        JSONObject current = JsonFiles.read(pricingFile);
        // Compares the whole file, including any endpoints table, so any edit since the preview
        // rejects the apply.
        if (!current.similar(previewBaseline))
            throw new IllegalArgumentException("pricing.json changed since preview; fetch a new preview.");
        JSONObject models = current.getJSONObject("models");
        JSONArray changes = pricingPreview.getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            // Only changed models are overwritten; every other entry in pricing.json keeps its
            // value.
            models.put(change.getString("model"), change.getJSONObject("after"));
        }
        current.put("source", pricingPreview.getString("source")).put("verifiedAt", Instant.now().toString());
        JsonFiles.write(pricingFile, current);
        // Counts changed models, not fetched ones: a preview of 40 models with 3 differences
        // reports 3.
        int updated = changes.length();
        pricingPreview = null;
        previewBaseline = null;
        return pricingStatus(current).put("updated", updated);
    }

    /**
     * Every response counts as a request. If token usage cannot be read, it is stored as one
     * untracked request with zero tokens and no pricing attempt, and the bot's lastTrackingError
     * is set.
     */
    synchronized void record(String botId, String endpoint, JSONObject response) {
        String tokenError = null;
        JSONObject tokens;
        try { tokens = OpenAIUsage.tokens(response); }
        catch (JSONException | IllegalArgumentException | ArithmeticException ex) {
            tokenError = "Missing or invalid token usage for bot " + botId + ": " + ex.getMessage();
            IRCGPTBotMain.log(new IllegalArgumentException(tokenError, ex));
            tokens = OpenAIUsage.emptyTotals().put("requests", 1).put("untrackedRequests", 1);
        }
        String model = response.optString("model", "");
        if (tokenError == null) try {
            JSONObject pricing = JsonFiles.read(pricingFile);
            if (!"USD".equals(pricing.getString("currency")))
                throw new IllegalArgumentException("pricing.json currency must be USD");
            JSONObject table;
            // Only this exact URL uses the top-level models table; any other endpoint needs its
            // own table under endpoints, keyed by the exact URL, or the lookup fails.
            if ("https://api.openai.com/v1/responses".equals(endpoint)) table = pricing.getJSONObject("models");
            else {
                JSONObject endpoints = pricing.optJSONObject("endpoints");
                table = endpoints == null ? null : endpoints.optJSONObject(endpoint);
            }
            JSONObject price = table == null ? null : table.optJSONObject(model);
            // A model name ending in a -dddd-dd-dd suffix is retried without it, so m-1234-56-78
            // looks up m.
            if (price == null && table != null) price = table.optJSONObject(
                    model.replaceFirst("-\\d{4}-\\d{2}-\\d{2}$", ""));
            String serviceTier = response.optString("service_tier", "default");
            // Only the default tier is priced, and a response without service_tier counts as
            // default.
            if (price == null || model.isEmpty() || !"default".equals(serviceTier))
                throw new IllegalArgumentException("No standard pricing for " + model + " at " + endpoint +
                        " (tier " + serviceTier + ")");
            OpenAIUsage.price(tokens, price);
        } catch (IOException | JSONException | IllegalArgumentException |
                 ArithmeticException ex) {
            IRCGPTBotMain.log(new IllegalArgumentException(
                    "Usage recorded without a price for bot " + botId + ": " + ex.getMessage(), ex));
        }
        // All additions are made on a deep copy, and usage is replaced only once they succeed, so
        // an exception from add leaves the in-memory totals unchanged.
        JSONObject next = new JSONObject(usage.toString());
        JSONObject bots = next.getJSONObject("bots");
        JSONObject total = bots.optJSONObject(botId);
        if (total == null) {
            total = OpenAIUsage.emptyTotals().put("models", new JSONObject());
            bots.put(botId, total);
        }
        OpenAIUsage.add(total, tokens);
        JSONObject models = total.getJSONObject("models");
        // The empty model name is used for the price lookup above, but totals are filed under
        // (unknown).
        if (model.isEmpty()) model = "(unknown)";
        JSONObject modelTotals = models.optJSONObject(model);
        if (modelTotals == null) {
            modelTotals = OpenAIUsage.emptyTotals();
            models.put(model, modelTotals);
        }
        OpenAIUsage.add(modelTotals, tokens);
        total.put("lastResponseAt", Instant.now().toString());
        if (tokenError != null) total.put("lastTrackingError", tokenError);
        // The in-memory totals advance even if the write below fails; because each write stores
        // the whole tree, the next successful write also saves the missed updates.
        usage = next;
        try {
            JsonFiles.write(usageFile, usage);
            persistenceError = null;
        } catch (IOException ex) {
            persistenceError = "Unable to persist usage: " + ex.getMessage();
            IRCGPTBotMain.log(ex); ex.printStackTrace(System.err);
        }
    }
}
