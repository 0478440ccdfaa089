/*
 * Keeps token and cost tallies as JSON objects with a fixed set of non-negative counters and a
 * decimal cost estimate. tokens turns one API response's usage block into a one-request tally
 * whose tokens all count as unpriced. price replaces a tally's cost using per-million rates and
 * clears that unpriced count, and add sums one tally into another. integer and Math.addExact check
 * that counts are whole, non-negative and free of overflow.
 */
package org.brivetia;

import java.math.BigDecimal;

import org.json.JSONObject;

final class OpenAIUsage
{
    /**
     * Token counters shared by every tally; add sums exactly these plus the two request counters.
     */
    static final String[] TOKEN_FIELDS =
    {
        "tokensSpent",
        "inputTokensSpent",
        "outputTokensSpent",
        "cachedTokensSpent",
        "unpricedTokensSpent"
    };

    static JSONObject emptyTotals()
    {
        JSONObject totals = new JSONObject()
            .put("requests", 0)
            .put("untrackedRequests", 0)
            .put("costEstimate", BigDecimal.ZERO);
        for (String field : TOKEN_FIELDS)
            totals.put(field, 0);
        return totals;
    }

    static JSONObject tokens(JSONObject response)
    {
        JSONObject usage = response.getJSONObject("usage");
        // If input_tokens is present, the input/output field names are read; otherwise the
        // prompt/completion names are read, each with its own details object.
        boolean responses = usage.has("input_tokens");
        long input = integer(usage, responses ? "input_tokens" : "prompt_tokens");
        long output = integer(usage, responses ? "output_tokens" : "completion_tokens");
        long total = integer(usage, "total_tokens");
        String detailName = responses ? "input_tokens_details" : "prompt_tokens_details";
        JSONObject details = usage.optJSONObject(detailName);
        // A missing details object or cached_tokens field counts as 0 cached tokens.
        long cached = details != null && details.has("cached_tokens") ? integer(details, "cached_tokens") : 0;
        // Example: 120 input, 30 output and a total of 150 passes. A total of 140, or 130 cached
        // out of 120 input, throws.
        if (cached > input || total != Math.addExact(input, output))
            throw new IllegalArgumentException("Invalid OpenAI token usage");
        return emptyTotals()
            .put("requests", 1)
            .put("tokensSpent", total)
            .put("inputTokensSpent", input)
            .put("outputTokensSpent", output)
            .put("cachedTokensSpent", cached)
            .put("unpricedTokensSpent", total);
    }

    static long integer(JSONObject data, String field)
    {
        // longValueExact rejects fractions and values beyond the long range with
        // ArithmeticException.
        long value = number(data, field).longValueExact();
        if (value < 0)
            throw new IllegalArgumentException("Negative " + field);
        return value;
    }

    static BigDecimal number(JSONObject data, String field)
    {
        Object value = data.get(field);
        if (!(value instanceof Number))
            throw new IllegalArgumentException(field + " must be a number");
        // Building from the number's string form keeps its decimal digits, so 0.15 stays 0.15.
        return new BigDecimal(value.toString());
    }

    private static BigDecimal rate(JSONObject pricing, String field)
    {
        BigDecimal value = number(pricing, field);
        if (value.signum() < 0)
            throw new IllegalArgumentException("Negative price: " + field);
        return value;
    }

    static void price(JSONObject totals, JSONObject pricing)
    {
        long input = totals.getLong("inputTokensSpent");
        long cached = totals.getLong("cachedTokensSpent");
        long output = totals.getLong("outputTokensSpent");
        BigDecimal inputRate = rate(pricing, "inputPerMillion");
        // The input rate stands in for a missing cached price only when no tokens were cached;
        // otherwise the missing field throws.
        BigDecimal cachedRate = cached == 0 && !pricing.has("cachedInputPerMillion")
            ? inputRate
            : rate(pricing, "cachedInputPerMillion");
        BigDecimal outputRate = rate(pricing, "outputPerMillion");
        if (pricing.has("longContextThreshold"))
        {
            long threshold = integer(pricing, "longContextThreshold");
            if (threshold == 0)
                throw new IllegalArgumentException("longContextThreshold must be positive");
            BigDecimal inputMultiplier = rate(pricing, "longContextInputMultiplier");
            BigDecimal outputMultiplier = rate(pricing, "longContextOutputMultiplier");
            // Above the threshold all three rates are scaled, not only the tokens past it. At
            // exactly the threshold the normal rates apply.
            if (input > threshold)
            {
                inputRate = inputRate.multiply(inputMultiplier);
                cachedRate = cachedRate.multiply(inputMultiplier);
                outputRate = outputRate.multiply(outputMultiplier);
            }
        }
        // Uncached input, cached input and output are each charged at their rate per million.
        // Example: rates 2, 0.5 and 8 with 1,000,000 input (200,000 of them cached) and 100,000
        // output give (1,600,000 + 100,000 + 800,000) / 1,000,000 = 2.5. Dividing by a million
        // always terminates, so this exact divide cannot throw.
        BigDecimal cost = inputRate.multiply(BigDecimal.valueOf(input - cached))
            .add(cachedRate.multiply(BigDecimal.valueOf(cached)))
            .add(outputRate.multiply(BigDecimal.valueOf(output)))
            .divide(BigDecimal.valueOf(1_000_000L));
        // The cost is replaced rather than added to.
        totals.put("costEstimate", cost).put("unpricedTokensSpent", 0);
    }

    /**
     * Both objects need every counter and costEstimate, as emptyTotals creates; a missing field or
     * a sum that overflows a long throws.
     */
    static void add(JSONObject totals, JSONObject increment)
    {
        for (String field : TOKEN_FIELDS)
            totals.put(field, Math.addExact(integer(totals, field), integer(increment, field)));
        for (String field : new String[] { "requests", "untrackedRequests" })
            totals.put(field, Math.addExact(integer(totals, field), integer(increment, field)));
        totals.put("costEstimate", number(totals, "costEstimate").add(number(increment, "costEstimate")));
    }
}
