/*
 * The public view of a protected service's answer: status, headers and body text of the
 * HttpResponse that OAuthServiceClient received.
 */
package io.obronia.oauthclient;

/**
 * What a service answered to a request sent with {@link OAuthServiceClient}, of any status.
 */
public final class ServiceResponse {

    private final HttpResponse response;

    ServiceResponse(HttpResponse response) {
        this.response = response;
    }

    /** The HTTP status. */
    public int getStatus() {
        return response.getStatus();
    }

    /** The first value of the header {@code name}, compared case-insensitively, or null. */
    public String getHeader(String name) {
        return response.header(name);
    }

    /** The body as UTF-8 text, {@code ""} when there is none. */
    public String getBody() {
        return response.getBody();
    }
}
