/*
 * HttpRequest.redactUrl: userinfo, query and fragment never reach a message.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HttpRequestTest {

    @Test
    void redactUrl() {
        assertEquals("https://host/p?...", HttpRequest.redactUrl("https://user:pw@host/p?token=secret#f"));
        assertEquals("https://host:8443/p", HttpRequest.redactUrl("https://host:8443/p"));
        // An '@' inside the query is not userinfo.
        assertEquals("https://host/p?...", HttpRequest.redactUrl("https://host/p?mail=a@b"));
        // A cut past the first '/' is marked as an elision.
        assertEquals("https://...@h/x", HttpRequest.redactUrl("https://a/b@h/x"));
        // A line break becomes '?', which then ends the printed URL.
        assertEquals("https://host/a?...", HttpRequest.redactUrl("https://host/a\nb"));
    }
}
