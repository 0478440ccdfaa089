/*
 * Sends OpenAI requests with the master key and turns their answers into JSON. respond posts a
 * Responses-format request to the bot's or master's URL, else the default one. Only a 404 there,
 * raised as NotFound, sends the converted request to completionsApiUrl, and that answer is
 * converted back so callers always read Responses output items. fetchModels derives a models URL
 * the same way and lists the model ids. All HTTP goes through send, which attaches the key,
 * applies timeouts and maps status codes and error bodies to IOExceptions.
 */
package org.brivetia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OpenAI client behind IRCGPTBotMain.chatGPT. Requests use the Responses format; when the
 * Responses endpoint answers 404 and a completionsApiUrl is set, the same request is sent to that
 * URL in the chat-completions format and its answer is turned back into Responses output items.
 */
final class ChatGPT {
    static final String DEFAULT_MODELS_URL = "https://api.openai.com/v1/models";
    static final String DEFAULT_RESPONSES_URL = "https://api.openai.com/v1/responses";

    /**
     * The 15 second limit covers connecting only; send sets a 120 second limit on each whole
     * request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    /** One answer: the endpoint that gave it, the raw response and its Responses output items. */
    record Response(String endpoint, JSONObject raw, JSONArray output) {
    }

    /** The bot's own value, else the master's, else "" for none. */
    private static String url(JSONObject options, String field) {
        // Values are trimmed and a blank bot value counts as unset, so "  " falls through to the
        // master setting.
        String value = options.optString(field, "").trim();
        return value.isEmpty() ? IRCGPTBotMain.settings.optString(field, "").trim() : value;
    }

