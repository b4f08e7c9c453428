/*
 * Reads and writes the JSON the library handles, with jackson-databind: token responses, server
 * metadata and JWT payloads are read as one JSON object each; JWT headers and claims are written.
 */
package io.obronia.oauthclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON objects as maps: nested objects as {@link Map}, arrays as {@link java.util.List}, numbers
 * as {@link Number}.
 */
final class Json {

    /** Text after the object, as in {@code {} x}, is refused rather than ignored. */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private static final TypeReference<Map<String, Object>> OBJECT = new TypeReference<>() {};

    private Json() {}

    /**
     * The members of the one JSON object {@code text} holds.
     *
     * @throws IllegalArgumentException when the text is not exactly one JSON object
     */
    static Map<String, Object> parseObject(String text) {
        Map<String, Object> object;
        try {
            object = MAPPER.readValue(text, OBJECT);
        } catch (JsonProcessingException e) {
            // The parser's message is left out: it may quote the text, which can hold a token.
            throw new IllegalArgumentException("not a JSON object", e);
        }
        // The JSON literal null reads as a null map.
        if (object == null) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return object;
    }

    /** Compact JSON text for {@code object}. */
    static String write(Map<String, Object> object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + Strings.safe(e.getOriginalMessage()), e);
        }
    }
}
