/*
 * Validates and shapes per-bot settings for an editor and for imports. defaults builds the
 * baseline option set. view overlays stored settings on that baseline for display and replaces the
 * two secrets with presence flags. validateAdditional checks editor input field by field and
 * writes accepted values into an update object, using JSON null for cleared text and secrets.
 * importedConfig runs a single-bot configuration through the editor validation on top of defaults,
 * then copies normalized values back only for keys the import supplied. The field-name arrays
 * drive the validation loops, and view shows only the keys that defaults creates.
 */
package org.brivetia;

import java.net.URI;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BotEditorOptions {
    /**
     * Each must be a JSON boolean in editor input; defaults sets every one, with enabled and
     * gptEnabled starting true.
     */
    static final String[] BOOLEAN_FIELDS = {
            "acceptInvites", "greet", "privateMessages", "greetPublic", "secure", "gptEnabled", "enabled"
    };
    static final String[] TEXT_FIELDS = {
            "server", "nickname", "user", "realName", "operatorName", "definitionServer",
            "modelsApiUrl", "responsesApiUrl"
    };
    /**
     * Editor input must give these as integers; importedConfig also accepts digit strings and
     * converts them first.
     */
    static final String[] NUMBER_FIELDS = {
            "port", "contextDepth", "followUpSeconds", "replyCooldownSeconds",
            "openQuestionSeconds", "maxToolRounds"
    };
    /**
     * These are never returned by view; it returns only hasPassword and hasOperatorPassword flags
     * derived from these names.
     */
    static final String[] SECRET_FIELDS = {"password", "operatorPassword"};
    /**
     * completionsApiUrl is listed here but not in TEXT_FIELDS, so editor input never sets it and
     * importedConfig validates it separately.
     */
    static final String[] API_URL_FIELDS = {"modelsApiUrl", "responsesApiUrl", "completionsApiUrl"};

    static void validateUrl(String field, String value) {
        if (value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(field + " cannot contain control characters.");
        }
        if (value.isEmpty()) {
            return;
        }
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid URL for " + field + ".");
        }
        if (!Set.of("http", "https").contains(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException(field + " must be an HTTP or HTTPS URL.");
        }
    }

    /**
     * Collects the three API URL fields, giving an empty string for any field the settings lack.
     */
    static JSONObject apiUrls(JSONObject settings) {
        JSONObject urls = new JSONObject();
        for (String field : API_URL_FIELDS) {
            urls.put(field, settings.optString(field, ""));
        }
        return urls;
    }

    static JSONObject importedConfig(JSONObject config, String id) {
        ConfigDirectory.validateBotId(id);
        // Keys found only in the master settings mark the input as a whole settings file rather
        // than one bot, so it is refused.
        for (String field : new String[] {
                "bots", "openAiKey", "apiPassword", "apiServer", "apiPort", "logPath"
        }) {
            if (config.has(field)) {
                throw new IllegalArgumentException("Import a single bot configuration, not master settings (" + field + ").");
            }
        }
        if (config.isEmpty()) {
            throw new IllegalArgumentException("The bot configuration is empty.");
        }
        // The non-launching defaults, plus model and preamble values, give validation a complete
        // field set that the imported keys then overwrite.
        JSONObject input = defaults(id, false)
                .put("model", "gpt-3.5-turbo").put("preamble", "");
        for (String field : config.keySet()) {
            input.put(field, config.get(field));
        }
        // Imports may carry numbers as strings. Up to ten digits are accepted after trimming and
        // parsed as a long, so " 8080 " becomes 8080, while "-1" or "80a" fail here.
        for (String field : NUMBER_FIELDS) {
            if (input.get(field) instanceof String) {
                String text = input.getString(field).trim();
                if (!text.matches("[0-9]{1,10}")) {
                    throw new IllegalArgumentException(field + " must be a whole number.");
                }
                input.put(field, Long.parseLong(text));
            }
        }
        // A systemPreamble key in the import overrides the preamble value.
        if (config.has("systemPreamble")) {
            input.put("preamble", config.get("systemPreamble"));
        }
        JSONObject validated = IRCGPTBot.validateEditorUpdate(input);
        // Starting from a reparsed copy of the import keeps unknown keys unchanged. Only fields
        // the import itself named take validated values, so defaults never enter the result, and a
        // field validated to null is removed.
        JSONObject result = new JSONObject(config.toString());
        for (String field : validated.keySet()) {
            if (!config.has(field)) {
                continue;
            }
            if (validated.isNull(field)) {
                result.remove(field);
            } else {
                result.put(field, validated.get(field));
            }
        }
        // This field is checked on its own because it is not one of the editor's text fields.
        if (config.has("completionsApiUrl")) {
            validateUrl("completionsApiUrl", config.getString("completionsApiUrl").trim());
        }
        if (config.has("channels")) {
            JSONObject channels = config.getJSONObject("channels");
            for (String name : channels.keySet()) {
                // A name must start with #, &, + or !, followed by at least one character other
                // than whitespace, comma, NUL, BEL or colon: #chat passes, while #a b and chat
                // fail.
                if (!name.matches("[#&+!][^\\s,\\x00\\x07:]+")) {
                    throw new IllegalArgumentException("Invalid channel name: " + name);
                }
                JSONObject channel = channels.getJSONObject(name);
                if (channel.has("join") && !(channel.get("join") instanceof Boolean)) {
                    throw new IllegalArgumentException("Channel join must be true or false.");
                }
                if (channel.has("key") && (!(channel.get("key") instanceof String)
                        || channel.getString("key").chars().anyMatch(Character::isISOControl))) {
                    throw new IllegalArgumentException("Channel key must be text without control characters.");
                }
            }
        }
        if (config.has("toolUrls")) {
            JSONArray tools = config.getJSONArray("toolUrls");
            // Any change in length after normalization counts as an invalid entry and rejects the
            // whole list.
            if (GPTTools.normalizeToolUrls(tools).length() != tools.length()) {
                throw new IllegalArgumentException("Invalid URL tool configuration.");
            }
        }
        return result;
    }

    /**
     * launching selects startup values: contextDepth 15 instead of 5, and acceptInvites, greet,
     * greetPublic and privateMessages on. enabled and gptEnabled are on either way, and secure
     * stays off.
     */
    static JSONObject defaults(String id, boolean launching) {
        JSONObject options = new JSONObject()
                .put("server", "")
                .put("nickname", id)
                .put("user", "")
                .put("realName", "")
                .put("operatorName", "")
                .put("definitionServer", "")
                .put("modelsApiUrl", "")
                .put("responsesApiUrl", "")
                .put("port", 6667)
                .put("contextDepth", launching ? 15 : 5)
                .put("followUpSeconds", 120)
                .put("replyCooldownSeconds", 15)
                .put("openQuestionSeconds", 60)
                .put("maxToolRounds", 5);
        for (String field : BOOLEAN_FIELDS) {
            options.put(field, Set.of("enabled", "gptEnabled").contains(field)
                    || (launching && Set.of("acceptInvites", "greet", "greetPublic", "privateMessages").contains(field)));
        }
        for (String field : new String[] {"ignore", "aliases", "botOps"}) {
            options.put(field, new JSONArray());
        }
        // Every tool in GPTTools.ALL_TOOLS starts enabled.
        options.put("gptTools", new JSONArray(GPTTools.ALL_TOOLS));
        return options;
    }

    /**
     * Only keys that defaults creates are copied, so secrets and other stored keys never reach the
     * view; a missing or null setting keeps its default.
     */
    static JSONObject view(JSONObject settings, String id) {
        JSONObject options = defaults(id, false);
        for (String field : options.keySet()) {
            if (settings.has(field) && !settings.isNull(field)) {
                options.put(field, settings.get(field));
            }
        }
        // Flag names come from the secret names: password gives hasPassword and operatorPassword
        // gives hasOperatorPassword. An empty stored secret counts as absent.
        for (String field : SECRET_FIELDS) {
            options.put("has" + Character.toUpperCase(field.charAt(0)) + field.substring(1),
                    !settings.optString(field, "").isEmpty());
        }
        // Reparsing detaches the result from arrays and objects still shared with settings.
        return new JSONObject(options.toString());
    }

    /**
     * Copies only accepted, normalized values into update, and the first bad field throws; fields
     * handled before it are already in update by then. reconnect is type-checked but not copied.
     */
    static void validateAdditional(JSONObject input, JSONObject update) {
        if (input.has("reconnect") && !(input.get("reconnect") instanceof Boolean)) {
            throw new IllegalArgumentException("reconnect must be true or false.");
        }
        for (String field : BOOLEAN_FIELDS) {
            if (input.has(field)) {
                if (!(input.get(field) instanceof Boolean)) {
                    throw new IllegalArgumentException(field + " must be true or false.");
                }
                update.put(field, input.getBoolean(field));
            }
        }
        for (String field : TEXT_FIELDS) {
            if (input.has(field)) {
                if (!(input.get(field) instanceof String)) {
                    throw new IllegalArgumentException(field + " must be text.");
                }
                // Text is trimmed before every check, so surrounding spaces neither fail the
                // no-space rule nor get stored.
                String value = input.getString(field).trim();
                if (value.chars().anyMatch(Character::isISOControl)) {
                    throw new IllegalArgumentException(field + " cannot contain control characters.");
                }
                if (Set.of("server", "nickname", "user", "operatorName")
                        .contains(field)
                        && value.chars().anyMatch(c -> Character.isWhitespace(c) || c == ',')) {
                    throw new IllegalArgumentException(field + " must not contain spaces or commas.");
                }
                if (("server".equals(field) || "nickname".equals(field)) && value.isEmpty()) {
                    throw new IllegalArgumentException("Enter " + field + ".");
                }
                if (field.endsWith("ApiUrl") || "definitionServer".equals(field)) {
                    validateUrl(field, value);
                }
                // An empty value is stored as JSON null, marking the field as cleared.
                update.put(field, value.isEmpty() ? JSONObject.NULL : value);
            }
        }
        for (String field : NUMBER_FIELDS) {
            if (input.has(field)) {
                long value = OpenAIUsage.integer(input, field);
                // Bounds are port 1 to 65535, contextDepth 0 to 255, maxToolRounds from 1, and
                // other numbers from 0, each capped at Integer.MAX_VALUE. A contextDepth of 300
                // fails with "between 0 and 255".
                long minimum = "port".equals(field) || "maxToolRounds".equals(field) ? 1 : 0;
                long maximum = "port".equals(field) ? 65535 : "contextDepth".equals(field) ? 255 : Integer.MAX_VALUE;
                if (value < minimum || value > maximum) {
                    throw new IllegalArgumentException(field + " must be between " + minimum + " and " + maximum + ".");
                }
                update.put(field, value);
            }
        }
        for (String field : SECRET_FIELDS) {
            // password pairs with clearPassword, and operatorPassword with clearOperatorPassword.
            String clear = "clear" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
            if (input.has(clear) && !(input.get(clear) instanceof Boolean)) {
                throw new IllegalArgumentException(clear + " must be true or false.");
            }
            if (input.has(field) && !(input.get(field) instanceof String)) {
                throw new IllegalArgumentException(field + " must be text.");
            }
            String value = input.optString(field, "");
            if (value.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException(field + " cannot contain control characters.");
            }
            // Clearing and replacing a secret in the same input are mutually exclusive.
            if (input.optBoolean(clear) && !value.isEmpty()) {
                throw new IllegalArgumentException("Choose either replacing or clearing " + field + ".");
            }
            // Clearing writes null and a non-empty value replaces the secret; an absent or empty
            // value leaves the stored secret untouched.
            if (input.optBoolean(clear)) {
                update.put(field, JSONObject.NULL);
            } else if (!value.isEmpty()) {
                update.put(field, value);
            }
        }
    }
}