    JSONArray fetchModels(JSONObject options) throws IOException {
        String url = url(options, "modelsApiUrl");
        String responses = url(options, "responsesApiUrl");
        if (url.isEmpty()) {
            // Without a models URL the last path segment of the Responses URL is swapped.
            // ".../v1/responses" becomes ".../v1/models", and ".../v1/" also becomes
            // ".../v1/models" because the final segment may be empty.
            url = responses.isEmpty() ? DEFAULT_MODELS_URL : responses.replaceFirst("/[^/]*$", "/models");
        }
        JSONArray data = send(HttpRequest.newBuilder(URI.create(url)).GET(), url).getJSONArray("data");
        JSONArray models = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            models.put(data.getJSONObject(i).getString("id"));
        }
        return models;
    }

    Response respond(JSONObject options, JSONObject request) throws IOException {
        String url = url(options, "responsesApiUrl");
        if (url.isEmpty()) url = DEFAULT_RESPONSES_URL;
        String completions = url(options, "completionsApiUrl");
        try {
            JSONObject raw = post(url, request);
            return new Response(url, raw, raw.getJSONArray("output"));
        } catch (NotFound e) {
            // Only NotFound leads to the fallback; every other failure, and a 404 with no
            // completions URL, reaches the caller.
            if (completions.isEmpty()) throw e;
        }
        // The endpoint returned is the one that actually answered, so the usage record in
        // IRCGPTBot.ask is filed under it.
        JSONObject raw = post(completions, toCompletions(request));
        return new Response(completions, raw, fromCompletions(raw));
    }

    private JSONObject post(String url, JSONObject body) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())), url);
    }

    /**
     * A distinct subtype so respond can tell a 404 from other failures, while callers still see an
     * IOException.
     */
    private static final class NotFound extends IOException {
        NotFound(String message) {
            super(message);
        }
    }

    private JSONObject send(HttpRequest.Builder request, String url) throws IOException {
        String key = IRCGPTBotMain.settings.optString("openAiKey", "").trim();
        // Checked before any request, so a missing key never reaches the network.
        if (key.isEmpty()) throw new IOException("No OpenAI key is configured.");
        HttpResponse<String> response;
        try {
            response = http.send(request.header("Authorization", "Bearer " + key)
                    .timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, before
            // reporting the failure.
            Thread.currentThread().interrupt();
            throw new IOException("Request to " + url + " interrupted", e);
        } catch (IOException e) {
            throw new IOException("Request to " + url + " failed: " + e, e);
        }
        String message = url + " answered HTTP " + response.statusCode();
        try {
            // A 2xx status with a JSON object body is returned. Otherwise the message is the
            // status plus any error.message: a 429 with {"error":{"message":"Rate limit"}} gives
            // "<url> answered HTTP 429: Rate limit". A non-JSON error body keeps just the status.
            JSONObject body = new JSONObject(response.body());
            if (response.statusCode() / 100 == 2) return body;
            JSONObject error = body.optJSONObject("error");
            if (error != null) message += ": " + error.optString("message");
        } catch (JSONException e) {
            if (response.statusCode() / 100 == 2) throw new IOException(url + " answered with invalid JSON", e);
        }
        throw response.statusCode() == 404 ? new NotFound(message) : new IOException(message);
    }

    /** The same request in the chat-completions format. */
    static JSONObject toCompletions(JSONObject request) {
        // The Responses "instructions" become the leading system message, which is empty when they
        // are absent.
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "system").put("content", request.optString("instructions")));
        // Consecutive function_call items are gathered into one assistant message with a
        // tool_calls list. For example, [call A, call B, output A, output B] becomes one assistant
        // message holding A and B, followed by two tool messages.
        JSONObject calls = null;
        for (Object value : request.getJSONArray("input")) {
            JSONObject item = (JSONObject) value;
            // Items without a type count as messages, like the role/content items IRCGPTBot.ask
            // builds.
            String type = item.optString("type", "message");
            if ("function_call".equals(type)) {
                if (calls == null) {
                    calls = new JSONObject().put("role", "assistant").put("content", JSONObject.NULL)
                            .put("tool_calls", new JSONArray());
                    messages.put(calls);
                }
                calls.getJSONArray("tool_calls").put(new JSONObject().put("id", item.getString("call_id"))
                        .put("type", "function").put("function", new JSONObject()
                                .put("name", item.getString("name")).put("arguments", item.getString("arguments"))));
                continue;
            }
            // Any item other than a call ends the current run of calls, including items of types
            // that are then dropped.
            calls = null;
            if ("function_call_output".equals(type)) {
                messages.put(new JSONObject().put("role", "tool").put("tool_call_id", item.getString("call_id"))
                        .put("content", item.getString("output")));
            } else if ("message".equals(type)) {
                messages.put(new JSONObject().put("role", item.getString("role")).put("content", text(item)));
            }
        }
        JSONObject completions = new JSONObject().put("model", request.getString("model")).put("messages", messages);
        JSONArray tools = request.optJSONArray("tools");
        // The tools key is left out entirely when there are none; each flat Responses tool {name,
        // description, parameters} is nested under "function".
        if (tools != null && !tools.isEmpty()) {
            JSONArray functions = new JSONArray();
            for (Object value : tools) {
                JSONObject tool = (JSONObject) value;
                functions.put(new JSONObject().put("type", "function").put("function", new JSONObject()
                        .put("name", tool.getString("name")).put("description", tool.optString("description"))
                        .put("parameters", tool.getJSONObject("parameters"))));
            }
            completions.put("tools", functions);
        }
        return completions;
    }

    /** A chat-completions answer as Responses output items. */
    static JSONArray fromCompletions(JSONObject raw) {
        JSONObject message = raw.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
        JSONArray output = new JSONArray();
        // Only the first choice is read. optString gives "" for missing or null content, so an
        // answer made only of tool calls yields no message item.
        if (!message.optString("content", "").isEmpty()) {
            output.put(new JSONObject().put("type", "message").put("role", "assistant").put("content",
                    new JSONArray().put(new JSONObject().put("type", "output_text").put("text", message.getString("content")))));
        }
        JSONArray calls = message.optJSONArray("tool_calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            output.put(new JSONObject().put("type", "function_call").put("call_id", call.getString("id"))
                    .put("name", call.getJSONObject("function").getString("name"))
                    .put("arguments", call.getJSONObject("function").getString("arguments")));
        }
        return output;
    }

    /** The text of a message item: its content string, or its text parts joined. */
    static String text(JSONObject item) {
        Object content = item.opt("content");
        // String content is returned as it is; array parts are concatenated with no separator, and
        // parts without text add nothing.
        if (!(content instanceof JSONArray parts)) return content == null ? "" : content.toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            text.append(parts.getJSONObject(i).optString("text"));
        }
        return text.toString();
    }
}
