/*
 * Checks how OpenAIUsage turns a response's usage block into token counts and a cost, and how
 * UsageTracker adds responses up per bot and prices them from pricing.json. response and
 * responsesUsage build response JSON in the Responses format, whose total is input plus output and
 * whose cached count sits under input_tokens_details.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Token counting and pricing rules of OpenAIUsage and UsageTracker. */
class UsageTest {
    static JSONObject response(String model, JSONObject usage) {
        return new JSONObject().put("model", model).put("usage", usage);
    }

    /**
     * total_tokens is computed as input plus output, so only a test that overrides it exercises
     * the mismatch check.
     */
    static JSONObject responsesUsage(long input, long cached, long output) {
        return new JSONObject().put("input_tokens", input).put("output_tokens", output).put("total_tokens", input + output)
                .put("input_tokens_details", new JSONObject().put("cached_tokens", cached));
    }

    @Test
    void readsBothFormatsAndRefusesInvalidUsage() {
        JSONObject responses = OpenAIUsage.tokens(response("m", responsesUsage(10, 4, 5)));
        assertEquals(4, responses.getLong("cachedTokensSpent"));
        // With no pricing applied yet, all 15 tokens (10 input plus 5 output) count as unpriced.
        assertEquals(15, responses.getLong("unpricedTokensSpent"));
        // Chat Completions field names (prompt, completion) are read into the same keys as the
        // Responses ones.
        JSONObject chat = OpenAIUsage.tokens(response("m", new JSONObject().put("prompt_tokens", 7).put("completion_tokens", 3)
                .put("total_tokens", 10).put("prompt_tokens_details", new JSONObject().put("cached_tokens", 2))));
        assertEquals(7, chat.getLong("inputTokensSpent"));
        assertEquals(2, chat.getLong("cachedTokensSpent"));
        // The rejected cases are a total of 16 that is not 10 + 5, 4 cached tokens above 3 input,
        // a negative input and a fractional output count, the last failing as an
        // ArithmeticException.
        assertThrows(IllegalArgumentException.class, () -> OpenAIUsage.tokens(response("m", responsesUsage(10, 0, 5).put("total_tokens", 16))));
        assertThrows(IllegalArgumentException.class, () -> OpenAIUsage.tokens(response("m", responsesUsage(3, 4, 5))));
        assertThrows(IllegalArgumentException.class, () -> OpenAIUsage.tokens(response("m", responsesUsage(-1, 0, 5))));
        assertThrows(ArithmeticException.class, () -> OpenAIUsage.tokens(response("m", responsesUsage(10, 0, 5).put("output_tokens", 1.5))));
    }

    @Test
    void billsTheWholeRequestAtLongContextRatesPastTheThreshold() {
        // Prices are per million tokens; past 1000 input tokens, input rates are doubled and the
        // output rate is multiplied by 1.5.
        JSONObject pricing = new JSONObject().put("inputPerMillion", 2).put("cachedInputPerMillion", new BigDecimal("0.5"))
                .put("outputPerMillion", 8).put("longContextThreshold", 1000)
                .put("longContextInputMultiplier", 2).put("longContextOutputMultiplier", new BigDecimal("1.5"));
        JSONObject shortRequest = OpenAIUsage.tokens(response("m", responsesUsage(1000, 200, 100)));
        OpenAIUsage.price(shortRequest, pricing);
        // At exactly 1000 input tokens standard rates apply: 800 uncached × 2 + 200 cached × 0.5 +
        // 100 output × 8 = 2500 per million, or 0.0025, and pricing clears the unpriced count.
        assertEquals(0, new BigDecimal("0.0025").compareTo(OpenAIUsage.number(shortRequest, "costEstimate")));
        assertEquals(0, shortRequest.getLong("unpricedTokensSpent"));
        JSONObject longRequest = OpenAIUsage.tokens(response("m", responsesUsage(1001, 200, 100)));
        OpenAIUsage.price(longRequest, pricing);
        // One token more bills the whole request at long-context rates, cached tokens included:
        // 801 × 4 + 200 × 1 + 100 × 12 = 4604 per million, or 0.004604.
        assertEquals(0, new BigDecimal("0.004604").compareTo(OpenAIUsage.number(longRequest, "costEstimate")));
    }

    @Test
    void recordsEveryResponseAndPricesOnlyKnownStandardOnes(@TempDir Path folder) throws Exception {
        // The static settings point logPath into the temp folder before the tracker is built.
        IRCGPTBotMain.settings = new JSONObject().put("logPath", folder.toString());
        UsageTracker tracker = new UsageTracker(folder, folder);
        String openAi = "https://api.openai.com/v1/responses";
        // A dated model name is priced at 2.5 for a million input tokens, the rate the tracker
        // finds for it in pricing.json.
        tracker.record("b", openAi, response("gpt-4o-2024-08-06", responsesUsage(1_000_000, 0, 0)));
        assertEquals(0, new BigDecimal("2.5").compareTo(OpenAIUsage.number(tracker.forBot("b"), "costEstimate")));
        // A flex service tier, an endpoint with no pricing entry and a response without usage each
        // count as a request but add no cost; the first two add 15 unpriced tokens each, and the
        // last counts as untracked.
        tracker.record("b", openAi, response("gpt-4o", responsesUsage(10, 0, 5)).put("service_tier", "flex"));
        tracker.record("b", "http://local/v1/responses", response("gpt-4o", responsesUsage(10, 0, 5)));
        tracker.record("b", openAi, new JSONObject().put("model", "gpt-4o"));
        JSONObject totals = tracker.forBot("b");
        assertEquals(4, totals.getInt("requests"));
        assertEquals(1, totals.getInt("untrackedRequests"));
        assertEquals(30, totals.getLong("unpricedTokensSpent"));
        assertEquals(0, new BigDecimal("2.5").compareTo(OpenAIUsage.number(totals, "costEstimate")));
        // Adding an endpoints entry keyed by the local URL and the model name lets the tracker
        // price that endpoint from the file on the next record.
        JsonFiles.write(folder.resolve("pricing.json"), JsonFiles.read(folder.resolve("pricing.json")).put("endpoints", new JSONObject()
                .put("http://local/v1/responses", new JSONObject().put("local", new JSONObject()
                        .put("inputPerMillion", 1).put("outputPerMillion", 1)))));
        tracker.record("c", "http://local/v1/responses", response("local", responsesUsage(1_000_000, 0, 1_000_000)));
        // Bot c's million input and million output tokens, at 1 per million each, add 2 to the
        // earlier total of 2.5.
        assertEquals(0, new BigDecimal("2").compareTo(OpenAIUsage.number(tracker.totals(), "costEstimate").subtract(new BigDecimal("2.5"))));
        // usage.json keeps per-bot totals: 4 requests for b plus 1 for c.
        assertEquals(5, JsonFiles.read(folder.resolve("usage.json")).getJSONObject("bots").getJSONObject("b").getInt("requests")
                + JsonFiles.read(folder.resolve("usage.json")).getJSONObject("bots").getJSONObject("c").getInt("requests"));
    }
}
