/*
 * Downloads the OpenAI pricing document as Markdown and turns its standard-pricing tables into a
 * JSON object of per-million-token rates per model. fetch wraps HTTP retrieval in a Documents
 * function with a shared deadline and hands it to parse. parse also uses that function to fetch a
 * model page when a model has long-context rates. Any table layout other than the two expected
 * headers raises IOException, so a changed layout yields an exception rather than a partial
 * result. Models that cannot be priced are listed under skipped.
 */
package org.brivetia;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAIPriceUpdater
{
    static final String SOURCE = "https://developers.openai.com/api/docs/pricing.md";
    /**
     * Rows are accepted only after one of these exact header lines; any other header raises an
     * error.
     */
    private static final String SIMPLE_HEADER = "| Model | Input | Output | Cached input |";
    private static final String LONG_HEADER =
        "| Model | Short context input | Short context output | Short context cached input | Short context 30m write | Short context 12h write | Long context input | Long context output | Long context cached input | Long context 30m write | Long context 12h write |";

    /**
     * Supplies a document's text for a URL, so parse can work on fetched pages or on text supplied
     * another way.
     */
    interface Documents
    {
        String get(String url) throws IOException;
    }

    static JSONObject fetch() throws IOException
    {
        // One 90-second deadline covers the pricing page and every model page. It is checked only
        // before each request starts, so a request already running is bounded by its own 15-second
        // timeouts.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        Documents documents = url ->
        {
            if (System.nanoTime() > deadline)
                throw new IOException("Pricing update timed out; existing prices are unchanged.");
            return fetchDocument(url);
        };
        return parse(documents.get(SOURCE), documents);
    }

    private static String fetchDocument(String urlText) throws IOException
    {
        URL url = new URL(urlText);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // With redirects off, any 3xx answer fails the HTTP 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "text/markdown, text/plain");
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("OpenAI documentation returned HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream())
            {
                // Reading 1,000,001 bytes detects a body over the one-million-byte cap without
                // reading further.
                byte[] data = in.readNBytes(1_000_001);
                if (data.length > 1_000_000)
                    throw new IOException("OpenAI pricing document is too large");
                return new String(data, StandardCharsets.UTF_8);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    static JSONObject parse(String markdown, Documents documents) throws IOException
    {
        String standardMarker = "### Standard pricing data";
        int start = markdown.indexOf(standardMarker);
        // Only the text between the standard and batch headings is parsed. The batch search starts
        // at the standard heading, so an earlier batch heading is ignored.
        int end = start < 0 ? -1 : markdown.indexOf("### Batch pricing data", start);
        if (start < 0 || end < 0)
            throw new IOException("OpenAI pricing format changed: standard section not found");

        JSONObject models = new JSONObject();
        JSONArray skipped = new JSONArray();
        Set<String> seen = new HashSet<>();
        boolean longTable = false;
        int columns = 0;
        // columns stays 0 until a known header is seen. Each header sets both the row width and
        // whether long-context columns are read for the rows after it.
        for (String raw : markdown.substring(start + standardMarker.length(), end).split("\\r?\\n"))
        {
            String line = raw.trim();
            if (!line.startsWith("|"))
                continue;
            if (line.equals(SIMPLE_HEADER) || line.equals(LONG_HEADER))
            {
                longTable = line.equals(LONG_HEADER);
                columns = longTable ? 11 : 4;
                continue;
            }
            if (line.startsWith("| ---"))
                continue;
            if (columns == 0 || line.startsWith("| Model"))
                throw new IOException("OpenAI pricing format changed: unsupported table header");
            if (!line.endsWith("|"))
                throw new IOException("OpenAI pricing format changed: unterminated row");
            // Stripping the outer pipes and splitting with limit -1 keeps empty cells, so a
            // well-formed simple row gives 4 cells and a long row gives 11.
            String[] cells = line.substring(1, line.length() - 1).split("\\|", -1);
            if (cells.length != columns)
                throw new IOException("OpenAI pricing format changed: unexpected columns");
            for (int i = 0; i < cells.length; ++i)
                cells[i] = cells[i].trim();
            // The context-length suffix is dropped from the name. Names must then look like gpt…
            // or o…, each may appear once, and more than 100 fails the whole parse.
            String model = cells[0]
                .replace(" (<272K context length)", "");
            if (!model.matches("(gpt|o)[a-z0-9.-]*") || !seen.add(model) || seen.size() > 100)
                throw new IOException("Unexpected, duplicate or excessive models in OpenAI pricing: " + model);
            // A dash in the cached-input column skips the model instead of failing.
            if ("-".equals(cells[3]))
            {
                skipped.put(model + ": no cached-input price published");
                continue;
            }
            BigDecimal input = dollars(cells[1]);
            BigDecimal output = dollars(cells[2]);
            BigDecimal cached = dollars(cells[3]);
            JSONObject pricing = new JSONObject()
                .put("inputPerMillion", input)
                .put("cachedInputPerMillion", cached)
                .put("outputPerMillion", output);
            if (longTable)
            {
                BigDecimal longInput = dollars(cells[6]);
                BigDecimal longOutput = dollars(cells[7]);
                BigDecimal longCached = dollars(cells[8]);
                try
                {
                    // Multipliers come from exact BigDecimal division, which throws
                    // ArithmeticException when the quotient does not terminate or the short rate
                    // is zero. For example, $2.50 short and $5.00 long input gives 2, while $3 and
                    // $1 would give 0.333… and skip the model.
                    BigDecimal inputMultiplier = longInput.divide(input);
                    BigDecimal outputMultiplier = longOutput.divide(output);
                    // The cached rate must scale by the input multiplier: $0.25 × 2 must equal a
                    // long cached price of $0.50. compareTo ignores scale, so 0.50 and 0.5 count
                    // as equal.
                    if (cached.multiply(inputMultiplier).compareTo(longCached) != 0)
                        throw new ArithmeticException("Cached-input multiplier differs");
                    // An IOException here, including a missing threshold, escapes the catch below
                    // and fails the whole parse, not just this model.
                    String modelPage = documents.get("https://developers.openai.com/api/docs/models/" + model);
                    Matcher matcher = Pattern.compile(
                        "(?i)prompts with (?:more than\\s+|over\\s+|>\\s*|&gt;\\s*)([0-9]+)K input tokens")
                        .matcher(modelPage);
                    if (!matcher.find())
                        throw new IOException("No explicit long-context threshold published for " + model);
                    // The number before K is scaled by 1000, so "more than 200K input tokens"
                    // gives 200000. multiplyExact turns overflow into ArithmeticException, which
                    // skips the model.
                    long threshold = Math.multiplyExact(Long.parseLong(matcher.group(1)), 1000);
                    if (threshold == 0)
                        throw new IOException("Invalid long-context threshold for " + model);
                    pricing.put("longContextThreshold", threshold)
                        .put("longContextInputMultiplier", inputMultiplier)
                        .put("longContextOutputMultiplier", outputMultiplier);
                }
                catch (ArithmeticException unsupported)
                {
                    skipped.put(model + ": unsupported long-context rates");
                    continue;
                }
            }
            models.put(model, pricing);
        }
        if (models.isEmpty())
            throw new IOException("OpenAI pricing format changed: no supported models");
        // Returns an object holding the currency, the source URL, the priced models keyed by name,
        // and the reasons for skipped models.
        return new JSONObject().put("currency", "USD").put("source", SOURCE).put("models", models).put("skipped", skipped);
    }

    /**
     * Accepts only a dollar sign followed by digits with an optional fraction, so "$1.25" becomes
     * 1.25. Commas, spaces or a dash fail the parse.
     */
    private static BigDecimal dollars(String cell) throws IOException
    {
        if (!cell.matches("\\$[0-9]+(?:\\.[0-9]+)?"))
            throw new IOException("Invalid OpenAI price: " + cell);
        return new BigDecimal(cell.substring(1));
    }
}
