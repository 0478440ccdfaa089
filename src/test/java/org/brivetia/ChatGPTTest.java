/*
 * Tests ChatGPT requests through a configured bot that stays disabled, so nothing connects to IRC.
 * The HTTP server in TestHosts.Stub answers the API calls and records each one in stub.requests as
 * method, path and body. ask adds a message to alice's chat log and passes it to bot.ask, and the
 * tests check the answer, the last recorded request, the usage file and the notes on disk.
 */
package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OpenAI client against the stand-in, through a configured (disconnected) bot. */
class ChatGPTTest {
    /**
     * One server is shared by every test in the class.
     */
    static TestHosts.Stub stub;
    @TempDir
    Path folder;
    IRCGPTBot bot;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new TestHosts.Stub();
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    @BeforeEach
    void startProgram() throws Exception {
        // "enabled" false keeps the bot off IRC while its model and preamble still shape the
        // requests.
        TestHosts.startProgram(folder, stub, new JSONObject().put("quiet", new JSONObject().put("enabled", false)
                .put("model", "gpt-4.1-mini").put("systemPreamble", "Be brief.")));
        bot = IRCGPTBotMain.bots.get("quiet");
    }

    String ask(String body) throws Exception {
        ChatMessage message = new ChatMessage("alice", "quiet", body, new Date());
        // bot.ask receives the same message that was just added to alice's log.
        bot.getChatLog("alice").add(message);
        return bot.ask("alice", message);
    }

    @Test
    void loadsModelsFromTheDerivedUrlAndReportsAnUnreachableOne() throws Exception {
        // Empty options make the client use its default models URL, which the server records as
        // GET /v1/models.
        JSONArray models = IRCGPTBotMain.chatGPT.fetchModels(new JSONObject());
        assertTrue(models.toList().contains("gpt-4.1-mini"), models.toString());
        assertTrue(stub.requests.contains("GET /v1/models"));
        // A port taken from freePort and not listened on makes the request fail with an
        // IOException whose message names the URL.
        int closed = TestHosts.freePort();
        String message = assertThrows(java.io.IOException.class, () -> IRCGPTBotMain.chatGPT.fetchModels(
                new JSONObject().put("modelsApiUrl", "http://127.0.0.1:" + closed + "/v1/models"))).getMessage();
        assertTrue(message.startsWith("Request to http://127.0.0.1:" + closed + "/v1/models failed"), message);
    }

    @Test
    void runsOneToolRoundInTheResponsesFormat() throws Exception {
        // One tool round: in the recorded request, input holds the function_call at index 1 and
        // its output at index 2, and the note file holds "hi".
        assertEquals("Tool output: note 'a.txt' created (2 bytes)", ask("write_note {\"name\": \"a.txt\", \"content\": \"hi\"}"));
        String last = stub.requests.get(stub.requests.size() - 1);
        assertTrue(last.startsWith("POST /v1/responses "), last);
        JSONArray input = new JSONObject(last.substring("POST /v1/responses ".length())).getJSONArray("input");
        assertEquals("function_call", input.getJSONObject(1).getString("type"));
        assertEquals("function_call_output", input.getJSONObject(2).getString("type"));
        assertEquals("hi", Files.readString(bot.getNoteFile("a.txt", false).toPath()));
    }

    @Test
    void fallsBackToChatCompletionsWhenResponsesAnswers404() throws Exception {
        // The responses URL here answers 404, so the answer must come from the chat completions
        // URL.
        bot.getBotOptions().put("responsesApiUrl", stub.url("/missing/responses"))
                .put("completionsApiUrl", stub.url("/v1/chat/completions"));
        assertEquals("Tool output: note 'b.txt' created (2 bytes)", ask("write_note {\"name\": \"b.txt\", \"content\": \"ho\"}"));
        String last = stub.requests.get(stub.requests.size() - 1);
        assertTrue(last.startsWith("POST /v1/chat/completions "), last);
        JSONArray messages = new JSONObject(last.substring("POST /v1/chat/completions ".length())).getJSONArray("messages");
        assertEquals("system", messages.getJSONObject(0).getString("role"));
        // In the completions format, the system preamble comes first and the tool result sits at
        // index 3.
        assertEquals("tool", messages.getJSONObject(3).getString("role"));
    }

    @Test
    void recordsTheUsageOfEachResponse() throws Exception {
        bot.getBotOptions().put("responsesApiUrl", stub.url("/missing/responses"))
                .put("completionsApiUrl", stub.url("/v1/chat/completions"));
        ask("hello");
        ask("again");
        // Usage is stored under the bot's id in logs/usage.json; two asks give two requests, none
        // untracked, with both input and output tokens counted.
        JSONObject usage = JsonFiles.read(folder.resolve("logs/usage.json")).getJSONObject("bots").getJSONObject("quiet");
        assertEquals(2, usage.getInt("requests"));
        assertEquals(0, usage.getInt("untrackedRequests"));
        assertTrue(usage.getLong("inputTokensSpent") > 0 && usage.getLong("outputTokensSpent") > 0);
    }

    @Test
    void refusesWithoutAKeyOrWithAWrongOne() {
        // settings is the static object read at request time, so changing it affects the next ask
        // directly.
        IRCGPTBotMain.settings.remove("openAiKey");
        assertEquals("No OpenAI key is configured.", assertThrows(java.io.IOException.class, () -> ask("hi")).getMessage());
        IRCGPTBotMain.settings.put("openAiKey", "wrong");
        String message = assertThrows(java.io.IOException.class, () -> ask("hi")).getMessage();
        assertTrue(message.endsWith("answered HTTP 401: Incorrect API key provided."), message);
    }
}
