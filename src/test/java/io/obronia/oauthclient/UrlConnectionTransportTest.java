/*
 * UrlConnectionTransport: a refused connection, error statuses, the body cap and the per-host
 * slots.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.AuthServerStandIn;

class UrlConnectionTransportTest {

    private final UrlConnectionTransport transport =
            new UrlConnectionTransport(Duration.ofSeconds(5), Duration.ofSeconds(5), Duration.ofSeconds(10), null);

    @Test
    void refusedConnectionIsNotSent() throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket straight away leaves nothing listening
        // there, so a connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        HttpRequest request = HttpRequest.get("https://localhost:" + port + "/", Map.of());
        // A refused connection surfaces as RequestNotSentException rather than as a plain
        // IOException.
        assertThrows(RequestNotSentException.class, () -> transport.execute(request));
    }

    @Test
    void errorStatusesComeBackAndBodiesAreCapped() throws Exception {
        try (AuthServerStandIn server = AuthServerStandIn.start()) {
            HttpResponse missing = transport.execute(HttpRequest.get(server.issuer() + "/nothing", Map.of()));
            assertEquals(404, missing.getStatus());
            assertEquals("{\"error\":\"not_found\"}", missing.getBody());
            // A refused POST, streamed, still answers with its status and headers.
            HttpResponse refused = transport.execute(HttpRequest.post(server.issuer() + "/api/x", Map.of(), "body").notResendable());
            assertEquals(401, refused.getStatus());
            // The header is found under a lowercase name, so this lookup ignores case.
            assertEquals("Bearer error=\"invalid_token\"", refused.header("www-authenticate"));

            HttpRequest metadata = HttpRequest.get(server.issuer() + "/.well-known/openid-configuration", Map.of());
            assertEquals(200, transport.execute(metadata).getStatus());
            // The metadata JSON holds the issuer and two endpoint URLs, well over 50 bytes, so the
            // capped read fails with the message below.
            IOException capped = assertThrows(IOException.class, () -> transport.execute(metadata.withMaxResponseBytes(50)));
            assertEquals("Response body exceeds 50 bytes", capped.getMessage());
        }
    }

    @Test
    void perHostSlots() throws Exception {
        String host = UrlConnectionTransport.hostKey("HTTPS://Slots.Example.com/x");
        // Scheme and host are lowercased and the default port 443 is filled in.
        assertEquals("https://slots.example.com:443", host);
        assertThrows(IllegalArgumentException.class, () -> UrlConnectionTransport.setMaxPerHost(0));
        int max = UrlConnectionTransport.maxPerHost();
        // Takes every slot for this host; the slots are class-level state, shared by all
        // transports in the JVM.
        for (int i = 0; i < max; i++) {
            UrlConnectionTransport.acquire(host, System.nanoTime() + TimeUnit.SECONDS.toNanos(1), 1000);
        }
        try {
            RequestNotSentException full = assertThrows(RequestNotSentException.class,
                    () -> UrlConnectionTransport.acquire(host, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50), 50));
            assertInstanceOf(SocketTimeoutException.class, full.getCause());
            assertTrue(full.getMessage().contains(host) && full.getMessage().contains("at most " + max), full.getMessage());
            // With the interrupt flag already set, acquire fails with InterruptedIOException
            // instead of waiting.
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class,
                    () -> UrlConnectionTransport.acquire(host, System.nanoTime() + TimeUnit.SECONDS.toNanos(1), 1000));
            // Checks that the flag was set back, and clears it so later code on this thread isn't
            // interrupted.
            assertTrue(Thread.interrupted());
            UrlConnectionTransport.release(host);
            // Once one slot has been freed, the next acquire succeeds well within its 50 ms.
            UrlConnectionTransport.acquire(host, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50), 50);
        } finally {
            // Frees max slots, max - 1 from the first loop plus the one taken just above, so no
            // slot stays held after this test.
            for (int i = 0; i < max; i++) {
                UrlConnectionTransport.release(host);
            }
        }
    }
}
