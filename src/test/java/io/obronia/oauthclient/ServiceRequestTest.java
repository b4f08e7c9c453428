/*
 * ServiceRequest: refused headers, bodies, methods and URLs, and scopes against an own token.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each refusal is checked through the IllegalArgumentException it raises, mostly by its exact
 * message.
 */
class ServiceRequestTest {

    private static final String URL = "https://api.example.com/x";

    /**
     * Fails the test unless the call throws IllegalArgumentException, and returns its message;
     * callers that drop the result only check that the input is refused.
     */
    private static String refused(org.junit.jupiter.api.function.Executable e) {
        return assertThrows(IllegalArgumentException.class, e).getMessage();
    }

    @Test
    void authorizationAndJdkHeadersAreRefused() {
        // A leading space and lower case still count as Authorization, so the name is matched
        // after trimming and without regard to case.
        assertEquals("The Authorization header is set by the library; pass your own token with token(...)",
                refused(() -> ServiceRequest.get(URL).header(" authorization", "Bearer x")));
        assertEquals("Header Host is set by the JDK and can't be set here", refused(() -> ServiceRequest.get(URL).header("Host", "h")));
        assertEquals("Header Date can't be sent with PATCH (java.net.http refuses it)",
                refused(() -> ServiceRequest.patch(URL, "{}").header("Date", "d")));
        // A CR LF inside a value must be refused, so one header can't add a second header line.
        refused(() -> ServiceRequest.get(URL).header("X-A", "v\r\nInjected: 1"));
        // Names match without regard to case: the second call replaces the value, and the entry
        // keeps the spelling X-A from the first call.
        assertEquals("v2", ServiceRequest.get(URL).header("X-A", "v1").header("x-a", "v2").getHeaders().get("X-A"));
    }

    @Test
    void bodiesMethodsAndUrls() {
        assertEquals("GET requests are sent without a body", refused(() -> ServiceRequest.get(URL).body("x")));
        refused(() -> ServiceRequest.of("TRACE", URL, null));
        assertEquals("url must be an https URL", refused(() -> ServiceRequest.get("http://api.example.com/x")));
        Map<String, String> text = ServiceRequest.post(URL, "{}").headersToSend();
        // The map is read under "content-type" here and "Content-Type" below, so the lookup
        // ignores case.
        assertEquals(ServiceRequest.DEFAULT_TEXT_TYPE, text.get("content-type"));
        // A lowercase "put" is accepted, and a byte body gets the bytes default rather than the
        // text one.
        assertEquals(ServiceRequest.DEFAULT_BYTES_TYPE, ServiceRequest.of("put", URL, null).body(new byte[1]).headersToSend().get("Content-Type"));
        // An explicit content type overrides the text default.
        assertEquals("text/plain", ServiceRequest.post(URL, "x").contentType("text/plain").headersToSend().get("Content-Type"));
    }

    @Test
    void scopesAndOwnTokenExcludeEachOther() {
        // Scopes and an own token refuse each other in either order, as the next line shows.
        refused(() -> ServiceRequest.get(URL).scopes("a").token("t"));
        refused(() -> ServiceRequest.get(URL).token("t").scopes("a"));
        refused(() -> ServiceRequest.get(URL).token("t t"));
        refused(() -> ServiceRequest.get(URL).scopes("a b"));
        // Outer spaces are trimmed, while inner whitespace in a token or a scope is refused above.
        assertEquals("t", ServiceRequest.get(URL).token(" t ").ownToken());
    }
}
