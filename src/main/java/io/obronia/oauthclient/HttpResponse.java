/*
 * Holds one raw HTTP response as a transport returns it: the status, the header map exactly as
 * the transport gave it, and the body bytes. Header lookups compare names case-insensitively and
 * skip the null key that HttpURLConnection uses for the status line.
 */
package io.obronia.oauthclient;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A raw HTTP response of any status, as returned by an {@link HttpTransport}.
 */
final class HttpResponse {

    private final int status;
    private final Map<String, List<String>> headers;
    /** Null when the response had no body. */
    private final byte[] body;

    HttpResponse(int status, Map<String, List<String>> headers, byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    int getStatus() {
        return status;
    }

    /** The first value of the header {@code name}, compared case-insensitively, or null. */
    String header(String name) {
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            // equalsIgnoreCase is false for the null key of the status line.
            if (name.equalsIgnoreCase(h.getKey()) && h.getValue() != null && !h.getValue().isEmpty()) {
                return h.getValue().get(0);
            }
        }
        return null;
    }

    /** True for a 2xx status. */
    boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    /** The body as UTF-8 text, {@code ""} when there is none. */
    String getBody() {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }
}
